/*
 * Lists the runtime permissions nearby play needs on the running Android version and checks
 * whether all of them are held.
 */
package com.example.chessapp.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object AppPermissions {
    /**
     * Runtime permissions for BLE and local network discovery at this SDK level. Location at every
     * level: the manifest cannot mark BLUETOOTH_SCAN neverForLocation (an API 31 attribute that
     * this build's aapt does not know), and scan results then need it.
     */
    val nearby: List<String> = listOf(Manifest.permission.ACCESS_FINE_LOCATION) + when {
        // NEARBY_WIFI_DEVICES exists only from API 33, so on 31 and 32 only the three Bluetooth
        // permissions are added; below 31, location alone is asked.
        Build.VERSION.SDK_INT >= 33 -> listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES
        )
        Build.VERSION.SDK_INT >= 31 -> listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
        )
        else -> emptyList()
    }

    /**
     * An empty list counts as granted.
     */
    fun allGranted(context: Context, permissions: List<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
