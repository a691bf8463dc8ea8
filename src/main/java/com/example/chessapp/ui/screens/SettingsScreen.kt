/*
 * Settings hub: three cards lead to connectivity, permissions and appearance, and each card only
 * calls its callback. The bottom bar marks the settings tab. Its friends tab is wired to the
 * connectivity callback, and its settings tab does nothing because this screen is already shown.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.AppIcon
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassScaffold

/** Экран настроек: связь, разрешения и оформление. */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onHome: () -> Unit,
    onOpenConnectivity: () -> Unit,
    onOpenPermissions: () -> Unit,
    onOpenAppearance: () -> Unit,
) {
    GlassScaffold(
        title = stringResource(R.string.settings_title),
        onBack = onBack,
        bottomBar = { AppBottomBar(BottomTab.SETTINGS, onHome = onHome, onFriends = onOpenConnectivity, onSettings = {}) },
    ) {
        SettingsEntry(R.drawable.ic_location, stringResource(R.string.settings_connectivity), onOpenConnectivity)
        SettingsEntry(R.drawable.ic_key, stringResource(R.string.permissions_card_title), onOpenPermissions)
        SettingsEntry(R.drawable.ic_edit, stringResource(R.string.appearance_title), onOpenAppearance)
    }
}

/**
 * A whole-card tap target with a 22 dp icon and a title, private to this screen.
 */
@Composable
private fun SettingsEntry(icon: Int, title: String, onClick: () -> Unit) {
    // clickable sits on the card's modifier, so a tap anywhere on the card triggers onClick.
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(icon, size = 22.dp)
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}
