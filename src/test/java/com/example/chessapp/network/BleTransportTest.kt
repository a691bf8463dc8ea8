/*
 * Exercises BleTransport against Robolectric's shadow GATT: connection setup, hosting with
 * Bluetooth off, a failed subscription, callbacks from a replaced connection, link loss, and
 * chunked transfer with a resend. The helper connected builds a client transport, registers the
 * game service on its shadow GATT and lets the shadow report the connection, which drives the
 * transport through its setup to CONNECTED. For two-way traffic, wire intercepts each
 * characteristic write on one GATT and feeds the bytes straight into the other transport's
 * appendInbound. That lets two client transports exchange data with no host in between.
 * gameService is also used by the menu test.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.network.BleTransport.Companion.ANSWER
import com.example.chessapp.network.BleTransport.Companion.CCCD_UUID
import com.example.chessapp.network.BleTransport.Companion.CHAR_NOTIFY_UUID
import com.example.chessapp.network.BleTransport.Companion.CHAR_WRITE_UUID
import com.example.chessapp.network.BleTransport.Companion.SERVICE_UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The game service as a host offers it, for a shadow GATT to discover. */
internal fun gameService() = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
    // The transport writes to CHAR_WRITE_UUID and subscribes to CHAR_NOTIFY_UUID through its CCCD
    // descriptor, which must be writable for that subscription to succeed.
    addCharacteristic(BluetoothGattCharacteristic(CHAR_WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
    addCharacteristic(BluetoothGattCharacteristic(CHAR_NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    })
}

@RunWith(RobolectricTestRunner::class)
class BleTransportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Enabled at construction, so every test starts with Bluetooth on;
     * hostWaitsAndFailsWithBluetoothOff turns it off partway through.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }

    /**
     * last() picks the GATT created by the most recent connect call to that device.
     */
    private fun gattOf(address: String) = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()

    /** A transport joined to a shadow host at [address] that offers the game service. */
    private fun connected(address: String): Pair<BleTransport, BluetoothGatt> {
        val transport = BleTransport(context)
        transport.connect(address)
        val gatt = gattOf(address)
        shadowOf(gatt).addDiscoverableService(gameService())
        // Until the shadow reports the connection, the transport must still be CONNECTING.
        assertEquals(ConnectionState.CONNECTING, transport.connectionState.value)
        // The shadow answers requestMtu, discoverServices and the CCCD write at once.
        shadowOf(gatt).notifyConnection(address)
        return transport to gatt
    }

    /** Writes on [gatt] are logged and reach [to], except those that [drop] takes. */
    private fun wire(gatt: BluetoothGatt, to: BleTransport, log: MutableList<ByteArray>, drop: (ByteArray) -> Boolean = { false }) {
        // Kept so that the sender's own write-complete handling still runs after each write is
        // intercepted.
        val real = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // Copied so the logged bytes stay as they are if the characteristic's value is set
                // again.
                @Suppress("DEPRECATION") val bytes = c.value.copyOf()
                // Locked because the test thread reads the same list.
                synchronized(log) { log += bytes }
                // Bytes go straight into the peer transport's inbound path, as if a host had
                // relayed them.
                if (!drop(bytes)) to.appendInbound(bytes)
                real.onCharacteristicWrite(g, c, status)
            }
        })
    }

    @Test fun connectionSetupEndsConnected() {
        val (transport, _) = connected("00:11:22:33:44:01")
        assertEquals(ConnectionState.CONNECTED, transport.connectionState.value)
        assertEquals(509, transport.chunkSize)
    }

    @Test fun hostWaitsAndFailsWithBluetoothOff() {
        val host = BleTransport(context)
        host.startHost()
        assertEquals(ConnectionState.CONNECTING, host.connectionState.value)
        shadowOf(adapter).setEnabled(false)
        // A second startHost with the adapter off must fail instead of waiting on.
        host.startHost()
        assertEquals(ConnectionState.FAILED, host.connectionState.value)
        assertEquals(DisconnectReason.CONNECT_FAILED, NetworkLog.lastReason.value)
    }

    @Test fun failedSubscriptionFails() {
        val transport = BleTransport(context)
        transport.connect("00:11:22:33:44:02")
        val gatt = gattOf("00:11:22:33:44:02")
        // Calls the transport's callback directly with a failed CCCD write; no connection event is
        // needed for the failure to take effect.
        shadowOf(gatt).gattCallback.onDescriptorWrite(gatt, BluetoothGattDescriptor(CCCD_UUID, 0), BluetoothGatt.GATT_FAILURE)
        assertEquals(ConnectionState.FAILED, transport.connectionState.value)
        assertEquals(DisconnectReason.SUBSCRIBE_FAILED, NetworkLog.lastReason.value)
    }

    @Test fun oldGenerationChangesNothing() {
        val transport = BleTransport(context)
        transport.connect("00:11:22:33:44:03")
        val old = gattOf("00:11:22:33:44:03")
        // The second connect replaces the first. Callbacks still arriving from the old GATT must
        // be ignored, so neither a subscription success nor a disconnect from it moves the state
        // off CONNECTING.
        transport.connect("00:11:22:33:44:04")
        val stale = shadowOf(old).gattCallback
        stale.onDescriptorWrite(old, BluetoothGattDescriptor(CCCD_UUID, 0), BluetoothGatt.GATT_SUCCESS)
        stale.onConnectionStateChange(old, 0, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(ConnectionState.CONNECTING, transport.connectionState.value)
    }

    @Test fun droppedLinkStaysLostAfterTheWatchdog() = runBlocking {
        val (transport, gatt) = connected("00:11:22:33:44:07")
        // A drop after setup is reported through the transport's own callback.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED)
        // Waits out the 8 s watchdog and the MTU fallback; the first child is the outbox loop.
        transport.scope.coroutineContext.job.children.drop(1).forEach { it.join() }
        // The state stays DISCONNECTED with LINK_LOST, so nothing in those coroutines reconnects
        // or overwrites the reason.
        assertEquals(ConnectionState.DISCONNECTED, transport.connectionState.value)
        assertEquals(DisconnectReason.LINK_LOST, NetworkLog.lastReason.value)
    }

    @Test fun chunkedMessageArrivesWholeAndLostChunkIsResent() = runBlocking {
        val (a, gattA) = connected("00:11:22:33:44:05")
        val (b, gattB) = connected("00:11:22:33:44:06")
        // A small chunk size splits the text into many frames, so one in the middle can be lost.
        a.chunkSize = 18
        val sent = mutableListOf<ByteArray>()
        val answers = mutableListOf<ByteArray>()
        var dropped = false
        // Drops only the first frame whose field at bytes 3–4 is 2. On that frame dropped is
        // false, and also returns false while setting it, so the condition holds. Any later such
        // frame sees true and goes through.
        wire(gattA, b, sent) { it.u16(3) == 2 && !dropped.also { dropped = true } }
        // The receiver's own writes, its answers, flow back to the sender.
        wire(gattB, a, answers)
        // Mixes Latin, Cyrillic and an em dash, so multi-byte UTF-8 characters can fall across
        // chunk borders.
        val text = "Ход e2e4 — привет! ".repeat(10)
        // Started undispatched, so the collector is already waiting on incoming before anything is
        // sent.
        val got = async(start = CoroutineStart.UNDISPATCHED) { b.incoming.first() }
        assertTrue(a.send(text))
        assertEquals(text, withTimeout(5_000) { got.await() })
        // Exactly two frames carry 2: the dropped one and its resend.
        assertEquals(2, sent.count { it.u16(3) == 2 })
        // The receiver answered that frame with a 5-byte ANSWER frame naming 2.
        assertTrue(answers.any { it[0] == ANSWER && it.size == 5 && it.u16(3) == 2 })
    }

    /**
     * Reads an unsigned big-endian 16-bit value; bytes 0x01 and 0x02 at [at] and [at + 1] give
     * 258.
     */
    private fun ByteArray.u16(at: Int) = ((this[at].toInt() and 0xFF) shl 8) or (this[at + 1].toInt() and 0xFF)
}
