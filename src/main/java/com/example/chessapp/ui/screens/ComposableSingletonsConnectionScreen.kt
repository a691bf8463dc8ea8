/*
 * Defines fixed RowScope composable lambdas for button bodies, each created once at top level so
 * callers reuse one instance; all draw white text from string resources.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.chessapp.R
import com.example.chessapp.ui.components.ButtonIcon

/**
 * Puts a 20.dp add icon before the label in the caller's Row, using the larger titleMedium style.
 */
internal val createGameButtonContent: @Composable RowScope.() -> Unit = {
    ButtonIcon(resourceId = R.drawable.ic_add, size = 20.dp)
    Text(stringResource(R.string.create_game_wait), color = Color.White, style = MaterialTheme.typography.titleMedium)
}

internal val playButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.players_play), color = Color.White, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Draws exactly what playButtonContent draws, but as its own val.
 */
internal val playInviteButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.players_play), color = Color.White, style = MaterialTheme.typography.bodyMedium)
}
