/*
 * Persists the id of the last puzzle opened, defaulting to 1. init() must run first; it keeps only
 * the application context, so any context will do.
 */
package com.example.chessapp.stats

import android.content.Context
import android.content.SharedPreferences

/** Small persisted counters; before init() reads give the defaults and writes are dropped. */
object Stats {
    private const val KEY_LAST_PUZZLE = "last_puzzle_id"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("stats", Context.MODE_PRIVATE)
    }

    /**
     * Gives 1 both when nothing is stored and when init() has not run.
     */
    fun lastPuzzleId() = prefs?.getInt(KEY_LAST_PUZZLE, 1) ?: 1

    fun setLastPuzzleId(id: Int) {
        prefs?.edit()?.putInt(KEY_LAST_PUZZLE, id)?.apply()
    }
}
