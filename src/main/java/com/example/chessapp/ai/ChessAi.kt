/*
 * Chooses the computer's move for a position. EASY plays each legal move, scores the result
 * statically and picks at random among the near-best. The other levels deepen iteratively up to a
 * fixed depth and end every line in a search of captures only. One deadline covers all depths:
 * Search throws TimeUp once it has passed, and the root keeps the best move found so far. Scores
 * are centipawns from the side to move's view, so each level negates its child's result.
 */
package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/** Negamax alpha-beta with a capture-only quiescence search over material and piece-square terms. */
object ChessAi {
    /**
     * Centipawns by PieceType ordinal, pawn to king; the king is 0, so it never counts as
     * material.
     */
    private val VALUES = intArrayOf(100, 320, 330, 500, 900, 0)
    private const val MATE = 100_000
    private const val TIME_LIMIT_MS = 1500L
    /** EASY picks at random among the moves scoring within this margin of its best one. */
    private const val EASY_MARGIN = 150

    /**
     * Unwinds the whole search at once when the deadline passes; only bestMove catches it.
     */
    private class TimeUp : RuntimeException()

    fun bestMove(board: Board, difficulty: AiDifficulty, random: Random = Random.Default): Move? {
        // Shuffled first so equally scored moves vary from game to game.
        var moves = order(board, ChessEngine.legalMoves(board).shuffled(random))
        if (moves.isEmpty()) return null
        if (difficulty == AiDifficulty.EASY) {
            val scored = moves.map { it to -evaluate(ChessEngine.applyMove(board, it)) }
            val best = scored.maxOf { it.second }
            // Example: with a best of +60 the cut is -90, so a move at -80 may be picked and one
            // at -100 not.
            return scored.filter { it.second >= best - EASY_MARGIN }.random(random).first
        }
        val maxDepth = when (difficulty) {
            AiDifficulty.MEDIUM -> 2
            AiDifficulty.HARD -> 3
            else -> 6
        }
        val search = Search(System.currentTimeMillis() + TIME_LIMIT_MS)
        var best = moves.first()
        for (depth in 1..maxDepth) {
            var alpha = -MATE - 1
            var bestHere = best
            val finished = try {
                for (move in moves) {
                    // Passing beta = -alpha lets the child stop as soon as a reply refutes the
                    // move; at depth 1 this goes straight to the capture search.
                    val score = -search.negamax(ChessEngine.applyMove(board, move), depth - 1, -MATE - 1, -alpha, 1)
                    if (score > alpha) {
                        alpha = score
                        bestHere = move
                    }
                }
                true
            } catch (_: TimeUp) {
                false
            }
            // The previous best is searched first, so a cut-off iteration's best is at least as sound.
            best = bestHere
            // Stop on timeout, or once the best move already scores as a forced mate.
            if (!finished || alpha >= MATE - 100) break
            // The best move leads the next, deeper pass, so its score narrows the window early.
            moves = listOf(best) + (moves - best)
        }
        return best
    }

    private class Search(val deadline: Long) {
        private var nodes = 0

        private fun tick() {
            // The clock is read only once every 1024 nodes.
            if (++nodes and 1023 == 0 && System.currentTimeMillis() > deadline) throw TimeUp()
        }

        fun negamax(board: Board, depth: Int, alphaIn: Int, beta: Int, ply: Int): Int {
            if (depth == 0) return quiesce(board, alphaIn, beta)
            tick()
            var alpha = alphaIn
            var anyLegal = false
            for (move in order(board, ChessEngine.pseudoMoves(board))) {
                val child = ChessEngine.applyIfLegal(board, move) ?: continue
                anyLegal = true
                val score = -negamax(child, depth - 1, -beta, -alpha, ply + 1)
                if (score >= beta) return score
                alpha = max(alpha, score)
            }
            // Adding ply makes a nearer mate score worse for the mated side, e.g. -99997 at ply 3,
            // so quicker mates are preferred.
            if (!anyLegal) return if (ChessEngine.isInCheck(board, board.sideToMove)) -MATE + ply else 0
            return alpha
        }

        private fun quiesce(board: Board, alphaIn: Int, beta: Int): Int {
            tick()
            // The side to move may decline every capture, so its static score is a lower bound.
            val standPat = evaluate(board)
            if (standPat >= beta) return standPat
            var alpha = max(alphaIn, standPat)
            val captures = ChessEngine.pseudoMoves(board).filter { board[it.to] != null || it.promotion != null }
            for (move in order(board, captures)) {
                val child = ChessEngine.applyIfLegal(board, move) ?: continue
                val score = -quiesce(child, -beta, -alpha)
                if (score >= beta) return score
                alpha = max(alpha, score)
            }
            return alpha
        }
    }

    /** Captures first, most valuable victim by least valuable attacker; promotions with them. */
    private fun order(board: Board, moves: List<Move>): List<Move> = moves.sortedByDescending { move ->
        val victim = board[move.to]?.let { VALUES[it.type.ordinal] * 10 - VALUES[board[move.from]!!.type.ordinal] / 10 } ?: 0
        // Example: pawn takes queen scores 9000 - 10 = 8990 and queen takes pawn 1000 - 90 = 910;
        // a quiet queen promotion scores 900.
        victim + (move.promotion?.let { VALUES[it.ordinal] } ?: 0)
    }

    /** 0 on the edge up to 3 in the four centre squares. */
    private fun centrality(file: Int, rank: Int) = min(7 - abs(2 * file - 7), 7 - abs(2 * rank - 7)) / 2

    /** Score from the side to move's point of view, in centipawns. */
    private fun evaluate(board: Board): Int {
        var score = 0
        var material = 0
        for (square in 0..63) {
            val piece = board[square] ?: continue
            val rank = if (piece.color == PieceColor.WHITE) square / 8 else 7 - square / 8
            val file = square % 8
            // Example: file 2, rank 5 gives min(7 - 3, 7 - 3) / 2 = 2.
            val centre = centrality(file, rank)
            val bonus = when (piece.type) {
                PieceType.PAWN -> (rank - 1) * 8 + if (file in 3..4 && rank in 3..4) 20 else 0
                PieceType.KNIGHT -> centre * 10 - 15
                PieceType.BISHOP -> centre * 5
                PieceType.ROOK -> if (rank == 6) 20 else 0
                PieceType.QUEEN -> centre * 3
                PieceType.KING -> 0
            }
            if (piece.type != PieceType.PAWN) material += VALUES[piece.type.ordinal]
            val value = VALUES[piece.type.ordinal] + bonus
            score += if (piece.color == board.sideToMove) value else -value
        }
        // The king hides behind its pawns while much material is left, and centralises after that.
        for (color in PieceColor.entries) {
            val king = board.kingSquare(color)
            if (king < 0) continue
            val rank = if (color == PieceColor.WHITE) king / 8 else 7 - king / 8
            val centre = centrality(king % 8, rank)
            // With 6400 of material, as at the start, a white king on g1 scores 0 and one on e3
            // scores -20 - 30 = -50.
            val bonus = if (material > 2600) -centre * 10 - rank * 15 else centre * 10
            score += if (color == board.sideToMove) bonus else -bonus
        }
        return score
    }
}
