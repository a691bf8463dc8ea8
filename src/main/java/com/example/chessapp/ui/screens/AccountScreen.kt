/*
 * Shows and edits the local player's profile: a tappable header with background and avatar images,
 * the display name, the Elo rating with an optional starting-level picker, the device key
 * fingerprint with copy and share actions, and a control that makes KnownPeers forget each
 * friend's key. The profile is held in one Compose state variable. Each profile change made here
 * writes to ProfileStore first, then re-reads the whole profile with ProfileStore.get(), then
 * calls Transports.lan(context).republishProfile(). Three boolean flags decide which private
 * dialog is drawn after the scaffold, and each dialog's callbacks clear their own flag.
 */
package com.example.chessapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.network.Transports
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.ui.components.AppIcon
import com.example.chessapp.ui.components.ButtonIcon
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Upper bound on the display name length. Both the edit filter and the "n / 20" counter in
 * EditNameDialog use it.
 */
private const val MAX_NAME_LENGTH = 20

/**
 * Ekran konta: avatar, tło profilu, zmiana nazwy, ranking, fingerprint klucza
 * urządzenia oraz „Zapomnij klucze".
 */
@Composable
fun AccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Snapshot of the stored profile. It only changes when a handler on this screen assigns a
    // fresh ProfileStore.get() to it, so every store write below is followed by that re-read.
    var profile by remember { mutableStateOf(ProfileStore.get()) }
    var editedName by remember { mutableStateOf(profile.name) }
    var showLevelPicker by remember { mutableStateOf(false) }
    var showForgetConfirm by remember { mutableStateOf(false) }
    var showNameDialog by remember { mutableStateOf(false) }
    var fingerprintCopied by remember { mutableStateOf(false) }

    val pickBackground = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch(Dispatchers.IO) { setBackgroundFromUri(context, uri) { profile = ProfileStore.get(); Transports.lan(context).republishProfile() } }
    }
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch(Dispatchers.IO) { setAvatarFromUri(context, uri) { profile = ProfileStore.get(); Transports.lan(context).republishProfile() } }
    }

    // Computed once while this screen stays in composition. A null result hides the whole security
    // card below.
    val fingerprint = remember { DeviceKeys.publicKeyFingerprint(context) }

    GlassScaffold(title = stringResource(R.string.account_title), onBack = onBack) {
        // Górna sekcja ze zdjęciem tła (klik otwiera wybór z galerii).
        Box(
            Modifier.fillMaxWidth().height(168.dp)
                .clip(RoundedCornerShape(20.dp))
                .clickable { pickBackground.launch("image/*") },
        ) {
            // Keyed on the Base64 string, so the image is decoded again only when the stored
            // background changes, not on every recomposition.
            val bgBitmap = remember(profile.backgroundBase64) {
                profile.backgroundBase64?.let { decodeChatImage(it) }
            }
            // The default drawable is shown both when no background is stored and when
            // decodeChatImage yields null for the stored string.
            if (bgBitmap != null) {
                Image(
                    bitmap = bgBitmap.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(168.dp), contentScale = ContentScale.Crop,
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.bg_profile_default), contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(168.dp), contentScale = ContentScale.Crop,
                )
            }
            // Darkens the image from 0.3 alpha at the top to 0.72 at the bottom, so the white name
            // and rating drawn over the lower part stay readable on any picture.
            Box(
                Modifier.fillMaxWidth().height(168.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = 0.3f),
                            0.55f to Color.Black.copy(alpha = 0.45f),
                            1f to Color.Black.copy(alpha = 0.72f),
                        )
                    )
            )
            // A small round badge in the top-right corner. It opens the same background picker as
            // tapping the header itself.
            Box(
                Modifier.align(Alignment.TopEnd).padding(10.dp)
                    .size(36.dp).clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable { pickBackground.launch("image/*") },
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(R.drawable.ic_add_photo, size = 20.dp)
            }

            // Dane profilu na dole nagłówka.
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 16.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        // Tapping either the avatar or the green pencil badge launches the avatar
                        // picker. The badge is drawn on top of the avatar's bottom-end corner.
                        AvatarCircle(
                            base64 = profile.avatarBase64, size = 88.dp,
                            modifier = Modifier.clickable { pickAvatar.launch("image/*") },
                        )
                        Box(
                            Modifier.align(Alignment.BottomEnd).size(28.dp).clip(CircleShape)
                                .background(chessGreen).clickable { pickAvatar.launch("image/*") },
                            contentAlignment = Alignment.Center,
                        ) {
                            AppIcon(R.drawable.ic_edit, size = 14.dp)
                        }
                    }
                    Column {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f, fill = false) lets a long name shrink and end with an
                            // ellipsis, so the edit icon next to it stays visible. A short name
                            // keeps only its natural width.
                            Text(
                                text = profile.name,
                                modifier = Modifier.weight(1f, fill = false),
                                color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // Only opens the dialog. The name itself changes in the onSave
                            // callback near the end of AccountScreen.
                            AppIcon(
                                R.drawable.ic_edit, size = 18.dp, tint = Color.White.copy(alpha = 0.75f),
                                modifier = Modifier.clickable { showNameDialog = true },
                            )
                        }
                        Text(
                            stringResource(R.string.account_elo_inline, profile.elo),
                            color = Color.White.copy(alpha = 0.72f), style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }

        // The reset link appears if at least one of the two images is custom. A single tap clears
        // both of them.
        if (profile.avatarBase64 != null || profile.backgroundBase64 != null) {
            Text(
                stringResource(R.string.account_reset_avatar),
                modifier = Modifier.clickable {
                    // Store writes come first, then the re-read into state, then the LAN
                    // republish. This way peers and the screen both get the state after the reset.
                    ProfileStore.resetAvatarToDefault()
                    ProfileStore.setBackground(null)
                    profile = ProfileStore.get()
                    Transports.lan(context).republishProfile()
                },
                color = Color.White.copy(alpha = 0.55f), style = MaterialTheme.typography.bodySmall,
            )
        }

        SectionTitle(stringResource(R.string.account_section_rating))
        GlassCard(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    AppIcon(R.drawable.ic_license, size = 24.dp, tint = chessGreen)
                    Text(
                        text = profile.elo.toString(),
                        color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(stringResource(R.string.account_rating_caption), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                }
                // A 1 dp vertical divider between the two halves. fillMaxHeight stretches it to
                // the Row's height.
                Box(Modifier.width(1.dp).fillMaxHeight().background(panelBorder))
                Column(Modifier.weight(1f).padding(start = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.account_rating_elo_label), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.account_rating_scope),
                        color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.account_rating_hint),
                        color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // The level button shows only while the current profile reports levelChosen as false.
            // It disappears only after a re-read profile reports otherwise.
            if (!profile.levelChosen) {
                Spacer(Modifier.height(10.dp))
                GlassOutlinedButton(onClick = { showLevelPicker = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.account_choose_level))
                }
            }
        }

        SectionTitle(stringResource(R.string.account_section_security))
        // With no fingerprint there is no security card. The "Other players" section and the
        // "Forget keys" action are still shown.
        if (fingerprint != null) {
            GlassCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ButtonIcon(R.drawable.ic_key, Color.White.copy(alpha = 0.6f), 16.dp)
                    Text(stringResource(R.string.account_fingerprint), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelMedium)
                }
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Shown in four-character groups, for example "a1b2c3d4e5" becomes "A1B2 C3D4
                    // E5".
                    Text(
                        groupFingerprint(fingerprint), modifier = Modifier.weight(1f),
                        color = Color.White, style = MaterialTheme.typography.bodyMedium,
                    )
                    AppIcon(
                        R.drawable.ic_copy, size = 20.dp, tint = Color.White.copy(alpha = 0.85f),
                        modifier = Modifier.clickable {
                            // The clipboard gets the raw fingerprint string, without the grouping
                            // and without upper-casing. The share action below sends the grouped
                            // form instead.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("fingerprint", fingerprint))
                            fingerprintCopied = true
                        },
                    )
                    AppIcon(
                        R.drawable.ic_share, size = 20.dp, tint = Color.White.copy(alpha = 0.85f),
                        modifier = Modifier.clickable {
                            // Plain-text ACTION_SEND wrapped in a chooser with a null title. The
                            // text is the same grouped form as shown on screen.
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, groupFingerprint(fingerprint))
                            }
                            context.startActivity(Intent.createChooser(intent, null))
                        },
                    )
                }
                // Nothing on this screen clears the flag. The confirmation stays visible until the
                // screen leaves composition and its remembered state is dropped.
                if (fingerprintCopied) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ButtonIcon(R.drawable.ic_check_box, Color(0xFF7BE495), 16.dp)
                        Text(stringResource(R.string.account_fingerprint_copied), color = Color(0xFF7BE495), style = MaterialTheme.typography.bodySmall)
                    }
                }
                Text(stringResource(R.string.account_fingerprint_explain), color = Color.White.copy(alpha = 0.55f), style = MaterialTheme.typography.bodySmall)
            }
        }

        SectionTitle(stringResource(R.string.account_section_other_players))
        GlassCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_other_players_hint), color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
        }
        // Only opens the confirmation dialog. The keys are forgotten in that dialog's onConfirm.
        Row(
            Modifier.clickable { showForgetConfirm = true }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ButtonIcon(R.drawable.ic_no_encryption, Color(0xFFFF9B9B), 18.dp)
            Text(stringResource(R.string.account_forget_keys), color = Color(0xFFFF9B9B), style = MaterialTheme.typography.bodyMedium)
        }
    }

    if (showNameDialog)
        // EditNameDialog already trims the name and rejects blank names before calling onSave.
        // This callback then stores the name, refreshes state, republishes and closes the dialog.
        EditNameDialog(profile.name, { newName -> ProfileStore.setName(newName); profile = ProfileStore.get(); Transports.lan(context).republishProfile(); showNameDialog = false }, { showNameDialog = false })

    // On confirm, a new KnownPeers(context) is built for each entry of FriendsStore.list(), and
    // forget is called with that friend's userId. An empty friends list forgets nothing, but the
    // dialog still closes. The profile and the device fingerprint are not touched.
    if (showForgetConfirm) ConfirmDialog(
        title = stringResource(R.string.account_forget_keys),
        text = stringResource(R.string.account_forget_keys_confirm),
        onConfirm = { FriendsStore.list().forEach { KnownPeers(context).forget(it.userId) }; showForgetConfirm = false },
        onDismiss = { showForgetConfirm = false },
    )

    // The chosen Elo from SKILL_LEVELS goes to ProfileStore.setStartingElo. The profile is then
    // re-read, so the rating card and the level button both reflect the stored result.
    if (showLevelPicker) LevelPickerDialog(
        onChoose = { elo -> ProfileStore.setStartingElo(elo); profile = ProfileStore.get(); Transports.lan(context).republishProfile(); showLevelPicker = false },
        onDismiss = { showLevelPicker = false },
    )

}


/**
 * Modal name editor. It keeps its own draft text and reports back only through onSave or
 * onDismiss, so cancelling leaves the profile as it was.
 */
@Composable
private fun EditNameDialog(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // Seeded from initial when the dialog enters composition. Typing changes only this local
    // draft, never the profile.
    var value by remember { mutableStateOf(initial) }
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.account_name), color = Color.White, style = MaterialTheme.typography.titleLarge)
            // An edit that would exceed MAX_NAME_LENGTH is dropped whole, not truncated. Pasting
            // 25 characters into an empty field leaves it empty, and the counter still reads "0 /
            // 20".
            OutlinedTextField(
                value = value,
                onValueChange = { if (it.length <= MAX_NAME_LENGTH) value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                colors = whiteOutlinedTextFieldColors(),
            )
            // Licznik znaków (n / 20).
            Text(
                text = "${value.length} / $MAX_NAME_LENGTH",
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.45f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.End,
            )
            // A blank draft does nothing and keeps the dialog open. Otherwise surrounding spaces
            // are trimmed before saving, so "  Ana  " is saved as "Ana". The counter above counts
            // the untrimmed draft.
            GlassButton(
                onClick = { if (value.isNotBlank()) onSave(value.trim()) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.account_name_save)) }
            GlassOutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.cancel))
            }
        }
    }
}

/**
 * Pairs a string resource id for the level's label with the starting Elo applied when that level
 * is picked.
 */
private data class SkillLevel(val labelRes: Int, val elo: Int)

/**
 * The four choices offered by LevelPickerDialog, in display order, from 800 up to 2200.
 */
private val SKILL_LEVELS = listOf(
    SkillLevel(R.string.skill_novice, 800),
    SkillLevel(R.string.skill_amateur, 1200),
    SkillLevel(R.string.skill_pro, 1800),
    SkillLevel(R.string.skill_master, 2200),
)

/**
 * Generic two-button dialog. Confirm and Cancel simply forward to the given callbacks, and
 * dismissing by tapping outside also calls onDismiss.
 */
@Composable
private fun ConfirmDialog(title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(text, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            GlassButton(onClick = onConfirm, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.confirm))
            }
            GlassOutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.cancel))
            }
        }
    }
}

/**
 * Takes 90% of the dialog window's width. Tapping a row reports that level's Elo. Dismissing
 * reports nothing, so no Elo is set.
 */
@Composable
private fun LevelPickerDialog(onChoose: (Int) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            Modifier.fillMaxWidth(0.9f).glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(R.string.account_level_dialog_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
            )
            // One tappable glass row per SkillLevel, with the label on the left and the
            // approximate Elo on the right.
            SKILL_LEVELS.forEach { level ->
                Row(
                    Modifier.fillMaxWidth()
                        .glass(RoundedCornerShape(uiCornerRadius))
                        .clickable { onChoose(level.elo) }
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(stringResource(level.labelRes), color = Color.White, style = MaterialTheme.typography.titleMedium)
                    // The tilde marks the number as an approximate starting rating, for example
                    // "~1200" for the amateur level.
                    Text("~${level.elo}", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}


/**
 * Section header in upper case, so stringResource text such as "Security" shows as "SECURITY".
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text.uppercase(), modifier = Modifier.padding(start = 4.dp, top = 10.dp),
        color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.labelMedium,
    )
}

/** Formatuje fingerprint klucza w grupy po 4 znaki: `A1B2 C3D4 ...`. */
private fun groupFingerprint(fingerprint: String): String =
    fingerprint.uppercase().chunked(4).joinToString(" ")

/**
 * Round avatar used by the header here. It is public, so other screens can use it. The modifier is
 * applied first, so a caller's clickable covers the whole circle.
 */
@Composable
fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on the Base64 string, so a list of avatars does not decode the same image again on
    // each recomposition.
    val bitmap = remember(base64) { base64?.let { decodeChatImage(it) } }
    Box(
        modifier.size(size).clip(CircleShape)
            .background(chessGreen.copy(alpha = 0.6f))
            .border(2.dp, panelBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A decoded image fills the full circle and is cropped to it. Otherwise the default icon
        // is drawn at 80% of the size, tinted white: 70.4 dp inside an 88 dp circle.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(size).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.ic_default_avatar),
                contentDescription = null,
                modifier = Modifier.size(size * 0.8f),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
    }
}
