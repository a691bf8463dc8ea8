/*
 * Drives the app's menu under Robolectric to reach the Bluetooth connection screen, then checks
 * hosting, joining and a failed search. Every test starts with openBluetoothScreen. It must set
 * the shadow adapter's enabled flag and grant the nearby permissions before the menu clicks,
 * because the screen acts on them as soon as it opens. Results are read from three places:
 * on-screen text, the connection state of Transports.ble for the activity, and the shadow
 * adapter's advertiser, scanner and GATT records.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.chessapp.MainActivity
import com.example.chessapp.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Host and join over Bluetooth from the menu, as far as Robolectric's shadows go. */
@RunWith(RobolectricTestRunner::class)
class BleGameFromMenuTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Finds a node by the resolved text of a string resource, so the test follows the label rather
     * than a hard-coded string.
     */
    private fun click(id: Int) = rule.onNodeWithText(rule.activity.getString(id)).performClick()
    /**
     * Re-read from the activity's BluetoothManager on every use; the non-null assertion fails the
     * test if that service is absent.
     */
    private val adapter get() = rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter

    private fun openBluetoothScreen(enabled: Boolean = true) {
        // Passing false here is what makes failedSearchSaysWhy see a scan failure.
        shadowOf(adapter).setEnabled(enabled)
        shadowOf(rule.activity.application).grantPermissions(*AppPermissions.nearby.toTypedArray())
        click(R.string.vsplayer_title)
        click(R.string.vsplayer_nearby)
        click(R.string.connection_bluetooth)
    }

    @Test
    fun hostAdvertisesAndWaitsOnTheGameScreen() {
        openBluetoothScreen()
        // Hosting must request advertising exactly once, which the shadow advertiser's request
        // count proves.
        click(R.string.create_game_wait)
        rule.onNodeWithText(rule.activity.getString(R.string.connecting_to_opponent)).assertExists()
        assertEquals(ConnectionState.CONNECTING, Transports.ble(rule.activity).connectionState.value)
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
    }

    @Test
    fun joinerConnectsToTheHostFound() {
        openBluetoothScreen()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Runs once the main thread is idle, so the scan callbacks the screen registered already
        // exist. Every registered callback gets the same result, with signal -50 and no scan
        // record.
        rule.runOnIdle {
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
                it.onScanResult(ScanSettingsCallbackType, ScanResult(device, null, -50, 0))
            }
        }
        click(R.string.players_play)
        val connecting = rule.onNodeWithText(rule.activity.getString(R.string.connecting_to_opponent))
        connecting.assertExists()
        // The shadow host offers the game service and answers at once: the link comes up.
        val gatt = shadowOf(device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(gameService())
        shadowOf(gatt).notifyConnection(device.address)
        // Allows up to 5 s, because the state change arrives asynchronously after the shadow's
        // connection notice.
        rule.waitUntil(5_000) { Transports.ble(rule.activity).connectionState.value == ConnectionState.CONNECTED }
        connecting.assertDoesNotExist()
    }

    @Test
    fun failedSearchSaysWhy() {
        // With the adapter off the search fails at once, so the reason's text appears and the
        // searching label never does.
        openBluetoothScreen(enabled = false)
        rule.onNodeWithText(DisconnectReason.SCAN_FAILED.userText).assertExists()
        rule.onNodeWithText(rule.activity.getString(R.string.connection_searching)).assertDoesNotExist()
    }

    private companion object {
        const val ScanSettingsCallbackType = 1 // ScanSettings.CALLBACK_TYPE_ALL_MATCHES
    }
}
