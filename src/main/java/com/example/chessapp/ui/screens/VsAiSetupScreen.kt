/*
 * Builds the setup screen for a game against the computer. Three remembered state values hold the
 * chosen difficulty, side and time control, and each control writes only its own value when
 * tapped. The start button passes all three to onStart together, so nothing leaves this screen
 * before it is pressed.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.AppIcon
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.SetupChip
import com.example.chessapp.ui.components.SetupChipRow
import com.example.chessapp.ui.components.SetupSectionLabel
import com.example.chessapp.ui.components.SetupSegmented
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.panelBorder

/**
 * Marked composable because stringResource needs a composition; the when is exhaustive over the
 * enum, so every new difficulty needs its own label branch here.
 */
@Composable
private fun difficultyLabel(difficulty: AiDifficulty) = when (difficulty) {
    AiDifficulty.EASY -> stringResource(R.string.difficulty_easy)
    AiDifficulty.MEDIUM -> stringResource(R.string.difficulty_medium)
    AiDifficulty.HARD -> stringResource(R.string.difficulty_hard)
    AiDifficulty.EXPERT -> stringResource(R.string.difficulty_expert)
}

@Composable
fun VsAiSetupScreen(
    onBack: () -> Unit,
    onStart: (AiDifficulty, PieceColor, TimeControl) -> Unit
) {
    // Defaults are medium, white and RAPID_10_0; remember keeps choices across recomposition only,
    // so they reset to these values when the screen leaves composition.
    var difficulty by remember { mutableStateOf(AiDifficulty.MEDIUM) }
    var color by remember { mutableStateOf(PieceColor.WHITE) }
    var timeControl by remember { mutableStateOf(TimeControl.RAPID_10_0) }

    GlassScaffold(
        title = stringResource(R.string.vsai_title),
        onBack = onBack
    ) {
        SetupSectionLabel(stringResource(R.string.difficulty_label))
        // Labels and selectedIndex both come from this one list, so segment i always maps back to
        // difficulties[i] in onSelected.
        val difficulties = AiDifficulty.values().toList()
        SetupSegmented(
            labels = difficulties.map { difficultyLabel(it) },
            selectedIndex = difficulties.indexOf(difficulty),
            onSelected = { difficulty = difficulties[it] }
        )

        SetupSectionLabel(stringResource(R.string.your_color))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selection is derived from the single color value, so exactly one chip is
            // highlighted; tapping the already selected chip writes the same value and changes
            // nothing.
            ColorChip(R.drawable.ic_white_colour, stringResource(R.string.color_white), color == PieceColor.WHITE) {
                color = PieceColor.WHITE
            }
            ColorChip(R.drawable.ic_black_colour, stringResource(R.string.color_black), color == PieceColor.BLACK) {
                color = PieceColor.BLACK
            }
        }

        SetupSectionLabel(stringResource(R.string.time_control_label))
        SetupChipRow {
            // A preset is highlighted when it equals the stored value by ==; only NO_LIMIT gets
            // the no-timer icon, every other chip gets none.
            TimeControl.presets.forEach { tc ->
                SetupChip(
                    label = tc.label,
                    selected = tc == timeControl,
                    leadingDrawable = if (tc == TimeControl.NO_LIMIT) R.drawable.ic_no_timer else null,
                    onClick = { timeControl = tc }
                )
            }
        }

        // The lambda reads the state when clicked, so it always sends the latest three choices.
        GlassButton(
            onClick = { onStart(difficulty, color, timeControl) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.start_game))
        }
    }
}

/**
 * Pill chip: clip comes before background so the fill follows the rounded shape. Clickable sits
 * before padding, so the padded area is tappable too. When selected it uses a 35% green fill with
 * a solid green border, otherwise a 10% white fill with panelBorder.
 */
@Composable
private fun ColorChip(iconRes: Int, text: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    val backgroundColor = if (selected) chessGreen.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.1f)
    val borderColor = if (selected) chessGreen else panelBorder
    Row(
        modifier = Modifier
            .clip(shape)
            .background(backgroundColor)
            .border(1.dp, borderColor, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppIcon(iconRes, size = 16.dp)
        Text(text = text, color = Color.White, style = MaterialTheme.typography.bodySmall)
    }
}
