/*
 * Suspends while passing byte arrays unchanged to the transport's writeRaw.
 */
package com.example.chessapp.network

class RawWriter(private val transport: BleTransport) {
    suspend fun write(data: ByteArray) { transport.writeRaw(data) }
}
