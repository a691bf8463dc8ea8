/*
 * Passes a snapshot list of the map's players to the onFound callback.
 */
package com.example.chessapp.network

/** Доставка найденных устройств подписчику. */
class FoundReport(
    private val onFound: (List<NearbyPlayer>) -> Unit,
    private val found: Map<String, NearbyPlayer>,
) {
    fun report() { onFound(found.values.toList()) }
}
