/*
 * Declares the contract a game link between two players fulfils: hosting or discovering a peer,
 * sending and receiving single-line string messages, and reporting the link's state.
 */
package com.example.chessapp.network

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** One game link between two players; messages are whole strings without '\n'. */
interface GameTransport {
    /**
     * Watchers read the current ConnectionState here; close always leaves it DISCONNECTED.
     */
    val connectionState: StateFlow<ConnectionState>
    /** Whole messages from the peer, in order. */
    val incoming: SharedFlow<String>
    /** Waits for one peer. */
    fun startHost()
    /** Reports the hosts found on this transport, each time the list changes. */
    fun startDiscovery(onFound: (List<NearbyPlayer>) -> Unit)
    /**
     * Stops reporting hosts.
     */
    fun stopDiscovery()
    /** Joins a host reported by discovery. */
    fun connect(endpointId: String)
    /** False if the message was not sent. */
    suspend fun send(text: String): Boolean
    /** Ends the link and stops hosting and discovery; the state becomes DISCONNECTED. */
    fun close()
}
