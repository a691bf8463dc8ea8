/*
 * Robolectric UI tests drive MainActivity's puzzle screen through Compose. They click board
 * squares by test tag and read GameViewModel's UI state to check the board, the hint and the
 * solution text. Each test stores a puzzle id in Stats and then opens the puzzles menu and presses
 * start. Solving plays only the solver's moves and advances the main looper so the opponent's
 * replies can arrive.
 */
package com.example.chessapp.viewmodel

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.chessapp.MainActivity
import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.Move
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.stats.Stats
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp") // tall enough that no button needs scrolling
class PuzzleFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Fetches the activity-scoped view model on every access, so each read sees the current state
     * value rather than an earlier one.
     */
    private val state get() = ViewModelProvider(rule.activity)[GameViewModel::class.java].uiState.value

    private fun text(id: Int, vararg args: Any) = rule.onNodeWithText(rule.activity.getString(id, *args))

    private fun play(uci: String) = Move.fromUci(uci)!!.let { m ->
        listOf(m.from, m.to).forEach { rule.onNodeWithTag("square_${'a' + it % 8}${it / 8 + 1}").performClick() }
    }

    private fun open(id: Int) {
        Stats.setLastPuzzleId(id)
        text(R.string.menu_puzzles).performClick()
        text(R.string.puzzle_start).performClick()
    }

    /** Plays the solver's moves, letting the opponent's replies come in between. */
    private fun solve() {
        // Even positions in the solution are the solver's moves, and odd positions are replies the
        // app plays itself.
        state.puzzle!!.solutionUci.filterIndexed { i, _ -> i % 2 == 0 }.forEach { uci ->
            play(uci)
            // Idling one second lets any reply scheduled within that time run before the next
            // click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        text(R.string.puzzle_solved).assertExists()
    }

    @Test
    fun solvesFirstPuzzleAndOffersNext() {
        open(1)
        solve()
        text(R.string.next_puzzle).assertExists()
    }

    @Test
    fun lastPuzzleHasNoNext() {
        open(PuzzleRepository.all(rule.activity).last().id)
        solve()
        text(R.string.next_puzzle).assertDoesNotExist()
    }

    @Test
    fun wrongMoveThenTryAgain() {
        open(1)
        val start = state.board
        // Promotions are excluded because play clicks only two squares and cannot choose a piece.
        val wrong = ChessEngine.legalMoves(start).first { it.promotion == null && it.toUci() != state.puzzle!!.solutionUci[0] }
        play(wrong.toUci())
        text(R.string.puzzle_wrong_move).assertExists()
        text(R.string.puzzle_try_again).performClick()
        text(R.string.puzzle_wrong_move).assertDoesNotExist()
        // Try again must restore the exact starting position before the puzzle can be solved
        // normally.
        assertEquals(start, state.board)
        solve()
    }

    @Test
    fun hintAndSolution() {
        open(1)
        val first = state.puzzle!!.solutionUci[0]
        text(R.string.hint).performClick()
        assertEquals(Move.fromUci(first)!!.from, state.puzzleHintFrom)
        text(R.string.see_solution).performClick()
        text(R.string.puzzle_solution_prefix, first).assertExists()
    }
}
