/*
 * Unit-tests GameViewModel directly for two cases: the promotion prompt in a puzzle, and a flag
 * fall under a one-second clock. Square indices count from a1 = 0 along the ranks, so 48 is a7, 56
 * is a8 and 12 is e2.
 */
package com.example.chessapp.viewmodel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.stats.Stats
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val vm = GameViewModel()
    private val state get() = vm.uiState.value

    @Test
    fun promotionWaitsForTheChoice() {
        Stats.init(ApplicationProvider.getApplicationContext())
        vm.startPuzzle(Puzzle(99, "", 0, "7k/P7/8/8/8/8/8/K7 w - - 0 1", listOf("a7a8n")))
        vm.beginPuzzle()
        // Moving the a7 pawn to a8 only records a pending promotion. The board and the side to
        // move stay unchanged until a piece is chosen.
        vm.onSquareClick(48)
        vm.onSquareClick(56)
        assertEquals(Move(48, 56), state.pendingPromotion)
        assertEquals(PieceColor.WHITE, state.board.sideToMove)
        vm.cancelPromotion()
        assertNull(state.pendingPromotion)
        assertEquals(PieceType.PAWN, state.board[48]?.type)
        vm.onSquareClick(48)
        vm.onSquareClick(56)
        // The knight matches the solution a7a8n, so the puzzle counts as solved.
        vm.choosePromotion(PieceType.KNIGHT)
        assertEquals(Piece(PieceType.KNIGHT, PieceColor.WHITE), state.board[56])
        assertTrue(state.puzzleSolved)
    }

    @Test
    fun flagFallEndsTheGame() {
        // A 1,000 ms base with no increment; idling the main looper for 2 s runs the clock past
        // zero on White's turn.
        vm.startVsPlayerLocal(TimeControl("1+0", 1_000, 0), PieceColor.WHITE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(GameStatus.TIMEOUT, state.status)
        assertEquals(PieceColor.WHITE, state.timedOutSide)
        // Once the flag has fallen, no clock runs and clicks select nothing.
        assertNull(state.clockState!!.running)
        vm.onSquareClick(12)
        assertNull(state.selectedSquare)
    }
}
