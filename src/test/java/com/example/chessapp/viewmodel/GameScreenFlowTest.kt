/*
 * Drives the whole app through Compose UI from the main menu. Board squares are tapped by their
 * square_<name> test tags, and GameViewModel's state is read from the activity's
 * ViewModelProvider. The tests cover a move the computer answers, a two-player game on one device,
 * and taps that must leave the board untouched.
 */
package com.example.chessapp.viewmodel

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.chessapp.MainActivity
import com.example.chessapp.R
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.PieceColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp") // tall enough that no button needs scrolling
class GameScreenFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read fresh on each access, so waits and assertions see the current state.
     */
    private val state get() = ViewModelProvider(rule.activity)[GameViewModel::class.java].uiState.value

    private fun click(id: Int) = rule.onNodeWithText(rule.activity.getString(id)).performClick()

    private fun tap(vararg squares: String) = squares.forEach { rule.onNodeWithTag("square_$it").performClick() }

    @Test
    fun quickGameComputerAnswers() {
        click(R.string.menu_quick_game)
        tap("e2", "e4")
        // White to move again means the computer has replied; waitUntil allows 10 s for that.
        rule.waitUntil(10_000) { state.board.sideToMove == PieceColor.WHITE }
        assertEquals(PieceColor.BLACK, state.board[state.lastMove!!.to]?.color)
        rule.onNodeWithText(rule.activity.getString(R.string.your_turn)).assertIsDisplayed()
    }

    @Test
    fun localGameBothColoursMove() {
        click(R.string.vsplayer_title)
        click(R.string.vsplayer_same_device)
        click(R.string.start_game)
        tap("e2", "e4")
        rule.onNodeWithText(rule.activity.getString(R.string.turn_black)).assertIsDisplayed()
        tap("e7", "e5")
        rule.onNodeWithText(rule.activity.getString(R.string.turn_white)).assertIsDisplayed()
        // Index 36 is e5, with squares counted from a1 = 0 along the ranks: rank 5 gives 4 × 8 =
        // 32 and file e adds 4.
        assertEquals(PieceColor.BLACK, state.board[36]?.color)
    }

    @Test
    fun mistakenTapsMoveNothing() {
        click(R.string.menu_quick_game)
        // An empty square, then an illegal target, then the square a still-selected pawn could reach.
        tap("e4", "e2", "e5", "e4")
        // Matching Board.initial() shows that none of the taps made a move, and no square is left
        // selected at the end.
        assertEquals(Board.initial(), state.board)
        assertNull(state.selectedSquare)
    }
}
