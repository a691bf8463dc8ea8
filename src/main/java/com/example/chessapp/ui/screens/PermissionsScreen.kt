/*
 * Shows a settings screen that reports whether the nearby permissions are granted, lets the user
 * toggle presence announcing and a background presence service, and shows network diagnostics with
 * a button that copies a text report. Permission status comes from NetworkRequirements.check and
 * is recomputed whenever tick changes. A polling loop bumps tick every two seconds, and so does
 * the nearby request callback. Both switches write straight to PresenceSettings. The background
 * switch also starts or stops PresenceService, first asking for notification permission on Android
 * 13+ when it is missing.
 */
package com.example.chessapp.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.BatteryOptimization
import com.example.chessapp.network.DisconnectReason
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.network.NetworkMetrics
import com.example.chessapp.network.NetworkRequirements
import com.example.chessapp.presence.PresenceService
import com.example.chessapp.presence.PresenceSettings
import com.example.chessapp.ui.components.AppIcon
import com.example.chessapp.ui.components.ButtonIcon
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester
import kotlinx.coroutines.delay

/**
 * Экран разрешений и служебной диагностики.
 */
@Composable
fun PermissionsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Changing tick is the only trigger for re-running the requirement check, since the remember
    // below is keyed on it.
    var tick by remember { mutableStateOf(0) }
    // Without the tick key the status would be computed once and stay stale after the user grants
    // a permission elsewhere.
    val status = remember(tick) { NetworkRequirements.check(context) }
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves. For example, after 6 s tick has grown by 3 and the check has run three more
    // times.
    LaunchedEffect(Unit) {
        // Каждые 2 с увеличиваем tick, чтобы заново проверить требования
        while (true) { delay(2_000); tick++ }
    }
    // The callback ignores the result and just bumps tick, so the status card refreshes at once
    // instead of at the next two-second poll.
    val nearbyRequester = rememberPermissionRequester(
        AppPermissions.nearby,
        stringResource(R.string.mesh_permission_title),
        stringResource(R.string.mesh_permission_text)
    ) { tick++ }

    GlassScaffold(title = stringResource(R.string.permissions_card_title), onBack = onBack) {
        // granted follows the polled status, so the grant button disappears once the check reports
        // the permission present.
        PermissionItem(
            granted = status.permissionsGranted,
            title = stringResource(R.string.perm_nearby_title),
            subtitle = stringResource(R.string.perm_nearby_text),
            onGrant = { nearbyRequester() },
            iconRes = R.drawable.ic_communication
        )
        // Remembered without keys, so one settings instance serves both switches for the life of
        // the composition.
        val settings = remember { PresenceSettings(context) }
        // Переключатель анонса присутствия.
        var announce by remember { mutableStateOf(settings.announceEnabled) }
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ButtonIcon(R.drawable.ic_online, size = 24.dp)
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.perm_announce_title), color = Color.White,
                        style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.perm_announce_text), color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall)
                }
                // The local state and the stored setting are written together. The switch's state
                // is read from settings only once, so updating settings alone would not move the
                // switch.
                Switch(
                    checked = announce,
                    onCheckedChange = {
                        announce = it
                        settings.announceEnabled = it
                    },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF4F8A5B))
                )
            }
        }
        // Фоновая активность (сервис присутствия); на Android 13+ нужен POST_NOTIFICATIONS.
        var backgroundState by remember { mutableStateOf(settings.backgroundEnabled) }
        // The list is empty below Android 13, where no notification permission is requested.
        val notificationPermissions =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        // On refusal the callback rolls back both the switch and the stored flag, so a denial
        // leaves background mode off. On grant it starts the service that the switch handler
        // deferred.
        val backgroundRequester = rememberPermissionRequester(
            permissions = notificationPermissions,
            title = stringResource(R.string.perm_background_title),
            rationale = stringResource(R.string.perm_background_notification)
        ) { granted ->
            if (granted) PresenceService.start(context)
            else { backgroundState = false; settings.backgroundEnabled = false }
        }
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ButtonIcon(R.drawable.ic_background_activity, size = 24.dp)
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.perm_background_title), color = Color.White,
                        style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.perm_background_text), color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall)
                }
                // Turning the switch on saves the setting first, then either requests
                // POST_NOTIFICATIONS (Android 13+ and not yet granted) or starts the service
                // directly; turning it off stops the service. On Android 14 without the
                // permission, the switch shows on while the request runs, and a denial flips it
                // back.
                Switch(
                    checked = backgroundState,
                    onCheckedChange = { on ->
                        backgroundState = on
                        settings.backgroundEnabled = on
                        if (on) {
                            // The version is checked again because POST_NOTIFICATIONS is only
                            // requested from Android 13; on older versions the else branch starts
                            // the service at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                !AppPermissions.allGranted(context, listOf(Manifest.permission.POST_NOTIFICATIONS))
                            ) backgroundRequester()
                            else PresenceService.start(context)
                        } else PresenceService.stop(context)
                    },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF4F8A5B))
                )
            }
            // The notification hint depends only on the switch, not on whether the permission was
            // granted.
            if (backgroundState) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ButtonIcon(R.drawable.ic_notification, Color(0xFFFFC46B), 16.dp)
                    Text(
                        stringResource(R.string.perm_background_notification),
                        modifier = Modifier.weight(1f),
                        color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // isIgnoring is called during composition and not observed as state, so the warning
            // reflects the value at the latest recomposition.
            if (backgroundState && !BatteryOptimization.isIgnoring(context)) {
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.perm_battery_needed),
                    color = Color(0xFFFFC46B), style = MaterialTheme.typography.bodySmall
                )
                GlassOutlinedButton(
                    onClick = { BatteryOptimization.openSettings(context) },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsPermissionsScreen.batterySettingsButtonContent
                )
            }
        }

        // Диагностика: последняя причина отключения + счётчики сети.
        val lastReason by NetworkLog.lastReason.collectAsState()
        // NONE hides the row, so it appears only after a disconnect reason has been logged.
        if (lastReason != DisconnectReason.NONE) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ButtonIcon(R.drawable.ic_error, Color(0xFFFFC46B), 16.dp)
                Text(
                    stringResource(R.string.diag_last_reason, lastReason.userText),
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFFFC46B), style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // updated serves as a change signal: it keys the remember, so asText is rebuilt each time
        // the metrics flow emits.
        val updated by NetworkMetrics.updated.collectAsState()
        val metricsText = remember(updated) { NetworkMetrics.asText() }
        Text(
            metricsText.trim(),
            color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall
        )
        // The report reads metrics and the log fresh at click time instead of reusing the cached
        // metricsText.
        GlassOutlinedButton(
            onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val text = buildString {
                    appendLine("=== Счётчики сети ===")
                    appendLine(NetworkMetrics.asText())
                    appendLine("=== События ===")
                    // ifBlank substitutes the placeholder both for an empty log and for one
                    // holding only whitespace.
                    append(NetworkLog.asText().ifBlank { "журнал пуст" })
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("network report", text))
            },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsPermissionsScreen.copyReportButtonContent
        )
    }
}

/**
 * Builds a status card with a check or cross icon chosen by granted, an optional second icon, a
 * title and subtitle, and a grant button only while the permission is missing.
 */
@Composable
private fun PermissionItem(
    granted: Boolean,
    title: String,
    subtitle: String,
    onGrant: () -> Unit,
    @DrawableRes iconRes: Int? = null
) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppIcon(if (granted) R.drawable.ic_approve else R.drawable.ic_cancel, size = 20.dp,
                tint = if (granted) Color(0xFF7BE495) else Color(0xFFFF6B6B))
            // A null iconRes skips the second icon, leaving just the status icon and title in the
            // row.
            if (iconRes != null) AppIcon(iconRes, size = 22.dp)
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
        Text(subtitle, color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall)
        // Once granted, the button is omitted entirely rather than shown disabled.
        if (!granted) {
            GlassOutlinedButton(onClick = onGrant, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsPermissionsScreen.grantButtonContent)
        }
    }
}
