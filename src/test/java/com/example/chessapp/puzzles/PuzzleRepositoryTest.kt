/*
 * Loads every bundled puzzle and replays its solution through the engine, proving that each one is
 * well formed and ends in checkmate.
 */
package com.example.chessapp.puzzles

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PuzzleRepositoryTest {
    @Test
    fun everyPuzzleIsLegalAndEndsInMate() {
        val context = RuntimeEnvironment.getApplication()
        val puzzles = PuzzleRepository.all(context)
        // Ids must run from 1 to n in list order, with no gaps or duplicates.
        assertEquals((1..puzzles.size).toList(), puzzles.map { it.id })
        assertEquals(puzzles[0], PuzzleRepository.byId(context, 1))
        for (puzzle in puzzles) {
            // The length is odd because the solving side moves first and last; three moves, for
            // example, are solve, reply, mate.
            assertTrue(puzzle.solutionUci.size % 2 == 1)
            // Each UCI move must parse and be legal on the board so far, and fold carries the
            // board forward to the next move.
            val end = puzzle.solutionUci.fold(Board.fromFen(puzzle.fen)) { board, uci ->
                val move = Move.fromUci(uci)
                assertTrue("${puzzle.id}: $uci", move != null && ChessEngine.isLegal(board, move))
                ChessEngine.applyMove(board, move!!)
            }
            assertEquals("puzzle ${puzzle.id}", GameStatus.CHECKMATE, ChessEngine.status(end))
        }
    }
}
