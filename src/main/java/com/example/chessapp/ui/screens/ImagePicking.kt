/*
 * Turns a picked image Uri into an encoded string with encodeImageForChat and saves it as the
 * avatar or the background in ProfileStore, then reports back to the caller.
 */
package com.example.chessapp.ui.screens

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.ui.components.encodeImageForChat

/** Stores the picked image as the avatar. Runs off the main thread; onDone runs on it. */
fun setAvatarFromUri(context: Context, uri: Uri, onDone: () -> Unit) =
    storePicked(context, uri, ProfileStore::setAvatar, onDone)

/** Stores the picked image as the profile background, like [setAvatarFromUri]. */
fun setBackgroundFromUri(context: Context, uri: Uri, onDone: () -> Unit) =
    storePicked(context, uri, ProfileStore::setBackground, onDone)

// An unreadable image changes nothing; onDone still runs.
private fun storePicked(context: Context, uri: Uri, store: (String?) -> Unit, onDone: () -> Unit) {
    encodeImageForChat(context, uri)?.let(store)
    // A Handler on the main Looper posts onDone, so the caller's callback runs on the main thread
    // whichever thread did the encoding.
    Handler(Looper.getMainLooper()).post(onDone)
}
