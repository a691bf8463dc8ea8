/*
 * Creates this device's EC key pair on first use, stores both halves Base64-encoded in
 * SharedPreferences, and signs and verifies data with SHA256withECDSA. A public key always leaves
 * as Base64 of its X.509 encoding. fingerprintOf hashes those decoded bytes, so a peer's
 * fingerprint can be computed from the key it sends. keyPair() is the only place keys are loaded
 * or generated.
 */
package com.example.chessapp.security

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/** This device's EC P-256 key pair, made once and kept in app storage. */
object DeviceKeys {
    private const val ALGORITHM = "SHA256withECDSA"

    /** Hex SHA-256 of the public key; null if the key cannot be read or made. */
    fun publicKeyFingerprint(context: Context): String? =
        runCatching { fingerprintOf(publicKeyBase64(context)) }.getOrNull()

    fun publicKeyBase64(context: Context): String = encode(keyPair(context).public.encoded)

    /**
     * Returns the Base64 signature. Unlike publicKeyFingerprint, a failure to load or make the key
     * here propagates as an exception.
     */
    fun sign(context: Context, data: ByteArray): String =
        Signature.getInstance(ALGORITHM).run {
            initSign(keyPair(context).private)
            update(data)
            encode(sign())
        }

    /** False also for a malformed key or signature. */
    fun verify(publicKeyBase64: String, data: ByteArray, signatureBase64: String): Boolean = runCatching {
        Signature.getInstance(ALGORITHM).run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(publicKeyBase64))))
            update(data)
            verify(decode(signatureBase64))
        }
    }.getOrDefault(false)

    /**
     * The 32 digest bytes become 64 lowercase hex characters through "%02x". Text that is not
     * valid Base64 makes decode throw.
     */
    fun fingerprintOf(publicKeyBase64: String): String =
        MessageDigest.getInstance("SHA-256").digest(decode(publicKeyBase64)).joinToString("") { "%02x".format(it) }

    /**
     * Synchronized, so two first calls cannot each generate and store a different pair.
     */
    @Synchronized
    private fun keyPair(context: Context): KeyPair {
        val prefs = context.getSharedPreferences("device_keys", Context.MODE_PRIVATE)
        val pub = prefs.getString("public", null)
        val priv = prefs.getString("private", null)
        // Both halves must be stored; if either one is missing, a fresh pair is generated and
        // overwrites both.
        if (pub != null && priv != null) {
            val factory = KeyFactory.getInstance("EC")
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(decode(pub))),
                factory.generatePrivate(PKCS8EncodedKeySpec(decode(priv)))
            )
        }
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // apply() writes in the background, and the new pair is returned directly without being
        // read back.
        prefs.edit().putString("public", encode(pair.public.encoded)).putString("private", encode(pair.private.encoded)).apply()
        return pair
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun decode(text: String) = Base64.decode(text, Base64.NO_WRAP)
}
