/*
 * Holds one fixed composable lambda that puts an icon beside a label for a start button; as an
 * object property it is created once and every reference gets the same instance.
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

// Shared button content for the local play setup screen.
internal object ComposableSingletonsLocalPlaySetupScreen {
    /**
     * The lambda runs in a RowScope, so the 20 dp icon and the white text line up in the caller's
     * row; the text is resolved from string resources during composition, so it follows the
     * current locale.
     */
    internal val startGameButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(
            resourceId = R.drawable.ic_quick_game,
            size = 20.dp,
        )
        Text(
            text = stringResource(R.string.start_game),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
        )
    }
}
