package com.example.chessapp.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.chessapp.R

/**
 * The icon comes before the label in the caller's Row. Spacing comes from that Row, since none is
 * added here.
 */
internal val createGameButtonContent: @androidx.compose.runtime.Composable() androidx.compose.foundation.layout.RowScope.() -> Unit = @androidx.compose.runtime.Composable() {
    com.example.chessapp.ui.components.ButtonIcon(resourceId = R.drawable.ic_add, size = 20.dp)
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.create_game_wait), color = Color.White, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
}

/**
 * The label is looked up from resources at composition time, so it follows the current locale.
 */
internal val playButtonContent: @androidx.compose.runtime.Composable() androidx.compose.foundation.layout.RowScope.() -> Unit = @androidx.compose.runtime.Composable() {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.players_play), color = Color.White, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
}

/**
 * Shows the same text and style as playButtonContent.
 */
internal val playInviteButtonContent: @androidx.compose.runtime.Composable() androidx.compose.foundation.layout.RowScope.() -> Unit = @androidx.compose.runtime.Composable() {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.players_play), color = Color.White, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
}
