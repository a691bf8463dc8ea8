/*
 * The two kinds of transport that Transports hands out.
 */
package com.example.chessapp.network

enum class TransportType { BLUETOOTH, LAN }
