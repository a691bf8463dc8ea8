package com.example.chessapp.presence

/** Another player announcing presence on the local network. */
data class PresencePeer(val playerId: String, val name: String, val elo: Int)
