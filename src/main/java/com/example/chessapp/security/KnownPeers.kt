/*
 * Stores one Base64 public key per user id in its own preferences file and compares a presented
 * key against the stored one.
 */
package com.example.chessapp.security

import android.content.Context

/** Public keys of the players met before, by user id (trust on first use). */
class KnownPeers(context: Context) {
    private val prefs = context.getSharedPreferences("known_peers", Context.MODE_PRIVATE)

    /**
     * check never stores anything: NEW stays NEW until remember() pins the key, and a different
     * key gives MISMATCH until forget() clears the entry.
     */
    fun check(userId: String, publicKeyBase64: String): PeerTrust = when (keyOf(userId)) {
        null -> PeerTrust.NEW
        publicKeyBase64 -> PeerTrust.MATCH
        else -> PeerTrust.MISMATCH
    }

    fun remember(userId: String, publicKeyBase64: String) = prefs.edit().putString(userId, publicKeyBase64).apply()

    fun forget(userId: String) = prefs.edit().remove(userId).apply()

    fun keyOf(userId: String): String? = prefs.getString(userId, null)
}
