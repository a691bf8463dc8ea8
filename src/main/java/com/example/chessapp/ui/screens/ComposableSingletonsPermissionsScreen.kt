/*
 * Provides three fixed composable lambdas for button rows: one plain label and two icon-plus-label
 * pairs; none sets a typography style, so text takes the surrounding style.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R
import com.example.chessapp.ui.components.ButtonIcon

// Shared button content for the permissions screen.
internal object ComposableSingletonsPermissionsScreen {
    /**
     * This lambda shows text only, with no icon.
     */
    internal val grantButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.perm_grant),
            color = Color.White,
        )
    }
    /**
     * The icon is drawn first, so it sits left of the text in a left-to-right row; ButtonIcon gets
     * no size here, unlike the 20 dp start button.
     */
    internal val batterySettingsButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(
            resourceId = R.drawable.ic_go_settings,
        )
        Text(
            text = stringResource(R.string.perm_battery_open),
            color = Color.White,
        )
    }
    /**
     * This lambda follows the same icon-then-text layout.
     */
    internal val copyReportButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(
            resourceId = R.drawable.ic_copy,
        )
        Text(
            text = stringResource(R.string.diag_copy_log),
            color = Color.White,
        )
    }
}
