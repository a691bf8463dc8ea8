package com.example.chessapp.puzzles

/**
 * The FEN's side to move is the solver. Even indices of [solutionUci] are the solver's moves,
 * odd ones the opponent's replies; the last move is the solver's.
 */
data class Puzzle(val id: Int, val title: String, val rating: Int, val fen: String, val solutionUci: List<String>)
