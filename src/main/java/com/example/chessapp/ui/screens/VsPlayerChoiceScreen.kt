package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.ui.components.ButtonIcon
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassScaffold

/** Выбор игры с человеком: по сети рядом или вдвоём на одном устройстве. */
@Composable
fun VsPlayerChoiceScreen(onOnline: () -> Unit, onPassAndPlay: () -> Unit, onBack: () -> Unit) {
    GlassScaffold(title = stringResource(R.string.vsplayer_title), onBack = onBack) {
        GlassButton(onClick = onOnline, modifier = Modifier.fillMaxWidth()) {
            ButtonIcon(R.drawable.ic_communication, size = 20.dp)
            Text(stringResource(R.string.vsplayer_nearby), color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
        GlassButton(onClick = onPassAndPlay, modifier = Modifier.fillMaxWidth()) {
            ButtonIcon(R.drawable.ic_quick_game, size = 20.dp)
            Text(stringResource(R.string.vsplayer_same_device), color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}
