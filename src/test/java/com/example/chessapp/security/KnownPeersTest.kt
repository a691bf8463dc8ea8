/*
 * Checks the trust bookkeeping in KnownPeers, which compares a peer id with the key remembered for
 * it, and the round trip through DeviceKeys' sign and verify.
 */
package com.example.chessapp.security

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KnownPeersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun trustFollowsTheRememberedKey() {
        val peers = KnownPeers(context)
        assertEquals(PeerTrust.NEW, peers.check("u1", "keyA"))
        peers.remember("u1", "keyA")
        // A fresh KnownPeers instance sees the key, so remember persists beyond the object that
        // stored it.
        assertEquals(PeerTrust.MATCH, KnownPeers(context).check("u1", "keyA"))
        assertEquals(PeerTrust.MISMATCH, peers.check("u1", "keyB"))
        assertEquals(PeerTrust.NEW, peers.check("u2", "keyA"))
        // After forget, any key for that id counts as NEW again.
        peers.forget("u1")
        assertEquals(PeerTrust.NEW, peers.check("u1", "keyB"))
    }

    @Test
    fun signatureVerifiesOnlyForTheSignedData() {
        // verify takes the public key as Base64 text, the form publicKeyBase64 returns.
        val key = DeviceKeys.publicKeyBase64(context)
        val data = "nonce-42".toByteArray()
        val signature = DeviceKeys.sign(context, data)
        assertTrue(DeviceKeys.verify(key, data, signature))
        assertFalse(DeviceKeys.verify(key, "nonce-43".toByteArray(), signature))
        // Decodes the signature, raises its last byte by one and re-encodes it, so only the
        // signature differs from the valid case.
        val tampered = Base64.decode(signature, Base64.NO_WRAP).also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertFalse(DeviceKeys.verify(key, data, Base64.encodeToString(tampered, Base64.NO_WRAP)))
    }
}
