/*
 * Lazily creates one Bluetooth and one LAN transport and returns the same instance afterwards.
 * @Synchronized keeps two threads from each creating one, and the application context keeps an
 * activity from being held.
 */
package com.example.chessapp.network

import android.content.Context

/** One transport of each kind per app. */
object Transports {
    private var bleTransport: BleTransport? = null
    private var lanTransport: LanTransport? = null

    @Synchronized
    fun ble(context: Context): BleTransport =
        bleTransport ?: BleTransport(context.applicationContext).also { bleTransport = it }

    @Synchronized
    fun lan(context: Context): LanTransport =
        lanTransport ?: LanTransport(context.applicationContext).also { lanTransport = it }
}
