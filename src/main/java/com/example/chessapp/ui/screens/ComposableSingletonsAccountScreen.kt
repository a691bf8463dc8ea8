/*
 * Defines fixed composable lambdas for button and card bodies, each created once at top level so
 * every caller gets the same lambda instance. The RowScope lambdas each draw one white label from
 * string resources; the ColumnScope lambda stacks an icon-and-title row above a dimmed hint.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.chessapp.R
import com.example.chessapp.ui.components.ButtonIcon

internal val cancelConfirmButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_cancel), color = Color.White)
}

internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_confirm), color = Color.White)
}

/**
 * Draws the same account_cancel label as cancelConfirmButtonContent but is a separate val, so
 * either can change without touching the other.
 */
internal val cancelNameEditButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_cancel), color = Color.White)
}

internal val saveNameButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_save_name), color = Color.White)
}

internal val chooseLevelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_choose_level), color = Color.White)
}

/**
 * Runs in ColumnScope, so the Row and the hint Text stack vertically in the caller's column.
 */
internal val trustedKeysCardContent: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        ButtonIcon(resourceId = R.drawable.ic_encrypted, size = 18.dp)
        // Sits right of the 18.dp icon; the hint below uses white at 0.55 alpha so it reads as
        // secondary.
        Text(
            stringResource(R.string.account_trusted_keys_title),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Text(
        stringResource(R.string.account_trusted_keys_hint),
        color = Color.White.copy(alpha = 0.55f),
        style = MaterialTheme.typography.bodySmall,
    )
}
