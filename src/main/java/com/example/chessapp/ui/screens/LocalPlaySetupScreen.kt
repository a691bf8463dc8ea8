/*
 * Lets the player choose a board orientation colour and a time control before a same-device game,
 * then hands both choices to onStart. LocalPlaySetupScreen keeps the two choices in local Compose
 * state, draws them as chips inside GlassScaffold, and reports nothing until the start button is
 * pressed. ColorChip draws each colour option as a pill whose fill and border change when it is
 * selected.
 */
package com.example.chessapp.ui.screens

import androidx.annotation.DrawableRes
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
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.AppIcon
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.SetupChip
import com.example.chessapp.ui.components.SetupChipRow
import com.example.chessapp.ui.components.SetupSectionLabel
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.panelBorder

@Composable
fun LocalPlaySetupScreen(
    onBack: () -> Unit,
    onStart: (TimeControl, PieceColor) -> Unit
) {
    // remember keeps the choice across recompositions but not across a configuration change, so a
    // rotation resets it to WHITE.
    var selectedColor by remember { mutableStateOf(PieceColor.WHITE) }
    // The chips compare presets against this value by equality, so a chip shows as selected at
    // first only if NO_LIMIT is among TimeControl.presets.
    var selectedControl by remember { mutableStateOf(TimeControl.NO_LIMIT) }

    GlassScaffold(title = stringResource(R.string.vsplayer_same_device), onBack = onBack) {
        SetupSectionLabel(stringResource(R.string.local_play_board_orientation))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // selectedColor is only ever set to WHITE or BLACK here, so exactly one of the two
            // colour chips is highlighted at a time.
            ColorChip(R.drawable.ic_white_colour, stringResource(R.string.color_white), selectedColor == PieceColor.WHITE) {
                selectedColor = PieceColor.WHITE
            }
            ColorChip(R.drawable.ic_black_colour, stringResource(R.string.color_black), selectedColor == PieceColor.BLACK) {
                selectedColor = PieceColor.BLACK
            }
        }

        SetupSectionLabel(stringResource(R.string.time_control_label))
        SetupChipRow {
            // Each preset gets one chip in the presets' order, and only the NO_LIMIT chip gets the
            // no-timer icon.
            TimeControl.presets.forEach { control ->
                SetupChip(
                    label = control.label,
                    selected = control == selectedControl,
                    leadingDrawable = if (control == TimeControl.NO_LIMIT) R.drawable.ic_no_timer else null
                ) { selectedControl = control }
            }
        }

        // The lambda reads both state values when it is clicked, so onStart gets the latest
        // choices, with the time control first and the colour second.
        GlassButton(
            onClick = { onStart(selectedControl, selectedColor) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsLocalPlaySetupScreen.startGameButtonContent
        )
    }
}

@Composable
private fun ColorChip(@DrawableRes iconRes: Int, label: String, selected: Boolean, onClick: () -> Unit) {
    // A 50 percent corner radius makes a pill, and the same shape is used for both the clip and
    // the border so their edges line up.
    val shape = RoundedCornerShape(50)
    // Because clickable comes before padding, the whole padded pill is tappable. A selected chip
    // gets a 0.35-alpha green fill with a green border, and any other chip gets a faint white fill
    // with the panel border.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(
                if (selected) chessGreen.copy(alpha = 0.35f)
                else Color.White.copy(alpha = 0.1f)
            )
            .border(
                1.dp,
                if (selected) chessGreen else panelBorder,
                shape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        AppIcon(iconRes, size = 16.dp)
        Text(
            text = label,
            color = Color.White,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
