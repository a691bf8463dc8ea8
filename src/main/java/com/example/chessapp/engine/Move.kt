/*
 * Represents moves as squares plus an optional promotion piece, converts them to and from UCI text
 * such as e2e4 or e7e8q, and names squares.
 */
package com.example.chessapp.engine

/** A move between squares 0..63 (a1 = 0, h8 = 63); [promotion] is set for a pawn reaching the last rank. */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null) {
    fun toUci() = squareName(from) + squareName(to) +
        (promotion?.let { PROMOTION_LETTERS[PROMOTIONS.indexOf(it)].toString() } ?: "")

    companion object {
        /** The pieces a pawn may become, in the order of [PROMOTION_LETTERS]. */
        internal val PROMOTIONS = listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT)
        private const val PROMOTION_LETTERS = "qrbn"

        fun fromUci(uci: String): Move? {
            if (uci.length != 4 && uci.length != 5) return null
            val from = parseSquare(uci.substring(0, 2)) ?: return null
            val to = parseSquare(uci.substring(2, 4)) ?: return null
            val promotion = if (uci.length == 5) {
                // Only lowercase q, r, b or n is accepted; anything else yields null.
                PROMOTIONS.getOrNull(PROMOTION_LETTERS.indexOf(uci[4])) ?: return null
            } else null
            return Move(from, to, promotion)
        }
    }
}

/**
 * Example: 12 becomes e2.
 */
internal fun squareName(square: Int) = "${'a' + square % 8}${'1' + square / 8}"

internal fun parseSquare(name: String): Int? {
    if (name.length != 2) return null
    val file = name[0] - 'a'
    val rank = name[1] - '1'
    // Example: e2 gives 4 + 1 * 8 = 12; off-board or malformed names give null.
    return if (file in 0..7 && rank in 0..7) rank * 8 + file else null
}
