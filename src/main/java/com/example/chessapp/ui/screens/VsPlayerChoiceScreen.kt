/*
 * Chooses how to play a person, either nearby over a network link or taking turns on one device,
 * each through its callback, using the same MenuButton as the main menu.
 */
package com.example.chessapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.ui.components.GlassScaffold

/** Выбор игры с человеком: по сети рядом или вдвоём на одном устройстве. */
@Composable
fun VsPlayerChoiceScreen(onOnline: () -> Unit, onPassAndPlay: () -> Unit, onBack: () -> Unit) {
    GlassScaffold(title = stringResource(R.string.vsplayer_title), onBack = onBack) {
        MenuButton(R.drawable.ic_communication, stringResource(R.string.vsplayer_nearby), onOnline)
        MenuButton(R.drawable.ic_quick_game, stringResource(R.string.vsplayer_same_device), onPassAndPlay)
    }
}
