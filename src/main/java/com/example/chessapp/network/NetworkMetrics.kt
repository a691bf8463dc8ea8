/*
 * Counts connections, disconnections, and messages and bytes in each direction, keyed by fixed
 * counter names in a linked map so asText() lists them in declaration order. Every public call
 * goes through add(), which changes the counters under the map's lock and then bumps updated so
 * observers know to read asText() again.
 */
package com.example.chessapp.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Counters of network activity since the app started. */
object NetworkMetrics {
    private val counters = linkedMapOf(
        "подключений" to 0L, "отключений" to 0L,
        "сообщений отправлено" to 0L, "байт отправлено" to 0L,
        "сообщений получено" to 0L, "байт получено" to 0L,
    )
    private val _updated = MutableStateFlow(0L)
    /** Bumped on every change. */
    val updated: StateFlow<Long> = _updated.asStateFlow()

    fun connected() = add("подключений" to 1)
    fun disconnected() = add("отключений" to 1)
    fun messageSent(bytes: Int) = add("сообщений отправлено" to 1, "байт отправлено" to bytes)
    fun messageReceived(bytes: Int) = add("сообщений получено" to 1, "байт получено" to bytes)

    fun asText(): String = synchronized(counters) { counters.entries.joinToString("\n") { "${it.key}: ${it.value}" } }

    private fun add(vararg amounts: Pair<String, Int>) {
        // getValue throws for a name that is not one of the six keys, so each caller must spell
        // its key exactly as declared above; one message adds 1 to its count and its size to the
        // byte total.
        synchronized(counters) { amounts.forEach { (name, n) -> counters[name] = counters.getValue(name) + n } }
        _updated.update { it + 1 }
    }
}
