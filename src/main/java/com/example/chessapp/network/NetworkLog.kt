/*
 * Keeps a bounded, timestamped text log of network events and the most recent disconnect reason as
 * an observable flow. reason() sets the flow first and then logs through event(). asText() copies
 * the log under the same lock that event() writes under, so a reader never sees a half-trimmed
 * deque.
 */
package com.example.chessapp.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Recent network events for the diagnostics screen. */
object NetworkLog {
    private const val MAX_LINES = 200
    private val lines = ArrayDeque<String>()
    private val _lastReason = MutableStateFlow(DisconnectReason.NONE)
    val lastReason: StateFlow<DisconnectReason> = _lastReason.asStateFlow()

    fun reason(tag: String, reason: DisconnectReason, detail: String? = null) {
        _lastReason.value = reason
        event(tag, reason.name + (detail?.let { ": $it" } ?: ""))
    }

    fun event(tag: String, text: String) {
        val line = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " [$tag] $text"
        synchronized(lines) {
            lines.addLast(line)
            // Drops the oldest line when the 201st arrives, so at most 200 lines are ever held.
            if (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    fun asText(): String = synchronized(lines) { lines.joinToString("\n") }
}
