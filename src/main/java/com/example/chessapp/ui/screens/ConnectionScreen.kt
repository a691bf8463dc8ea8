/*
 * Lets the player host a game or join one over Bluetooth or the local network. The chosen
 * transport, the time control and the discovered hosts are local Compose state. A DisposableEffect
 * keyed on the transport and on the permission flag starts discovery and stops it again, and each
 * discovery callback replaces the host list. Nothing is connected here: the host button and each
 * host's join button hand the current choices, plus the host's endpoint id, to the callbacks.
 * Presence peers only change which join button content is shown.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.NearbyPlayer
import com.example.chessapp.network.TransportType
import com.example.chessapp.network.Transports
import com.example.chessapp.presence.LocalPresence
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.SetupChip
import com.example.chessapp.ui.components.SetupChipRow
import com.example.chessapp.ui.components.SetupSectionLabel
import com.example.chessapp.ui.components.SetupSegmented
import com.example.chessapp.ui.components.rememberPermissionRequester

/** Игра по сети рядом: создать партию и ждать соперника или присоединиться к найденной. */
@Composable
fun ConnectionScreen(
    presence: LocalPresence,
    onStartHost: (TransportType, TimeControl) -> Unit,
    onJoin: (TransportType, TimeControl, String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // LAN is selected first, so the screen opens and starts searching without any permission
    // prompt.
    var type by remember { mutableStateOf(TransportType.LAN) }
    var timeControl by remember { mutableStateOf(TimeControl.RAPID_10_0) }
    var hosts by remember { mutableStateOf(emptyList<NearbyPlayer>()) }
    // Seeded from the current grant state; the requester's callback below overwrites it with the
    // result of each request.
    var granted by remember { mutableStateOf(AppPermissions.allGranted(context, AppPermissions.nearby)) }
    val requestPermissions = rememberPermissionRequester(
        AppPermissions.nearby,
        stringResource(R.string.mesh_permission_title),
        stringResource(R.string.mesh_permission_text),
    ) { granted = it }
    val peers by presence.peers.collectAsState()
    val ble = Transports.ble(context)
    // Read so that a failed Bluetooth search can show ble.lastError in place of the searching
    // text.
    val bleState by ble.connectionState.collectAsState()

    // Discovery runs on the chosen transport while the screen is shown; a switch restarts it.
    // Only Bluetooth needs the nearby permissions; NSD needs none.
    DisposableEffect(type, granted) {
        if (type == TransportType.BLUETOOTH && !granted) {
            requestPermissions()
            // Nothing starts until a grant arrives and flips granted, which re-runs this effect. A
            // denial leaves granted false and the keys unchanged, so the prompt does not appear
            // again until the transport is switched.
            return@DisposableEffect onDispose { }
        }
        // Drops the hosts found by the previous transport before the new one reports.
        hosts = emptyList()
        val transport = if (type == TransportType.BLUETOOTH) Transports.ble(context) else Transports.lan(context)
        transport.startDiscovery { hosts = it }
        onDispose { transport.stopDiscovery() }
    }

    GlassScaffold(title = stringResource(R.string.connection_title), onBack = onBack) {
        SetupSectionLabel(stringResource(R.string.connection_transport))
        // Must stay in the same order as the labels, because the segment index maps straight into
        // this list.
        val types = listOf(TransportType.BLUETOOTH, TransportType.LAN)
        SetupSegmented(
            labels = listOf(stringResource(R.string.connection_bluetooth), stringResource(R.string.connection_lan)),
            selectedIndex = types.indexOf(type),
            onSelected = { type = types[it] },
        )

        SetupSectionLabel(stringResource(R.string.time_control_label))
        SetupChipRow {
            // One chip per preset; only NO_LIMIT gets a leading icon.
            TimeControl.presets.forEach { tc ->
                SetupChip(tc.label, tc == timeControl, if (tc == TimeControl.NO_LIMIT) R.drawable.ic_no_timer else null) {
                    timeControl = tc
                }
            }
        }

        GlassButton(
            onClick = { onStartHost(type, timeControl) },
            modifier = Modifier.fillMaxWidth(),
            content = createGameButtonContent,
        )

        SetupSectionLabel(stringResource(R.string.connection_hosts))
        if (hosts.isEmpty()) {
            // A failed Bluetooth search says why instead of searching for ever.
            Text(
                (if (type == TransportType.BLUETOOTH && bleState == ConnectionState.FAILED) ble.lastError else null)
                    ?: stringResource(R.string.connection_searching),
                color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Joining passes this host's endpointId together with the transport and time control
        // selected at the moment of the tap.
        hosts.forEach { host ->
            GlassCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(host.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                        // Shows the host's rating from its discovery record through a formatted
                        // string resource.
                        Text(
                            stringResource(R.string.friends_rating, host.elo),
                            color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // A host already seen by presence is someone known to be around.
                    GlassButton(
                        onClick = { onJoin(type, timeControl, host.endpointId) },
                        content = if (host.playerId in peers) playInviteButtonContent else playButtonContent,
                    )
                }
            }
        }
    }
}
