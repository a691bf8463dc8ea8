/*
 * Strengths the computer opponent can play at, weakest first.
 */
package com.example.chessapp.ai

enum class AiDifficulty { EASY, MEDIUM, HARD, EXPERT }
