/*
 * Carries game text between two phones over Bluetooth LE. The host runs a GATT server with one
 * writable and one notifying characteristic and advertises its profile; the guest scans, connects
 * and writes, and the host replies through notifications. Messages are cut into numbered chunks
 * sized to the link; the last chunk of each round asks which chunks are missing, and the sender
 * then resends only those. Every start, connect or close bumps connectionGeneration, and callbacks
 * carrying an older number are ignored, so an ended attempt cannot disturb the next.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.example.chessapp.data.ProfileStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Игра по Bluetooth LE: хост — GATT-сервер с рекламой, гость — GATT-клиент.
 * DATA and ASK packets: type, id, index, count (2 bytes each), payload. ASK also asks for an
 * ANSWER: type, id, the missing indexes (none = the message is complete).
 */
class BleTransport(context: Context) : GameTransport {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("063320d3-0dd4-4d31-aa5d-8ef31bd1e71a")
        val CHAR_WRITE_UUID: UUID = UUID.fromString("1a408841-938f-4f9b-80b6-3354a7bc55c6")
        val CHAR_NOTIFY_UUID: UUID = UUID.fromString("eeec8d41-154b-413e-b71e-b4e959d4e907")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        internal const val DATA: Byte = 1
        internal const val ASK: Byte = 2
        internal const val ANSWER: Byte = 3
        /**
         * Header bytes of DATA and ASK: one type byte and three 16-bit fields.
         */
        private const val HEADER = 7
        private const val TAG = "BLE"
        // Manufacturer id 0xFFFF is for internal use; its data is elo (2 bytes) + name.
        private const val PROFILE_ID = 0xFFFF
        /**
         * How long a packet write or an answer to ASK may take before it counts as lost.
         */
        private const val TIMEOUT_MS = 5_000L
    }

    /**
     * One message being reassembled: chunk payloads by index, and how many distinct ones have
     * arrived.
     */
    private class Inbound(val id: Int, val parts: Array<ByteArray?>) { var received = 0 }

    private val context = context.applicationContext
    private val manager get() = context.getSystemService(BluetoothManager::class.java)
    val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState = _connectionState.asStateFlow()
    /**
     * Buffered so appendInbound can emit with tryEmit without suspending on a binder thread.
     */
    private val _incoming = MutableSharedFlow<String>(extraBufferCapacity = 256)
    override val incoming = _incoming.asSharedFlow()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Bumped by teardown and closeClient; callbacks and timers compare their saved value to ignore
     * an attempt that has ended.
     */
    @Volatile var connectionGeneration = 0
    @Volatile var mtuSettled = false
    /**
     * Bytes per packet, header included; 18 until an MTU change raises it, and reset restores it.
     */
    @Volatile var chunkSize = 18
    var lastError: String? = null
    @Volatile var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Completed with the outcome of the write in flight; writeLock keeps that to one at a time.
     */
    @Volatile var characteristicWritten: CompletableDeferred<Boolean>? = null
    /**
     * ANSWER packets queued from binder threads; unlimited, so trySend never waits, and one
     * coroutine writes them in order.
     */
    val controlOutbox = Channel<ByteArray>(Channel.UNLIMITED)

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var server: BluetoothGattServer? = null
    @Volatile private var peer: BluetoothDevice? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var linked = false
    private var advertiseCallback: AdvertiseCallback? = null
    private var scanCallback: ScanCallback? = null
    /**
     * Players seen by the scan, keyed by address, in the order first seen.
     */
    private val found = LinkedHashMap<String, NearbyPlayer>()
    private val writeLock = Mutex()
    private val sendLock = Mutex()
    private var nextId = 0
    /**
     * The id of the message being sent and the deferred its ANSWER completes, or unlink completes
     * with null.
     */
    @Volatile private var answerWaiter: Pair<Int, CompletableDeferred<Set<Int>?>>? = null
    private var inbound: Inbound? = null

    init {
        // Answers to the peer's messages; SendAnswer drains them too while we wait for ours.
        scope.launch { for (packet in controlOutbox) runCatching { RawWriter(this@BleTransport).write(packet) } }
    }

    override fun startHost() {
        // generation ties this server's callbacks to this attempt.
        val generation = reset()
        guard(DisconnectReason.CONNECT_FAILED, "startHost") {
            val adapter = adapter()
            val notify = BluetoothGattCharacteristic(CHAR_NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            // The writable CCCD lets the guest switch notifications on; that write is what marks
            // the link ready.
            notify.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            notifyCharacteristic = notify
            val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(CHAR_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE))
            service.addCharacteristic(notify)
            server = (manager?.openGattServer(context, HostCallback(generation)) ?: error("нет GATT-сервера"))
                .also { it.addService(service) }

            // The scan response holds 31 bytes: 4 of them go to the header and 2 to the elo.
            val profile = ProfileStore.get()
            // The scan response carries elo as two big-endian bytes, 1200 giving 0x04 0xB0, then
            // the name; the advertisement itself carries only the service UUID.
            var name = profile.name
            // Characters are dropped until the UTF-8 form fits in 25 bytes.
            while (name.toByteArray().size > 25) name = name.dropLast(1)
            val callback = object : AdvertiseCallback() {
                override fun onStartFailure(errorCode: Int) {
                    // A failure from an attempt that has already ended is not reported.
                    if (generation == connectionGeneration) fail(DisconnectReason.ADVERTISE_FAILED, "код $errorCode")
                }
            }
            (adapter.bluetoothLeAdvertiser ?: error("нет рекламы BLE")).startAdvertising(
                AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).build(),
                AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE_UUID)).build(),
                AdvertiseData.Builder().addManufacturerData(PROFILE_ID,
                    byteArrayOf((profile.elo shr 8).toByte(), profile.elo.toByte()) + name.toByteArray()).build(),
                callback,
            )
            advertiseCallback = callback
        }
    }

    override fun startDiscovery(onFound: (List<NearbyPlayer>) -> Unit) {
        // A running scan is stopped first and earlier finds are forgotten.
        stopDiscovery()
        found.clear()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val address = result.device.address
                // takeIf discards a profile too short to hold the elo.
                val profile = result.scanRecord?.getManufacturerSpecificData(PROFILE_ID)?.takeIf { it.size >= 2 }
                // A result without the scan response only adds a host not seen yet.
                if (profile == null && address in found) return
                // Without a profile the name falls back to the device name, then the address, and
                // elo to 0.
                val name = profile?.let { String(it, 2, it.size - 2) } ?: result.scanRecord?.deviceName ?: address
                found[address] = NearbyPlayer(address, name, profile?.u16(0) ?: 0, null)
                FoundReport(onFound, found).report()
            }

            override fun onScanFailed(errorCode: Int) = fail(DisconnectReason.SCAN_FAILED, "код $errorCode")
        }
        guard(DisconnectReason.SCAN_FAILED, "startDiscovery") {
            (adapter().bluetoothLeScanner ?: error("нет поиска BLE")).startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
            scanCallback = callback
        }
    }

    override fun stopDiscovery() {
        val callback = scanCallback ?: return
        scanCallback = null
        runCatching { manager?.adapter?.bluetoothLeScanner?.stopScan(callback) }
    }

    override fun connect(endpointId: String) {
        val generation = reset()
        guard(DisconnectReason.CONNECT_FAILED, "connect") {
            // endpointId is a device address from discovery; autoConnect is off, so this is a
            // direct connection, and a malformed address throws into guard.
            gatt = adapter().getRemoteDevice(endpointId)
                .connectGatt(context, false, ClientCallback(generation, this), BluetoothDevice.TRANSPORT_LE)
                ?: error("нет GATT-клиента")
        }
    }

    override suspend fun send(text: String): Boolean {
        // Nothing is sent before the link is ready or after it has dropped.
        if (_connectionState.value != ConnectionState.CONNECTED) return false
        return try {
            StringSender(this).send(text)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A message that cannot get through ends the link; a dropped link has already logged its reason.
            if (linked) {
                unlink(DisconnectReason.WRITE_FAILED)
                _connectionState.value = ConnectionState.DISCONNECTED
            }
            false
        }
    }

    override fun close() {
        teardown()
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    fun closeClient() {
        // A closed connection is no longer current: its late callbacks and watchdog change nothing.
        connectionGeneration++
        val old = gatt
        gatt = null
        writeCharacteristic = null
        runCatching { old?.close() }
        // unlink logs LINK_LOST only if the link was up.
        unlink(DisconnectReason.LINK_LOST)
    }

    fun markReady() {
        // Repeat calls change nothing, so metrics count each link once.
        if (linked) return
        linked = true
        NetworkMetrics.connected()
        // Advertising stops, so no further guest finds this host.
        stopAdvertising()
        _connectionState.value = ConnectionState.CONNECTED
    }

    internal fun fail(reason: DisconnectReason, detail: String) {
        lastError = reason.userText
        NetworkLog.reason(TAG, reason, detail)
        _connectionState.value = ConnectionState.FAILED
    }

    /** Sends one packet and returns once the peer's stack took it; throws otherwise. */
    @Suppress("DEPRECATION") // The value-passing overloads need API 33; writes here never overlap.
    suspend fun writeRaw(bytes: ByteArray) = writeLock.withLock {
        val done = CompletableDeferred<Boolean>()
        characteristicWritten = done
        // A host with a peer and its notify characteristic sends a notification; otherwise this
        // side is the guest and writes with response. Any exception, such as a null characteristic
        // or gatt, counts as not started.
        val started = runCatching {
            val host = server
            val device = peer
            val notify = notifyCharacteristic
            if (host != null && device != null && notify != null) {
                notify.value = bytes
                host.notifyCharacteristicChanged(device, notify, false)
            } else {
                val characteristic = writeCharacteristic!!
                characteristic.value = bytes
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                gatt!!.writeCharacteristic(characteristic)
            }
        }.getOrDefault(false)
        // done is completed by a send callback, such as onNotificationSent on the host, or with
        // false by unlink; nothing within 5 s counts as failure.
        val ok = started && withTimeoutOrNull(TIMEOUT_MS) { DoneWaiter(done).await() } == true
        characteristicWritten = null
        if (!ok) throw IOException("пакет BLE не отправлен")
    }

    suspend fun sendChunked(text: String) = sendLock.withLock {
        val data = text.toByteArray()
        // Example: at chunkSize 18 each chunk carries 11 bytes, so a 30-byte message goes as
        // chunks of 11, 11 and 8; an empty one still goes as one empty chunk.
        val size = chunkSize - HEADER
        val count = maxOf(1, (data.size + size - 1) / size)
        require(count <= 0xFFFF) { "сообщение слишком длинное" }
        val id = nextId
        nextId = (id + 1) and 0xFFFF
        val writer = RawWriter(this)
        var round = (0 until count).toList()
        var stalls = 0
        while (round.isNotEmpty()) {
            val waiter = CompletableDeferred<Set<Int>?>()
            // The waiter is set before any chunk goes out, so an early ANSWER is not lost.
            answerWaiter = id to waiter
            round.forEachIndexed { i, index ->
                val length = minOf(size, data.size - index * size)
                // Only the last chunk of a round is ASK, so one answer covers the whole round.
                writer.write(ByteBuffer.allocate(HEADER + length).put(if (i == round.lastIndex) ASK else DATA)
                    .putShort(id.toShort()).putShort(index.toShort()).putShort(count.toShort())
                    .put(data, index * size, length).array())
            }
            val missing = withTimeoutOrNull(TIMEOUT_MS) { SendAnswer(waiter, this@BleTransport).run() }
            // A null result from a waiter that is already completed is taken as a closed link,
            // since unlink completes it with null.
            if (missing == null && waiter.isCompleted) throw IOException("связь закрыта")
            // A timeout, or an answer listing every chunk just sent, is a stall; stalls are never
            // reset by progress, so the third in one message throws.
            if (missing == null || missing == round.toSet()) check(++stalls < 3) { "соперник не подтверждает приём" }
            // Without an answer the last chunk asks again.
            round = missing?.sorted() ?: listOf(round.last())
        }
        answerWaiter = null
        NetworkMetrics.messageSent(data.size)
    }

    /** Takes one packet from the peer; called on binder threads. */
    fun appendInbound(bytes: ByteArray) {
        // Shorter packets cannot hold a type and an id.
        if (bytes.size < 3) return
        val id = bytes.u16(1)
        if (bytes[0] == ANSWER) {
            // Indexes are read in pairs from byte 3, so an odd trailing byte is ignored; an answer
            // for another id is dropped, and an empty list completes with an empty set, ending the
            // send.
            answerWaiter?.takeIf { it.first == id }?.second?.complete((3 until bytes.size - 1 step 2).map { bytes.u16(it) }.toSet())
        } else if (bytes.size >= HEADER) synchronized(this) {
            val index = bytes.u16(3)
            val count = bytes.u16(5)
            // A different id or count starts a fresh message, dropping any half-built one.
            val rx = inbound?.takeIf { it.id == id && it.parts.size == count } ?: Inbound(id, arrayOfNulls(count)).also { inbound = it }
            // Repeats and out-of-range indexes are ignored, so resent chunks never count twice; a
            // finished message stays here, so its late repeats are not emitted again.
            if (index < count && rx.parts[index] == null) {
                rx.parts[index] = bytes.copyOfRange(HEADER, bytes.size)
                if (++rx.received == count) {
                    val whole = ByteArrayOutputStream().apply { rx.parts.forEach { write(it!!) } }
                    NetworkMetrics.messageReceived(whole.size())
                    _incoming.tryEmit(whole.toString("UTF-8"))
                }
            }
            if (bytes[0] != ASK) return
            // The answer must fit one packet: at chunkSize 18 that is at most (18 - 3) / 2 = 7
            // indexes, 17 bytes; the sender's next ASK brings the rest.
            val missing = rx.parts.indices.filter { rx.parts[it] == null }.take((chunkSize - 3) / 2)
            val answer = ByteBuffer.allocate(3 + 2 * missing.size).put(ANSWER).putShort(id.toShort())
            missing.forEach { answer.putShort(it.toShort()) }
            // Queued rather than written here, since writeRaw suspends and this runs on a binder
            // thread.
            controlOutbox.trySend(answer.array())
        }
    }

    /** Ends what ran before; the returned generation belongs to the new attempt. */
    private fun reset(): Int {
        teardown()
        // An earlier link's MTU must not carry over.
        chunkSize = 18
        lastError = null
        _connectionState.value = ConnectionState.CONNECTING
        return connectionGeneration
    }

    private fun teardown() {
        // Bumped first so callbacks from the server and client being closed already count as
        // stale.
        connectionGeneration++
        unlink(null)
        stopDiscovery()
        stopAdvertising()
        runCatching { server?.close() }
        server = null
        peer = null
        closeClient()
        synchronized(this) { inbound = null }
        // Answers queued for the old link are dropped so they never reach a new peer.
        while (controlOutbox.tryReceive().isSuccess) { }
    }

    private fun unlink(reason: DisconnectReason?) {
        // Waiting sends and writes are released at once with failure, even when the link never
        // came up.
        answerWaiter?.second?.complete(null)
        characteristicWritten?.complete(false)
        if (!linked) return
        linked = false
        NetworkMetrics.disconnected()
        if (reason != null) NetworkLog.reason(TAG, reason)
    }

    private fun adapter() = manager?.adapter?.takeIf { it.isEnabled } ?: error("Bluetooth выключен")

    private inline fun guard(reason: DisconnectReason, what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            // A missing permission gets its own message instead of the exception text.
            fail(reason, "$what: " + if (e is SecurityException) "нет разрешения" else e.message)
        }
    }

    private fun stopAdvertising() {
        val callback = advertiseCallback ?: return
        advertiseCallback = null
        runCatching { manager?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(callback) }
    }

    private inner class HostCallback(private val generation: Int) : BluetoothGattServerCallback() {
        /**
         * Only the opponent of the current attempt counts; other devices and stale callbacks are
         * ignored.
         */
        private fun isPeer(device: BluetoothDevice) = generation == connectionGeneration && device == peer

        private fun respond(device: BluetoothDevice, requestId: Int, needed: Boolean) {
            // Requests that ask for a response always get success, from any device.
            if (needed) runCatching { server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null) }
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (generation != connectionGeneration) return
            // The first guest is the opponent; others are not served.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (peer == null) peer = device
            } else if (device == peer) {
                // A guest that leaves before subscribing frees the place; the host keeps waiting.
                peer = null
                if (!linked) return
                unlink(DisconnectReason.LINK_LOST)
                _connectionState.value = ConnectionState.DISCONNECTED
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            respond(device, requestId, responseNeeded)
            if (isPeer(device) && characteristic.uuid == CHAR_WRITE_UUID && value != null) appendInbound(value)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            respond(device, requestId, responseNeeded)
            // Turning notifications on marks the link ready; other descriptor values are ignored.
            if (isPeer(device) && descriptor.uuid == CCCD_UUID &&
                value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            ) markReady()
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            if (isPeer(device)) characteristicWritten?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // ATT takes 3 bytes of each packet: an MTU of 185 gives 182-byte packets, and anything
            // under 21 still gives 18.
            if (isPeer(device)) chunkSize = (mtu - 3).coerceAtLeast(18)
        }
    }
}

/** Goes on with service discovery when this connection's MTU answer did not come in time. */
suspend fun handleConnected(generation: Int, transport: BleTransport, gatt: BluetoothGatt) {
    // Waits 1.5 s; unless the attempt ended or mtuSettled was already set, it then starts service
    // discovery itself.
    delay(1_500)
    if (generation != transport.connectionGeneration || transport.mtuSettled) return
    transport.mtuSettled = true
    if (!runCatching { gatt.discoverServices() }.getOrDefault(false)) {
        transport.fail(DisconnectReason.CONNECT_FAILED, "discoverServices не запустился")
        // After a failed start the client is closed, leaving the FAILED state that fail set.
        transport.closeClient()
    }
}

/**
 * Reads an unsigned big-endian 16-bit value: bytes 0x04 0xB0 give 1200.
 */
private fun ByteArray.u16(at: Int) = ((this[at].toInt() and 0xFF) shl 8) or (this[at + 1].toInt() and 0xFF)
