/*
 * Builds the friends screen from two sources: stored friends read from FriendsStore and nearby
 * peers published by LocalPresence. Stored friends are filtered by the selected chip, sorted with
 * online friends first and then by most recent play, and split into favorites and others. Nearby
 * peers that are not already friends are shown as a separate group. Three pieces of local state
 * drive it: the filter, a counter that forces the store to be read again, and the entry whose
 * dialog card is open. On first composition the screen asks for the nearby permissions if any are
 * missing, and starts presence once they are granted.
 */
package com.example.chessapp.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.presence.LocalPresence
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.AppIcon
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.ButtonIcon
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.panelBorder

/** Экран «Друзья»: фильтры, группы избранных и остальных, ближайшие игроки, карточка друга. */
@Composable
fun FriendsScreen(
    presence: LocalPresence,
    onBack: () -> Unit,
    onHomeClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    val context = LocalContext.current
    // Changing the filter only recomposes; it is not a key of the store read below, so the friend
    // list is not reloaded from FriendsStore.
    var filter by remember { mutableStateOf(FriendFilter.ALL) }
    // The store is read through a plain call rather than observed, so bumping this key is the only
    // way a local change (such as a favorite toggle) reaches the list before the peer map changes.
    var tick by remember { mutableStateOf(0) }   // пересчёт списка после изменений в store
    // A non-null value shows the FriendCard dialog for that entry; closing the dialog sets it back
    // to null.
    var selected by remember { mutableStateOf<FriendEntry?>(null) }

    // Запрос разрешений для поиска ближайших; после согласия запускаем presence.
    // stringResource is composable, so the dialog texts are read here rather than inside the
    // requester callback.
    val requestNearbyTitle = stringResource(R.string.mesh_permission_title)
    val requestNearbyText = stringResource(R.string.mesh_permission_text)
    // The callback runs with the user's answer; presence is started only on true, and a refusal
    // leaves it unstarted here.
    val requestPermissions = rememberPermissionRequester(
        AppPermissions.nearby,
        requestNearbyTitle,
        requestNearbyText,
    ) { result ->
        if (result) presence.start()
    }

    // Keyed on Unit, so this runs once when the screen enters composition and not on later
    // recompositions; it only asks when at least one nearby permission is missing. onDispose has
    // nothing to release.
    DisposableEffect(Unit) {
        if (!AppPermissions.allGranted(context, AppPermissions.nearby)) requestPermissions()
        onDispose { }
    }

    // Each new peer map emitted by presence recomposes the screen and invalidates the cached
    // friend list below.
    val peers by presence.peers.collectAsState()
    // Cached across recompositions and re-read from FriendsStore only when the peer map or tick
    // changes.
    val all = remember(peers, tick) { FriendsStore.list() }

    GlassScaffold(
        "",
        null,
        bottomBar = { AppBottomBar(BottomTab.FRIENDS, onHomeClick, {}, onSettingsClick) },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                stringResource(R.string.friends_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            // ручное обновление списка ближайших
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.16f))
                    .clickable { presence.refresh() },
                contentAlignment = Alignment.Center,
            ) { AppIcon(R.drawable.ic_reload, size = 18.dp) }
        }

        // фильтры
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected flag compares against the current filter, so exactly one of the three
            // chips is highlighted at a time.
            FilterChip(stringResource(R.string.friends_filter_all), filter == FriendFilter.ALL) {
                filter = FriendFilter.ALL
            }
            FilterChip(stringResource(R.string.friends_filter_online), filter == FriendFilter.ONLINE) {
                filter = FriendFilter.ONLINE
            }
            FilterChip(
                stringResource(R.string.friends_filter_favorites),
                filter == FriendFilter.FAVORITES,
            ) { filter = FriendFilter.FAVORITES }
        }

        // Ближайшие игроки, которых ещё нет в друзьях.
        val friendIds = all.mapTo(HashSet()) { it.userId }
        // friendIds comes from the unfiltered list, so a friend hidden by the current filter still
        // never reappears in the nearby group. Example: friends {u1, u2} and peers {u1, p7} leave
        // only p7.
        val nearbyPeers = peers.values
            .filter { it.playerId !in friendIds }
            .sortedBy { it.name }

        // With no friends and no nearby peers, this shows the empty-state texts and returns from
        // the scaffold content. The header and chips above are still drawn, but no groups or
        // dialog are.
        if (all.isEmpty() && nearbyPeers.isEmpty()) {
            Text(
                stringResource(R.string.friends_nobody_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.friends_nobody_hint),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodyMedium,
            )
            return@GlassScaffold
        }

        // compareByDescending on a Boolean puts true first, so online friends lead; ties are
        // ordered by larger lastPlayedMs first. Example: A online/100, B offline/500, C online/300
        // gives C, A, B.
        val filtered = all.filter {
            when (filter) {
                FriendFilter.ALL -> true
                FriendFilter.ONLINE -> presence.isOnline(it.userId)
                FriendFilter.FAVORITES -> it.favorite
            }
        }.sortedWith(
            compareByDescending<FriendEntry> { presence.isOnline(it.userId) }
                .thenByDescending { it.lastPlayedMs },
        )

        // Both partitions keep the sort order computed above.
        val favorites = filtered.filter { it.favorite }
        val others = filtered.filter { !it.favorite }

        fun open(entry: FriendEntry) { selected = entry }
        // Toggling writes to the store, then bumps tick so the cached list is re-read and the star
        // and grouping update at once.
        fun favorite(entry: FriendEntry) { FriendsStore.toggleFavorite(entry.userId); tick++ }

        if (favorites.isNotEmpty()) {
            GroupTitle(stringResource(R.string.friends_group_favorites))
            favorites.forEach {
                FriendRow(it, presence.isOnline(it.userId), { open(it) }, { favorite(it) })
            }
        }
        if (others.isNotEmpty()) {
            // The "others" header appears only when there is a favorites group to separate them
            // from; otherwise the rows follow the chips with no header.
            if (favorites.isNotEmpty()) GroupTitle(stringResource(R.string.friends_group_others))
            others.forEach {
                FriendRow(it, presence.isOnline(it.userId), { open(it) }, { favorite(it) })
            }
        }

        // Nearby peers are not stored friends, so they cannot be favorites and the group is hidden
        // under that filter. Under the ONLINE filter they stay visible.
        if (nearbyPeers.isNotEmpty() && filter != FriendFilter.FAVORITES) {
            GroupTitle(stringResource(R.string.friends_group_nearby), iconRes = R.drawable.ic_location)
            nearbyPeers.forEach { peer ->
                GlassCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Peers are drawn with no avatar data and a fixed online label. Their
                        // presence in the peer map is what puts them in this group.
                        AvatarCircle(null, size = 48.dp)
                        Column(Modifier.weight(1f)) {
                            Text(peer.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                            Text(
                                stringResource(R.string.friends_rating, peer.elo),
                                color = Color.White.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                AppIcon(R.drawable.ic_online, size = 14.dp, tint = Color(0xFF7BE495))
                                Text(
                                    stringResource(R.string.friends_online),
                                    color = Color(0xFF7BE495),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Dialog opens in its own window, so its place in this column does not affect where it
        // appears.
        selected?.let { entry ->
            FriendCard(entry, presence.isOnline(entry.userId)) {
                selected = null
            }
        }

        // Mirrors the nearby-group condition above: the message appears only when no friend
        // matches and the nearby group is not being drawn either.
        if (filtered.isEmpty() && (nearbyPeers.isEmpty() || filter == FriendFilter.FAVORITES)) {
            Text(
                stringResource(R.string.friends_filter_empty),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Shows one friend in a dialog with a header image, a darkening gradient, avatar, name and rating
 * over it, a status line, and a close button. Tapping outside, pressing back, and the button all
 * call onClose.
 */
@Composable
private fun FriendCard(
    entry: FriendEntry,
    online: Boolean,
    onClose: () -> Unit,
) {
    val cardShape = RoundedCornerShape(24.dp)
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .clip(cardShape)
                .background(Color(0xFF12181A)),
        ) {
            Box(modifier = Modifier.fillMaxWidth().height(150.dp)) {
                // шапка-фон
                val bg = remember(entry.backgroundBase64) {
                    entry.backgroundBase64?.let(::decodeChatImage)
                }
                if (bg != null) {
                    Image(
                        bitmap = bg.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(150.dp),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Image(
                        painter = painterResource(id = R.drawable.bg_profile_default),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(150.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
                // затемнение от верха к низу
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Black.copy(alpha = 0.15f),
                                1f to Color.Black.copy(alpha = 0.75f),
                            ),
                        ),
                )
                // Box stacks its children in declaration order, so this row is drawn last, on top
                // of the image and gradient; the gradient darkens the bottom edge where the white
                // text sits.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    AvatarCircle(entry.avatarBase64, size = 64.dp)
                    Column {
                        Text(entry.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
                        Text(
                            stringResource(R.string.friends_rating, entry.elo),
                            color = Color.White.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Shows the same status wording as the list rows: the online label, or the
                // last-seen text when offline.
                Text(
                    if (online) stringResource(R.string.friends_online) else lastSeenText(entry.lastPlayedMs),
                    color = if (online) Color(0xFF7BE495) else Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                GlassOutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                    Text("Закрыть")
                }
            }
        }
    }
}

/**
 * Renders a pill-shaped toggle; 50 percent corners make it fully rounded at any width. Clipping
 * before background and border keeps both inside the shape. Padding after clickable makes the
 * whole pill tappable. A selected chip gets a green fill and border; the others get a faint fill
 * and the panel border.
 */
@Composable
private fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .clip(shape)
            .background(
                if (selected) chessGreen.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.10f),
            )
            .border(1.dp, if (selected) chessGreen else panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(text, color = Color.White, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Renders an uppercase section label at reduced opacity, with an optional small icon before it
 * (used only by the nearby group).
 */
@Composable
private fun GroupTitle(text: String, @DrawableRes iconRes: Int? = null) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconRes != null) {
            ButtonIcon(iconRes, tint = Color.White.copy(alpha = 0.45f), size = 14.dp)
        }
        Text(
            text.uppercase(),
            color = Color.White.copy(alpha = 0.45f),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Shows one friend as a card: tapping the card calls onOpen, while the star icon has its own
 * clickable. The innermost clickable takes the tap, so toggling a favorite does not also open the
 * card.
 */
@Composable
private fun FriendRow(
    entry: FriendEntry,
    online: Boolean,
    onOpen: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    GlassCard(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onOpen),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AvatarCircle(entry.avatarBase64, size = 48.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                Text(
                    stringResource(R.string.friends_rating, entry.elo),
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    AppIcon(
                        if (online) R.drawable.ic_online else R.drawable.ic_offline,
                        size = 14.dp,
                        tint = if (online) Color(0xFF7BE495) else Color.White.copy(alpha = 0.4f),
                    )
                    Text(
                        if (online) stringResource(R.string.friends_online) else lastSeenText(entry.lastPlayedMs),
                        color = if (online) Color(0xFF7BE495) else Color.White.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The star is gold for favorites and dim otherwise, and the tint reflects
            // entry.favorite as last read from the store.
            AppIcon(
                R.drawable.ic_favourite,
                size = 22.dp,
                tint = if (entry.favorite) Color(0xFFFFC46B) else Color.White.copy(alpha = 0.35f),
                modifier = Modifier.clickable(onClick = onToggleFavorite),
            )
        }
    }
}

/**
 * Turns a last-played timestamp into a relative label, evaluated only when the caller recomposes.
 * Zero or negative means never played and gives the offline label. Otherwise the elapsed minutes
 * pick a bucket: 30 seconds → 0 minutes, coerced to "1 minute"; 90 → 1 hour; 1440–2879 →
 * yesterday; 4000 → 2 days. A timestamp in the future gives negative minutes, which fall in the
 * first bucket and also show 1 minute.
 */
@Composable
private fun lastSeenText(lastPlayedMs: Long): String {
    if (lastPlayedMs <= 0L) return stringResource(R.string.friends_offline)
    val ago = System.currentTimeMillis() - lastPlayedMs
    val minutes = ago / 60_000
    return when {
        minutes < 60 -> stringResource(R.string.friends_minutes_ago, minutes.coerceAtLeast(1).toInt())
        minutes < 1440 -> stringResource(R.string.friends_hours_ago, (minutes / 60).toInt())
        minutes < 2880 -> stringResource(R.string.friends_yesterday)
        else -> stringResource(R.string.friends_days_ago, (minutes / 1440).toInt())
    }
}
