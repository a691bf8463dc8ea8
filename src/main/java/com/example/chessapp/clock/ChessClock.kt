/*
 * Tracks both players' remaining time. Only the running side's clock moves: its reading is the
 * stored remainder minus the time since it started, never below zero, and stop folds that elapsed
 * time into the store. start picks the side to run; each onMoveMade then charges the mover and
 * hands over.
 */
package com.example.chessapp.clock

import android.os.SystemClock
import com.example.chessapp.engine.PieceColor

data class ClockState(val whiteMillis: Long, val blackMillis: Long, val running: PieceColor?)

/** Two-sided chess clock; [now] is a monotonic millisecond source (replaceable in tests). */
class ChessClock(val control: TimeControl, private val now: () -> Long = { SystemClock.elapsedRealtime() }) {
    private val remaining = longArrayOf(control.baseMillis, control.baseMillis)
    private var running: PieceColor? = null
    private var since = 0L

    fun start(side: PieceColor) {
        stop()
        running = side
        since = now()
    }

    /** Charges the mover's thinking time, adds the increment unless the flag has fallen, and starts the other side. */
    fun onMoveMade(mover: PieceColor) {
        stop()
        // Example at 3+2: white starts with 180000 ms, spends 5000 and is left with 175000 + 2000
        // = 177000.
        if (remaining[mover.ordinal] > 0) remaining[mover.ordinal] += control.incrementMillis
        start(mover.opposite())
    }

    fun stop() {
        running?.let { remaining[it.ordinal] = read(it) }
        running = null
    }

    fun state() = ClockState(read(PieceColor.WHITE), read(PieceColor.BLACK), running)

    fun flagged(): PieceColor? = PieceColor.entries.firstOrNull { read(it) <= 0 }

    private fun read(side: PieceColor): Long {
        val left = remaining[side.ordinal]
        return if (side == running) maxOf(0L, left - (now() - since)) else left
    }
}
