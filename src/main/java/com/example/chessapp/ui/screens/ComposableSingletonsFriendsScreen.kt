/*
 * Holds a single composable lambda that draws a white cancel label inside a button's row, so the
 * same lambda instance is reused wherever it is referenced.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

object ComposableSingletonsFriendsScreen {
    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.account_cancel),
            color = Color.White
        )
    }
}
