/*
 * Keeps one label-only composable lambda for a button, stored once on an object so every reference
 * shares the same instance.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

// Shared button content for the main menu screen.
internal object ComposableSingletonsMainMenuScreen {
    /**
     * The lambda has no icon and fixes the text to white in titleMedium, so the label ignores the
     * theme's content color in both light and dark themes.
     */
    internal val ratingGateButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.rating_gate_open),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
        )
    }
}
