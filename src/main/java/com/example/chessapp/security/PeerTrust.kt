/*
 * Result of KnownPeers.check: no stored key, the same key, or a different key.
 */
package com.example.chessapp.security

enum class PeerTrust { NEW, MATCH, MISMATCH }
