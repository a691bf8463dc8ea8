/*
 * Drives the client side of a BLE link in a fixed order: on connect it requests a 512-byte MTU,
 * then discovers services, finds the write and notify characteristics, subscribes through the
 * CCCD, and finally marks the transport ready. Every piece of state lives in the transport. Most
 * callbacks compare their generation with the transport's current one and do nothing if a newer
 * connection has replaced theirs. Incoming notification bytes go to the transport's inbound
 * buffer.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import com.example.chessapp.network.BleTransport.Companion.CCCD_UUID
import com.example.chessapp.network.BleTransport.Companion.CHAR_NOTIFY_UUID
import com.example.chessapp.network.BleTransport.Companion.CHAR_WRITE_UUID
import com.example.chessapp.network.BleTransport.Companion.SERVICE_UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Коллбэк GATT-подключения. Все изменения состояния маршрутизируются через [transport]. */
class ClientCallback(
    private val generation: Int,
    private val transport: BleTransport,
) : BluetoothGattCallback() {

    /**
     * A callback stays current only while the transport's generation still equals the one captured
     * at construction. Any newer connection attempt makes it stale.
     */
    private fun isCurrent(): Boolean = generation == transport.connectionGeneration

    override fun onConnectionStateChange(
        gatt: BluetoothGatt, status: Int, newState: Int
    ) {
        // The GATT of a stale connection is closed rather than left open, and its state change is
        // not reported.
        if (!isCurrent()) { try { gatt.close() } catch (_: Exception) { }; return }
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // This flag is reset so that only the first onMtuChanged of this connection goes
                // on to service discovery.
                transport.mtuSettled = false
                gatt.requestMtu(512)
                // The connected handler runs on the transport's scope, alongside the MTU exchange
                // that was just requested.
                transport.scope.launch { handleConnected(generation, transport, gatt = gatt) }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                transport._connectionState.value = ConnectionState.DISCONNECTED
                transport.closeClient()
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // Further MTU callbacks for the same connection are dropped, so discoverServices runs once
        // per connection.
        if (!isCurrent() || transport.mtuSettled) return
        transport.mtuSettled = true
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Each ATT packet spends 3 bytes on its header, so the payload is mtu minus 3, with a
            // floor of 18. For example, mtu 512 gives 509 and mtu 20 gives 18. If the request
            // failed, chunkSize keeps its previous value.
            transport.chunkSize = (mtu - 3).coerceAtLeast(18)
        }
        gatt.discoverServices()
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (!isCurrent()) return
        val service = gatt.getService(SERVICE_UUID)
        if (service == null) {
            transport.lastError = "Соперник не отвечает как игрок этого приложения"
            NetworkLog.reason("BLE", DisconnectReason.SERVICE_NOT_FOUND)
            transport._connectionState.value = ConnectionState.FAILED
            return
        }
        transport.writeCharacteristic = service.getCharacteristic(CHAR_WRITE_UUID)
        if (transport.writeCharacteristic == null) {
            transport.lastError = "Соперник не поддерживает обмен ходами"
            NetworkLog.reason("BLE", DisconnectReason.SERVICE_NOT_FOUND, "нет характеристики записи")
            transport._connectionState.value = ConnectionState.FAILED
            // Unlike the missing-service case, this path also closes the client.
            transport.closeClient()
            return
        }
        val notify = service.getCharacteristic(CHAR_NOTIFY_UUID)
        if (notify != null) {
            gatt.setCharacteristicNotification(notify, true)
            val cccd = notify.getDescriptor(CCCD_UUID)
            if (cccd != null) {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(cccd)
            }
        }
        // markReady — только после подтверждённой подписки на notify (или её отсутствия).
        if (notify == null || notify.getDescriptor(CCCD_UUID) == null) {
            // With no notify characteristic or no CCCD, there is no subscription to confirm, so
            // the link is marked ready at once.
            transport.markReady()
        } else {
            // The watchdog captures the generation, so it has no effect after a reconnect.
            // Otherwise, if the state is still not CONNECTED after 8 seconds, the connection is
            // failed and closed.
            val watchdogGen = transport.connectionGeneration
            transport.scope.launch {
                delay(8000)
                if (watchdogGen == transport.connectionGeneration &&
                    transport._connectionState.value != ConnectionState.CONNECTED
                ) {
                    transport.lastError = "Соперник не подтвердил готовность"
                    NetworkLog.reason("BLE", DisconnectReason.SUBSCRIBE_FAILED)
                    transport._connectionState.value = ConnectionState.FAILED
                    transport.closeClient()
                }
            }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
    ) {
        // Completes the transport's pending write deferred, if one exists, with true only for
        // GATT_SUCCESS. When the deferred is null, the result is dropped.
        if (isCurrent()) transport.characteristicWritten?.complete(status == BluetoothGatt.GATT_SUCCESS)
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int
    ) {
        // Only the CCCD write confirms the subscription, so writes to other descriptors are
        // ignored.
        if (!isCurrent() || descriptor.uuid != CCCD_UUID) return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            transport.markReady()
        } else {
            transport.lastError = "Не удалось включить приём данных по Bluetooth (код $status)"
            NetworkLog.reason("BLE", DisconnectReason.SUBSCRIBE_FAILED, "код $status")
            transport._connectionState.value = ConnectionState.FAILED
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray
    ) {
        if (characteristic.uuid == CHAR_NOTIFY_UUID) transport.appendInbound(value)
    }

    @Deprecated("Используется только до Android 13; выше вызывается перегрузка с value")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic
    ) {
        // Для Android 12 и старше; на 13+ активен коллбэк с параметром value.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU &&
            characteristic.uuid == CHAR_NOTIFY_UUID
        ) {
            // Here the bytes come from characteristic.value. A null value appends nothing.
            characteristic.value?.let { transport.appendInbound(it) }
        }
    }
}
