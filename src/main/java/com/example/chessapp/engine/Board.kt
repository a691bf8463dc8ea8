/*
 * Holds one chess position as 64 squares, index rank * 8 + file, plus the FEN state fields.
 * fromFen builds a board from text and toFen writes it back. positionKey leaves out the two
 * clocks, so it identifies a position for repetition counting. King squares are found once at
 * construction, so check tests need no scan.
 */
package com.example.chessapp.engine

/**
 * An immutable position. [castling] holds the castling rights as bits (1 = K, 2 = Q, 4 = k, 8 = q);
 * [epSquare] is the en passant target square or -1. Two boards are equal when all FEN fields are.
 */
class Board internal constructor(
    private val squares: Array<Piece?>,
    val sideToMove: PieceColor,
    internal val castling: Int,
    internal val epSquare: Int,
    val halfmoveClock: Int,
    internal val fullmoveNumber: Int,
) {
    /**
     * -1 marks a colour without a king; with two kings of one colour the higher square wins.
     */
    private val kings = IntArray(2) { -1 }.also { kings ->
        squares.forEachIndexed { square, piece -> if (piece?.type == PieceType.KING) kings[piece.color.ordinal] = square }
    }

    operator fun get(square: Int): Piece? = squares[square]

    fun kingSquare(color: PieceColor) = kings[color.ordinal]

    /**
     * A fresh copy, so applyMove can change it without touching this board.
     */
    internal fun squaresCopy() = squares.copyOf()

    fun positionKey(): String {
        // Example: a rank holding three empty squares, a white pawn and four empty squares reads
        // 3P4.
        val rows = (7 downTo 0).joinToString("/") { rank ->
            buildString {
                var empty = 0
                for (file in 0..7) {
                    val piece = squares[rank * 8 + file]
                    if (piece == null) {
                        empty++
                        continue
                    }
                    if (empty > 0) append(empty)
                    empty = 0
                    val letter = LETTERS[piece.type.ordinal]
                    append(if (piece.color == PieceColor.WHITE) letter.uppercaseChar() else letter)
                }
                if (empty > 0) append(empty)
            }
        }
        // Bit i stands for letter i of KQkq: castling 0b0101 gives Kk, and 0 gives a dash.
        val rights = "KQkq".filterIndexed { i, _ -> castling and (1 shl i) != 0 }.ifEmpty { "-" }
        val ep = if (epSquare >= 0) squareName(epSquare) else "-"
        return "$rows ${if (sideToMove == PieceColor.WHITE) 'w' else 'b'} $rights $ep"
    }

    fun toFen() = "${positionKey()} $halfmoveClock $fullmoveNumber"

    /**
     * Equality includes both clocks, so positions equal for repetition may still differ here.
     */
    override fun equals(other: Any?) = other is Board && toFen() == other.toFen()

    override fun hashCode() = toFen().hashCode()

    override fun toString() = toFen()

    companion object {
        private const val LETTERS = "pnbrqk"
        private const val START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

        fun initial() = fromFen(START_FEN)

        /** Parses a FEN; missing clock fields default to 0 and 1. Throws IllegalArgumentException on a malformed FEN. */
        fun fromFen(fen: String): Board {
            val parts = fen.trim().split(Regex("\\s+"))
            val rows = parts[0].split('/')
            require(rows.size == 8) { "Bad FEN: $fen" }
            val squares = arrayOfNulls<Piece>(64)
            // FEN row 0 is the eighth rank, hence square (7 - i) * 8 + file.
            rows.forEachIndexed { i, row ->
                var file = 0
                for (ch in row) {
                    if (ch.isDigit()) {
                        file += ch - '0'
                        continue
                    }
                    val type = LETTERS.indexOf(ch.lowercaseChar())
                    // An unknown letter or a piece past the eighth file is rejected; digits are
                    // checked only by the row total.
                    require(type >= 0 && file < 8) { "Bad FEN: $fen" }
                    val color = if (ch.isUpperCase()) PieceColor.WHITE else PieceColor.BLACK
                    squares[(7 - i) * 8 + file++] = Piece(PieceType.entries[type], color)
                }
                require(file == 8) { "Bad FEN: $fen" }
            }
            val rights = parts.getOrNull(2).orEmpty()
            return Board(
                squares,
                if (parts.getOrNull(1) == "b") PieceColor.BLACK else PieceColor.WHITE,
                "KQkq".indices.sumOf { if ("KQkq"[it] in rights) 1 shl it else 0 },
                parts.getOrNull(3)?.takeIf { it != "-" }?.let { parseSquare(it) } ?: -1,
                parts.getOrNull(4)?.toIntOrNull() ?: 0,
                parts.getOrNull(5)?.toIntOrNull() ?: 1,
            )
        }
    }
}
