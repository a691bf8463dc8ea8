/*
 * Defines a time control as a label, a base time and a per-move increment, with the presets the
 * app offers.
 */
package com.example.chessapp.clock

data class TimeControl(val label: String, val baseMillis: Long, val incrementMillis: Long) {
    companion object {
        val BLITZ_3_2 = TimeControl("3+2", 3 * 60_000L, 2_000L)
        val RAPID_10_0 = TimeControl("10+0", 10 * 60_000L, 0L)
        /** 100 years: GameScreen shows readings of a year or more as an infinity sign. */
        val NO_LIMIT = TimeControl("∞", 100L * 365 * 24 * 3600 * 1000, 0L)
        /**
         * Presets appear in this order; byLabel searches only these and gives null for any other
         * label.
         */
        val presets = listOf(
            BLITZ_3_2,
            TimeControl("5+0", 5 * 60_000L, 0L),
            RAPID_10_0,
            TimeControl("15+10", 15 * 60_000L, 10_000L),
            NO_LIMIT,
        )

        fun byLabel(label: String) = presets.firstOrNull { it.label == label }
    }
}
