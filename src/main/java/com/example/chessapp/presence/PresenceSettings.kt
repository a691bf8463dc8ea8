/*
 * Reads and writes the presence switches. Announcing defaults to on and background running
 * defaults to off.
 */
package com.example.chessapp.presence

import android.content.Context
import androidx.core.content.edit

/** Stored presence switches (SharedPreferences "presence"). */
class PresenceSettings(context: Context) {
    private val prefs = context.getSharedPreferences("presence", Context.MODE_PRIVATE)

    var announceEnabled: Boolean
        get() = prefs.getBoolean("announce", true)
        set(value) {
            prefs.edit { putBoolean("announce", value) }
            // Pushes the new value to running presence at once; if presence is not running, the
            // next start() reads the stored value.
            LocalPresence.announce(value)
        }

    var backgroundEnabled: Boolean
        get() = prefs.getBoolean("background", false)
        set(value) = prefs.edit { putBoolean("background", value) }
}
