package com.example.chessapp.network

/** A host found by discovery; [endpointId] is what [GameTransport.connect] takes. */
data class NearbyPlayer(val endpointId: String, val name: String, val elo: Int, val playerId: String?)
