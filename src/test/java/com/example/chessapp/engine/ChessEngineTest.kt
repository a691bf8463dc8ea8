/*
 * Checks the engine's rules on worked FEN positions: perft move counts, FEN and UCI round trips,
 * castling, en passant, promotion, pins, end statuses, repetition, the clock and the AI's move
 * choice. play applies UCI moves one at a time and asserts each is legal first, so a faulty
 * generator fails at the offending move rather than later. Squares are indices 0..63 from a1, rank
 * by rank: e7 is 6*8+4 = 52 and b8 is 57.
 */
package com.example.chessapp.engine

import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.ai.ChessAi
import com.example.chessapp.clock.ChessClock
import com.example.chessapp.clock.TimeControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

// Robolectric because kotlin.random.Random's first use reads android.os.Build, which fails on a plain
// JVM with android-all and then breaks every later Robolectric test in the same JVM.
@RunWith(RobolectricTestRunner::class)
class ChessEngineTest {
    /**
     * A crowded middlegame with all four castling rights and pins and checks in reach, used for
     * perft and AI legality.
     */
    private val kiwipete = "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1"

    private fun board(fen: String) = Board.fromFen(fen)
    private fun play(board: Board, vararg uci: String) =
        uci.fold(board) { b, m -> Move.fromUci(m)!!.also { assertTrue(m, ChessEngine.isLegal(b, it)) }.let { ChessEngine.applyMove(b, it) } }
    private fun legalUci(fen: String) = ChessEngine.legalMoves(board(fen)).map { it.toUci() }
    /**
     * Counts the positions reached by every legal move sequence of the given depth; from the start
     * 20 moves give 400 two-ply and 8902 three-ply positions.
     */
    private fun perft(b: Board, depth: Int): Int =
        if (depth == 0) 1 else ChessEngine.legalMoves(b).sumOf { perft(ChessEngine.applyMove(b, it), depth - 1) }

    @Test
    fun perftCountsMatchKnownValues() {
        assertEquals(8902, perft(Board.initial(), 3))
        assertEquals(2039, perft(board(kiwipete), 2))
    }

    @Test
    fun fenAndUciRoundTrip() {
        assertEquals(kiwipete, board(kiwipete).toFen())
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1", play(Board.initial(), "e2e4").toFen())
        // e7 is 52 and e8 is 60; the trailing letter picks the promotion piece.
        assertEquals(Move(52, 60, PieceType.QUEEN), Move.fromUci("e7e8q"))
        assertEquals("e7e8n", Move(52, 60, PieceType.KNIGHT).toUci())
        // An off-board rank or an unknown promotion letter yields null rather than a move.
        assertNull(Move.fromUci("e9e4"))
        assertNull(Move.fromUci("e7e8x"))
    }

    @Test
    fun castling() {
        val after = play(board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"), "e1g1")
        // The short castle puts the rook from h1 (index 7) on f1 (index 5), drops white's rights
        // from the FEN and counts toward the halfmove clock.
        assertEquals(Piece(PieceType.ROOK, PieceColor.WHITE), after[5])
        assertNull(after[7])
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", after.toFen())
        // Through check (f1), into check (c1), out of check, and after the rook has left.
        assertFalse("e1g1" in legalUci("4kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1"))
        // The rook on f8 covers f1 and g1 but not the queenside path, so long castling stays
        // legal.
        assertTrue("e1c1" in legalUci("4kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1"))
        // An attacked c1 forbids long castling; an attacked b1 does not, since the king crosses
        // only d1 and lands on c1.
        assertFalse("e1c1" in legalUci("2r1k3/8/8/8/8/8/8/R3K2R w KQ - 0 1"))
        assertTrue("e1c1" in legalUci("1r2k3/8/8/8/8/8/8/R3K2R w KQ - 0 1"))
        // The rook on e8 gives check, so neither castle is allowed.
        assertTrue(legalUci("4r1k1/8/8/8/8/8/8/R3K2R w KQ - 0 1").none { it == "e1g1" || it == "e1c1" })
        // The rook leaves h1 and returns while the king never moves, yet the kingside right is
        // still lost.
        assertFalse("e1g1" in legalUci(play(board("4k3/8/8/8/8/8/8/R3K2R w KQ - 0 1"), "h1h2", "e8d8", "h2h1", "d8e8").toFen()))
    }

    @Test
    fun enPassantAndPromotion() {
        // d7d5 passes over d6, so e5d6 captures the pawn on d5 and lands on d6.
        val b = play(board("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1"), "d7d5")
        val after = play(b, "e5d6")
        assertNull(after[parseSquare("d5")!!])
        assertEquals(Piece(PieceType.PAWN, PieceColor.WHITE), after[parseSquare("d6")!!])
        // The right lapses after one move.
        assertFalse("e5d6" in legalUci(play(b, "e1e2", "e8e7").toFen()))
        // Both pawns leave the fifth rank, exposing the king to the rook.
        assertFalse("b5c6" in legalUci("8/8/8/KPp4r/8/8/8/4k3 w - c6 0 1"))
        val promotions = ChessEngine.legalMovesFrom(board("1n2k3/P7/8/8/8/8/8/4K3 w - - 0 1"), parseSquare("a7")!!)
        // The push to a8 and the capture on b8 each come with four promotion pieces: 8 moves.
        assertEquals(8, promotions.size)
        assertEquals(setOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT), promotions.map { it.promotion }.toSet())
        // a7b8n places a white knight on b8, index 57.
        assertEquals(Piece(PieceType.KNIGHT, PieceColor.WHITE), play(board("1n2k3/P7/8/8/8/8/8/4K3 w - - 0 1"), "a7b8n")[57])
    }

    @Test
    fun pinnedPiecesAndCheckEvasions() {
        // The bishop is pinned on the e-file by the rook, and no bishop move stays on that file.
        assertTrue(ChessEngine.legalMovesFrom(board("4k3/4r3/8/8/8/8/4B3/4K3 w - - 0 1"), parseSquare("e2")!!).isEmpty())
        // A rook pinned the same way may still slide along the pin, up to capturing the pinner on
        // e7.
        assertEquals(listOf("e2e3", "e2e4", "e2e5", "e2e6", "e2e7"),
            ChessEngine.legalMovesFrom(board("4k3/4r3/8/8/8/8/4R3/4K3 w - - 0 1"), parseSquare("e2")!!).map { it.toUci() }.sorted())
        // In check from a1: only the king step, the capture and the interposition remain.
        assertEquals(listOf("b3a1", "b3c1", "e1e2"), legalUci("4k3/8/8/8/8/1N6/3P1P2/r3K3 w - - 0 1").sorted())
    }

    @Test
    fun endStatuses() {
        val foolsMate = play(Board.initial(), "f2f3", "e7e5", "g2g4", "d8h4")
        // After four moves the queen's check from h4 cannot be met.
        assertEquals(GameStatus.CHECKMATE, ChessEngine.status(foolsMate))
        // Black's king on h8 has no move and is not in check.
        assertEquals(GameStatus.STALEMATE, ChessEngine.status(board("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1")))
        // A halfmove clock of 100 is a draw and 99 is not, but a mate with the clock at 100 still
        // counts as checkmate.
        assertEquals(GameStatus.DRAW_50_MOVES, ChessEngine.status(board("4k3/8/8/8/8/8/R7/4K3 w - - 100 80")))
        assertEquals(GameStatus.ONGOING, ChessEngine.status(board("4k3/8/8/8/8/8/R7/4K3 w - - 99 80")))
        assertEquals(GameStatus.CHECKMATE, ChessEngine.status(board("R5k1/5ppp/8/8/8/8/8/6K1 b - - 100 80")))
        // Bare kings, a lone knight, or bishops on same-coloured squares (f8 and c1) are draws;
        // opposite-coloured bishops, two knights or a pawn count as ongoing.
        for ((fen, status) in listOf(
            "4k3/8/8/8/8/8/8/4K3 w - - 0 1" to GameStatus.DRAW_MATERIAL,
            "4k3/8/8/8/8/8/8/4KN2 w - - 0 1" to GameStatus.DRAW_MATERIAL,
            "4kb2/8/8/8/8/8/8/2B1K3 w - - 0 1" to GameStatus.DRAW_MATERIAL,
            "4k1b1/8/8/8/8/8/8/2B1K3 w - - 0 1" to GameStatus.ONGOING,
            "4k3/8/8/8/8/8/8/3NKN2 w - - 0 1" to GameStatus.ONGOING,
            "4k3/8/8/8/8/8/7p/4K3 w - - 0 1" to GameStatus.ONGOING,
        )) assertEquals(fen, status, ChessEngine.status(board(fen)))
    }

    @Test
    fun threefoldRepetition() {
        // The history starts with the initial position and each four-move knight dance returns to
        // it, so after two rounds it appears three times. Dropping the first entry leaves two, and
        // no draw.
        val history = mutableListOf(Board.initial().positionKey())
        var b = Board.initial()
        repeat(2) {
            for (m in listOf("g1f3", "g8f6", "f3g1", "f6g8")) {
                b = play(b, m)
                history += b.positionKey()
            }
        }
        assertEquals(GameStatus.DRAW_REPETITION, ChessEngine.status(b, history))
        assertEquals(GameStatus.ONGOING, ChessEngine.status(b, history.drop(1)))
    }

    @Test
    fun clockChargesMoverAddsIncrementAndFlags() {
        var now = 0L
        // The clock reads time through the lambda, so the test moves now by hand.
        val clock = ChessClock(TimeControl.BLITZ_3_2) { now }
        clock.start(PieceColor.WHITE)
        now = 10_000
        // White used 10 s of 180 s (170 000), then gains 2 s on moving (172 000); black has run 5
        // s since (175 000) and is on the move.
        assertEquals(170_000, clock.state().whiteMillis)
        clock.onMoveMade(PieceColor.WHITE)
        now = 15_000
        assertEquals(172_000, clock.state().whiteMillis)
        assertEquals(175_000, clock.state().blackMillis)
        assertEquals(PieceColor.BLACK, clock.state().running)
        assertNull(clock.flagged())
        now = 200_000
        // Past black's remaining time the reading clamps to 0 and black is flagged.
        assertEquals(0, clock.state().blackMillis)
        assertEquals(PieceColor.BLACK, clock.flagged())
        clock.stop()
        now = 900_000
        // After stop, time no longer runs: white stays at 172 000 though now jumps ahead.
        assertEquals(172_000, clock.state().whiteMillis)

        val unlimited = ChessClock(TimeControl.NO_LIMIT) { now }
        unlimited.start(PieceColor.WHITE)
        now += 30L * 24 * 3600 * 1000
        assertNull(unlimited.flagged())
        // Thirty days on there is no flag and the remaining time still reads at least a year.
        assertTrue(unlimited.state().whiteMillis >= 365L * 24 * 3600 * 1000)
        // Labels in minutes+increment form map back to their time control.
        assertEquals(TimeControl.RAPID_10_0, TimeControl.byLabel("10+0"))
    }

    @Test
    fun aiPlaysLegalMovesAndTakesMates() {
        val scholar = board("r1bqkb1r/pppp1ppp/2n2n2/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - 4 4")
        // Seeded so the AI's choices repeat from run to run.
        val random = Random(7)
        for (difficulty in AiDifficulty.entries) {
            val move = ChessAi.bestMove(scholar, difficulty, random)!!
            assertTrue(ChessEngine.isLegal(scholar, move))
            // Every level above EASY must find h5f7, the mate on f7; EASY need only play a legal
            // move.
            if (difficulty != AiDifficulty.EASY) assertEquals("h5f7", move.toUci())
        }
        // Castling rights, the en passant that would expose the king, and promotions with capture:
        // the lower levels must stay legal in each.
        for (fen in listOf(kiwipete, "8/8/8/KPp4r/8/8/8/4k3 w - c6 0 1", "1n2k3/P7/8/8/8/8/6p1/4K3 b - - 0 1")) {
            for (difficulty in listOf(AiDifficulty.EASY, AiDifficulty.MEDIUM)) {
                assertTrue(ChessEngine.isLegal(board(fen), ChessAi.bestMove(board(fen), difficulty, random)!!))
            }
        }
        assertTrue(ChessEngine.isLegal(Board.initial(), ChessAi.bestMove(Board.initial(), AiDifficulty.HARD, random)!!))
        // The stalemated side has no legal move, so the AI returns null.
        assertNull(ChessAi.bestMove(board("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1"), AiDifficulty.EXPERT))
    }
}
