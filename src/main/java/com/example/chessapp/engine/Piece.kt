/*
 * Colours and kinds of chess pieces, and a piece pairing one of each.
 */
package com.example.chessapp.engine

enum class PieceColor {
    WHITE, BLACK;

    fun opposite() = if (this == WHITE) BLACK else WHITE
}

/**
 * Ordinal order matters: Board's letters and the AI's value table index by it.
 */
enum class PieceType { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }

data class Piece(val type: PieceType, val color: PieceColor)
