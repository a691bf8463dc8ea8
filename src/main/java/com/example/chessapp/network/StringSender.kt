/*
 * Hands a string to the transport's sendChunked and suspends until it finishes.
 */
package com.example.chessapp.network

class StringSender(private val transport: BleTransport) {
    suspend fun send(text: String) { transport.sendChunked(text) }
}
