/*
 * The four states a game link's connectionState moves through.
 */
package com.example.chessapp.network

enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, FAILED }
