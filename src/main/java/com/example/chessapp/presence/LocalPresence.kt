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
    private val lan get() = Transports.lan(context)
    private val _peers = MutableStateFlow<Map<String, PresencePeer>>(emptyMap())
    val peers: StateFlow<Map<String, PresencePeer>> = _peers

    fun start() {
        if (PresenceSettings(context).announceEnabled) lan.announcePresence()
        discover()
    }

    fun stop() {
        lan.withdrawPresence()
        lan.stopPresenceDiscovery()
    }

    fun refresh() {
        lan.stopPresenceDiscovery()
        _peers.value = emptyMap()
        discover()
    }

    fun isOnline(userId: String): Boolean = userId in _peers.value

    // The transport leaves out this player's own announcement.
    private fun discover() = lan.discoverPresence(
        onPeer = { peer -> _peers.update { it + (peer.playerId to peer) } },
        onLost = { id -> _peers.update { it - id } },
    )
}
