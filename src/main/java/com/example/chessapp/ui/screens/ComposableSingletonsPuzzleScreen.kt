/*
 * Supplies five fixed composable lambdas for puzzle buttons, each rendering white text and, for
 * restart only, a leading icon. Start, restart and next use titleMedium, marking them as primary
 * actions. Hint and solution leave the style unset, so they inherit the enclosing text style and
 * look smaller.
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

// Shared button content for the puzzle screen.
internal object ComposableSingletonsPuzzleScreen {
    /**
     * This lambda is a label only, in titleMedium.
     */
    internal val startButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.puzzle_start),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
        )
    }
    /**
     * The lambda is the only one here with an icon, placed before the label in the row.
     */
    internal val restartButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(
            resourceId = R.drawable.ic_reload,
        )
        Text(
            text = stringResource(R.string.puzzle_restart),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
        )
    }
    internal val nextPuzzleButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.puzzle_next),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
        )
    }
    /**
     * No style is given here, so this text follows the button's default text style.
     */
    internal val hintButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.puzzle_hint),
            color = Color.White,
        )
    }
    /**
     * Like the hint button, this text uses no explicit style.
     */
    internal val showSolutionButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.puzzle_show_solution),
            color = Color.White,
        )
    }
}
