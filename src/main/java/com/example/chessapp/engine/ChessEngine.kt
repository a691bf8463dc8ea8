/*
 * Applies the rules to immutable Boards. pseudoMoves lists the side to move's moves without regard
 * to its own king; applyMove builds the next Board with en passant, castling, promotion, rights
 * and clocks. applyIfLegal and legalMoves drop moves that leave the mover in check by playing them
 * and testing isInCheck. isAttacked looks outward from a square along each attacker pattern.
 * status tests mate and stalemate before the draw rules.
 */
package com.example.chessapp.engine

import kotlin.math.abs

/** Move generation, move application and game-end detection under the standard rules. */
object ChessEngine {
    private val KNIGHT_STEPS = listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)
    private val DIAGONALS = listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    private val LINES = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val KING_STEPS = DIAGONALS + LINES
    /** Where a pawn attacking a square stands, relative to that square. */
    private val WHITE_PAWN_ORIGINS = listOf(-1 to -1, 1 to -1)
    private val BLACK_PAWN_ORIGINS = listOf(-1 to 1, 1 to 1)

    /** Castling rights kept when a move touches a square: a king or rook leaving, or a rook captured. */
    private fun rightsKept(square: Int) = when (square) {
        // Example: a1 keeps 0b1101, clearing white's queenside right; e1 keeps 0b1100, clearing
        // both of white's rights.
        0 -> 0b1101
        4 -> 0b1100
        7 -> 0b1110
        56 -> 0b0111
        60 -> 0b0011
        63 -> 0b1011
        else -> 0b1111
    }

    /**
     * Works in file and rank so steps never wrap across the edge: one file right of h1 gives -1,
     * not a2.
     */
    private fun offset(square: Int, df: Int, dr: Int): Int {
        val file = square % 8 + df
        val rank = square / 8 + dr
        return if (file in 0..7 && rank in 0..7) rank * 8 + file else -1
    }

    private fun Board.has(square: Int, color: PieceColor, type: PieceType, orType: PieceType = type): Boolean {
        val piece = this[square] ?: return false
        return piece.color == color && (piece.type == type || piece.type == orType)
    }

    private fun isAttacked(board: Board, square: Int, by: PieceColor): Boolean {
        // Each pattern is walked from the target square; sliding ones skip empty squares, and the
        // first piece met is tested for the attacker's colour and type.
        fun hit(steps: List<Pair<Int, Int>>, slide: Boolean, type: PieceType, orType: PieceType = type): Boolean {
            for ((df, dr) in steps) {
                var s = offset(square, df, dr)
                while (slide && s >= 0 && board[s] == null) s = offset(s, df, dr)
                if (s >= 0 && board.has(s, by, type, orType)) return true
            }
            return false
        }
        // Pawn origins depend on the attacker: a white pawn on d3 or f3 attacks e4.
        return hit(if (by == PieceColor.WHITE) WHITE_PAWN_ORIGINS else BLACK_PAWN_ORIGINS, false, PieceType.PAWN) ||
            hit(KNIGHT_STEPS, false, PieceType.KNIGHT) || hit(KING_STEPS, false, PieceType.KING) ||
            hit(DIAGONALS, true, PieceType.BISHOP, PieceType.QUEEN) || hit(LINES, true, PieceType.ROOK, PieceType.QUEEN)
    }

    fun isInCheck(board: Board, color: PieceColor): Boolean {
        val king = board.kingSquare(color)
        return king >= 0 && isAttacked(board, king, color.opposite())
    }

    /** Moves of the side to move that may leave its own king in check (the search filters lazily). */
    internal fun pseudoMoves(board: Board, from: Int, out: MutableList<Move> = ArrayList()): MutableList<Move> {
        val piece = board[from] ?: return out
        val us = piece.color
        if (us != board.sideToMove) return out
        fun steps(list: List<Pair<Int, Int>>, slide: Boolean) {
            for ((df, dr) in list) {
                var s = offset(from, df, dr)
                while (s >= 0) {
                    val target = board[s]
                    // Empty squares and enemy pieces are targets; any piece, or a single
                    // non-sliding step, ends the ray.
                    if (target == null || target.color != us) out += Move(from, s)
                    if (target != null || !slide) break
                    s = offset(s, df, dr)
                }
            }
        }
        when (piece.type) {
            PieceType.PAWN -> {
                val dir = if (us == PieceColor.WHITE) 1 else -1
                fun add(to: Int) {
                    // A move onto the first or last rank becomes four moves, one per promotion
                    // piece.
                    if (to / 8 == 0 || to / 8 == 7) Move.PROMOTIONS.forEach { out += Move(from, to, it) } else out += Move(from, to)
                }
                val one = offset(from, 0, dir)
                if (one >= 0 && board[one] == null) {
                    add(one)
                    val two = one + 8 * dir
                    // The double step exists only from the home rank and only when the single
                    // step, checked above, was empty.
                    if (from / 8 == (if (dir == 1) 1 else 6) && board[two] == null) out += Move(from, two)
                }
                for (df in listOf(-1, 1)) {
                    val to = offset(from, df, dir)
                    if (to >= 0 && (board[to]?.color == us.opposite() || to == board.epSquare)) add(to)
                }
            }
            PieceType.KNIGHT -> steps(KNIGHT_STEPS, false)
            PieceType.BISHOP -> steps(DIAGONALS, true)
            PieceType.ROOK -> steps(LINES, true)
            PieceType.QUEEN -> steps(KING_STEPS, true)
            PieceType.KING -> {
                steps(KING_STEPS, false)
                // home is e1 or e8; shift picks the rights bits, white K 1 and Q 2, black k 4 and
                // q 8, with the rooks at home + 3 and home - 4.
                val home = if (us == PieceColor.WHITE) 4 else 60
                val shift = if (us == PieceColor.WHITE) 0 else 2
                val them = us.opposite()
                // Kingside: f and g empty and safe; queenside: b, c, d empty, c and d safe; never out of check.
                if (from == home && board.castling and (1 shl shift) != 0 && board.has(home + 3, us, PieceType.ROOK) &&
                    (1..2).all { board[home + it] == null } && (0..2).none { isAttacked(board, home + it, them) }
                ) out += Move(from, home + 2)
                if (from == home && board.castling and (2 shl shift) != 0 && board.has(home - 4, us, PieceType.ROOK) &&
                    (1..3).all { board[home - it] == null } && (0..2).none { isAttacked(board, home - it, them) }
                ) out += Move(from, home - 2)
            }
        }
        return out
    }

    internal fun pseudoMoves(board: Board): MutableList<Move> {
        val out = ArrayList<Move>(48)
        for (square in 0..63) pseudoMoves(board, square, out)
        return out
    }

    /** The position after [move], or null when the move leaves the mover's king in check. */
    internal fun applyIfLegal(board: Board, move: Move): Board? =
        applyMove(board, move).takeUnless { isInCheck(it, board.sideToMove) }

    fun legalMoves(board: Board): List<Move> = pseudoMoves(board).filter { applyIfLegal(board, it) != null }

    fun legalMovesFrom(board: Board, from: Int): List<Move> =
        pseudoMoves(board, from).filter { applyIfLegal(board, it) != null }

    /**
     * The move must match exactly, promotion piece included; a pawn reaching the last rank without
     * one is rejected.
     */
    fun isLegal(board: Board, move: Move) = move in legalMovesFrom(board, move.from)

    fun applyMove(board: Board, move: Move): Board {
        val squares = board.squaresCopy()
        val piece = squares[move.from]!!
        val captured = squares[move.to]
        squares[move.to] = move.promotion?.let { Piece(it, piece.color) } ?: piece
        squares[move.from] = null
        // Reset on every move, so en passant lasts one ply; e2 (12) to e4 (28) sets e3 (20) when
        // allowed below.
        var ep = -1
        if (piece.type == PieceType.PAWN) {
            // A diagonal pawn move onto the en passant square removes the pawn behind it: to - 8
            // for white, to + 8 for black.
            if (move.to == board.epSquare && move.from % 8 != move.to % 8) {
                squares[move.to - if (piece.color == PieceColor.WHITE) 8 else -8] = null
            }
            // The en passant square is recorded only when an enemy pawn could use it.
            if (abs(move.to - move.from) == 16 && listOf(-1, 1).any { df ->
                    offset(move.to, df, 0).let { it >= 0 && squares[it] == Piece(PieceType.PAWN, piece.color.opposite()) }
                }
            ) ep = (move.from + move.to) / 2
        }
        if (piece.type == PieceType.KING && abs(move.to - move.from) == 2) {
            // The rook comes from to + 1 kingside or to - 2 queenside and lands between the king's
            // squares: h1 goes to f1, a1 to d1.
            val rookFrom = if (move.to > move.from) move.to + 1 else move.to - 2
            squares[(move.from + move.to) / 2] = squares[rookFrom]
            squares[rookFrom] = null
        }
        // Both squares mask the rights, so a rook leaving h1 clears K and a capture landing on a8
        // clears q; any pawn move or capture resets the halfmove clock.
        return Board(
            squares,
            piece.color.opposite(),
            board.castling and rightsKept(move.from) and rightsKept(move.to),
            ep,
            if (piece.type == PieceType.PAWN || captured != null) 0 else board.halfmoveClock + 1,
            board.fullmoveNumber + if (piece.color == PieceColor.BLACK) 1 else 0,
        )
    }

    fun status(board: Board, history: List<String> = emptyList()): GameStatus {
        val key = board.positionKey()
        return when {
            legalMoves(board).isEmpty() ->
                if (isInCheck(board, board.sideToMove)) GameStatus.CHECKMATE else GameStatus.STALEMATE
            board.halfmoveClock >= 100 -> GameStatus.DRAW_50_MOVES
            // history holds positionKeys; three equal to the current one is a draw, so whether
            // history includes this position is up to the caller.
            history.count { it == key } >= 3 -> GameStatus.DRAW_REPETITION
            insufficientMaterial(board) -> GameStatus.DRAW_MATERIAL
            else -> GameStatus.ONGOING
        }
    }

    /** K v K, K + minor v K, and any number of bishops all on squares of one colour. */
    private fun insufficientMaterial(board: Board): Boolean {
        val others = (0..63).filter { board[it] != null && board[it]!!.type != PieceType.KING }
        val types = others.map { board[it]!!.type }
        // (file + rank) % 2 gives the square colour: c1 and f8 both give 0, so bishops there alone
        // are a draw; any pawn fails the bishop test.
        return others.isEmpty() ||
            (others.size == 1 && types[0] == PieceType.KNIGHT) ||
            (types.all { it == PieceType.BISHOP } && others.map { (it % 8 + it / 8) % 2 }.distinct().size == 1)
    }
}
