package com.example.chessapp.ui.screens

/** The filter chips of the friends screen. */
enum class FriendFilter { ALL, ONLINE, FAVORITES }
