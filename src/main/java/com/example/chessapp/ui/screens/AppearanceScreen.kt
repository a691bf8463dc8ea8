/*
 * Lets the player pick a board colour scheme above a non-interactive board in the starting
 * position. The chosen scheme lives in BoardThemeStore. Collecting its version flow makes this
 * screen re-read the current scheme after every set call, so the check mark moves to the tapped
 * card without any local state.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.engine.Board
import com.example.chessapp.ui.components.AppIcon
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.SetupSectionLabel
import com.example.chessapp.ui.theme.BoardThemeStore
import com.example.chessapp.ui.theme.chessGreen

/** Оформление: цветовая схема доски с предпросмотром. */
@Composable
fun AppearanceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // version changes on every BoardThemeStore.set, which re-keys the remember below.
    val version by BoardThemeStore.version.collectAsState()
    // Keyed on version, so the stored scheme is read again only after a change and not on every
    // recomposition; with nothing stored yet this is the first theme in the list.
    val current = remember(version) { BoardThemeStore.current(context) }

    GlassScaffold(title = stringResource(R.string.appearance_title), onBack = onBack) {
        // enabled = false and a no-op click handler make the preview ignore taps; the remembered
        // initial Board keeps the same position across recompositions.
        ChessBoardView(
            board = remember { Board.initial() },
            selectedSquare = null,
            legalTargetsFromSelected = emptySet(),
            checkHighlightSquare = null,
            flipped = false,
            onSquareClick = {},
            enabled = false,
            modifier = Modifier.fillMaxWidth(),
        )
        SetupSectionLabel(stringResource(R.string.appearance_board_colors))
        // One card per scheme in list order; tapping a card saves its id, even when it is already
        // the current one.
        BoardThemeStore.themes.forEach { theme ->
            GlassCard(Modifier.fillMaxWidth().clickable { BoardThemeStore.set(context, theme.id) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Two 24 dp swatches, light square first and dark square second, preview the
                    // scheme's colours.
                    Row {
                        Box(Modifier.size(24.dp).background(theme.light))
                        Box(Modifier.size(24.dp).background(theme.dark))
                    }
                    Text(
                        stringResource(theme.nameRes), modifier = Modifier.weight(1f),
                        color = Color.White, style = MaterialTheme.typography.titleMedium,
                    )
                    // The check mark compares ids, and the ids in the list are distinct, so
                    // exactly one card carries it.
                    if (theme.id == current.id) AppIcon(R.drawable.ic_approve, size = 20.dp, tint = chessGreen)
                }
            }
        }
    }
}
