/*
 * Keeps the game screen's button contents as composable lambdas stored once in a singleton, so
 * each reference reuses the same lambda instance. Each lambda runs in a RowScope, so an optional
 * ButtonIcon and a white Text lay out side by side in the button's row. Labels come from string
 * resources. The titleMedium style is applied to every label except the resign, chat and draw
 * ones, which keep the default text style.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.ui.components.ButtonIcon

object ComposableSingletonsGameScreen {
    /**
     * The icon is emitted before the text, so it sits to the left of the label in the row; the
     * text keeps the theme's default style here.
     */
    internal val resignButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(R.drawable.ic_resign)
        Text(
            stringResource(R.string.resign),
            color = Color.White
        )
    }

    /**
     * Uses the full back-to-menu string, unlike the two exit contents below, which read the short
     * variant.
     */
    internal val backToMenuButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(R.drawable.ic_home)
        Text(
            stringResource(R.string.back_to_menu),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Label without an icon; it renders the same as gameOverExitButtonContent.
     */
    internal val opponentLeftExitButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.back_to_menu_short),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Shares the reload icon with play-again and offer-rematch, so only the string resource tells
     * these three buttons apart.
     */
    internal val acceptRematchButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(R.drawable.ic_reload)
        Text(
            stringResource(R.string.rematch_accept),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val declineRematchButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(R.drawable.ic_cancel)
        Text(
            stringResource(R.string.rematch_decline),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val chatButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(R.drawable.ic_chat)
        Text(
            stringResource(R.string.chat_button),
            color = Color.White
        )
    }

    /**
     * The draw pair use the generic accept and decline strings without the titleMedium style,
     * unlike the rematch pair above.
     */
    internal val acceptDrawButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(R.drawable.ic_approve)
        Text(
            stringResource(R.string.accept),
            color = Color.White
        )
    }

    internal val declineDrawButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(R.drawable.ic_cancel)
        Text(
            stringResource(R.string.decline),
            color = Color.White
        )
    }

    internal val playAgainButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(R.drawable.ic_reload)
        Text(
            stringResource(R.string.play_again),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val offerRematchButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(R.drawable.ic_reload)
        Text(
            stringResource(R.string.rematch_offer),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val gameOverExitButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.back_to_menu_short),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
