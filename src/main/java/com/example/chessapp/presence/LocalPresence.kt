/*
 * Tracks nearby players on the LAN. start() registers the instance as an owner, announces this
 * player if the stored setting allows, then refresh() restarts discovery, whose callbacks add and
 * remove peers in one map shared by all instances through the companion. stop() removes the owner,
 * and only the last owner to leave withdraws the announcement and stops discovery, so the service
 * and the UI can overlap. The announce switch reaches the transport through announce(), which uses
 * whichever owner is registered.
 */
package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.network.Transports
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Who is around on the local network: announces this player (when allowed) and collects the
 * others' announcements over the LAN transport. [scope] is the owner's; the NSD callbacks need
 * no coroutines of their own.
 */
class LocalPresence(context: Context, scope: CoroutineScope) {
    private val context = context.applicationContext
    /**
     * A getter, so each use asks Transports, which returns the same app-wide instance.
     */
    private val lan get() = Transports.lan(context)
    val peers: StateFlow<Map<String, PresencePeer>> = _peers

    fun start() {
        // Registers before touching the transport, so a concurrent stop() by another owner still
        // sees an owner and leaves the transport running.
        synchronized(owners) { owners += this }
        if (PresenceSettings(context).announceEnabled) lan.announcePresence()
        refresh()
    }

    /** Ends this owner's use; the last owner to stop withdraws the announcement and the discovery. */
    fun stop() {
        synchronized(owners) {
            owners -= this
            if (owners.isNotEmpty()) return
            lan.withdrawPresence()
            lan.stopPresenceDiscovery()
        }
    }

    /** Discovers anew; the transport leaves out this player's own announcement. */
    fun refresh() {
        // Clears the shared map first, so peers from an earlier discovery disappear until they are
        // reported again.
        _peers.value = emptyMap()
        lan.discoverPresence(
            onPeer = { peer -> _peers.update { it + (peer.playerId to peer) } },
            onLost = { id -> _peers.update { it - id } },
        )
    }

    /**
     * Reads the current snapshot: an id counts as online only after discovery has reported it and
     * before it has been lost.
     */
    fun isOnline(userId: String): Boolean = userId in _peers.value

    companion object {
        // One LAN transport discovers for the app, so the service's presence and the screens'
        // share what it finds.
        private val _peers = MutableStateFlow<Map<String, PresencePeer>>(emptyMap())
        // The app's composition and the service each run presence while they are here.
        private val owners = mutableSetOf<LocalPresence>()

        /** Applies the announce switch at once while presence runs; otherwise it is only stored. */
        fun announce(enabled: Boolean) {
            synchronized(owners) {
                // Any owner will do, because every owner's lan is the same app-wide transport.
                val lan = owners.firstOrNull()?.lan ?: return
                if (enabled) lan.announcePresence() else lan.withdrawPresence()
            }
        }
    }
}
