/*
 * Shows a modal chat window that lists ChatEntry messages as bubbles and lets the user send either
 * trimmed text or a picked picture. Text goes straight to onSendText. A picked image goes from the
 * system content picker through encodeImageForChat on an IO coroutine, which shrinks it and turns
 * it into a Base64 JPEG before onSendImage receives it. Images in incoming entries go the other
 * way, through decodeChatImage inside each bubble. The dialog itself keeps only the draft text, a
 * flag that shows a progress indicator while an image is encoding, and the scroll position, which
 * follows the message count.
 */
package com.example.chessapp.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import com.example.chessapp.viewmodel.ChatEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Entries are drawn only from messages, and the dialog never adds to that list, so a sent text or
 * image appears only once the caller puts it there.
 */
@Composable
fun ChatDialog(
    messages: List<ChatEntry>,
    onSendText: (String) -> Unit,
    onSendImage: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Kept so the coroutine below can reach the content resolver that reads the picked picture.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The draft is held with remember, so it is lost when the dialog leaves composition.
    var text by remember { mutableStateOf("") }
    var sendingImage by remember { mutableStateOf(false) }
    val listState = rememberScrollState()

    // GetContent hands back null when the user backs out of the picker, and then nothing is sent
    // and the progress flag is never raised.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The flag is raised before the coroutine starts, so the progress row shows for the whole
        // read, scale and compress.
        sendingImage = true
        // Opening streams and decoding bitmaps block, so this work runs on the IO dispatcher
        // rather than the main thread.
        scope.launch(Dispatchers.IO) {
            val b64 = encodeImageForChat(context, uri)
            // The flag is cleared whether or not encoding worked, so a null result just hides the
            // progress row and sends nothing.
            sendingImage = false
            if (b64 != null) onSendImage(b64)
        }
    }

    // Auto-scroll au dernier message quand le nombre de messages change
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            // maxValue is the bottom of the scrollable column. Because the effect is keyed on the
            // list size, a change to an entry that keeps the count the same does not scroll.
            listState.animateScrollTo(listState.maxValue)
        }
    }

    val shape = RoundedCornerShape(uiCornerRadius)
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = 520.dp)
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ButtonIcon(R.drawable.ic_chat, size = 24.dp)
                Text(
                    stringResource(R.string.chat_title),
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White
                )
            }

            // Liste de messages
            Column(
                modifier = Modifier
                    .weight(1f, fill = true)
                    .fillMaxWidth()
                    .verticalScroll(listState),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The placeholder is only shown for an empty list, and the loop below then draws
                // nothing.
                if (messages.isEmpty()) {
                    Text(
                        stringResource(R.string.chat_empty),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.6f)
                    )
                }
                messages.forEach { entry ->
                    ChatBubble(entry)
                }
            }

            if (sendingImage) {
                GlassProgress(label = stringResource(R.string.chat_sending_image))
            }

            // Saisie texte + image
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassOutlinedButton(onClick = { picker.launch("image/*") }) {
                    Text(stringResource(R.string.chat_send_image))
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.chat_placeholder)) },
                    colors = whiteOutlinedTextFieldColors()
                )
                // The button is disabled for blank drafts, and the click handler checks again
                // before sending.
                GlassButton(
                    onClick = {
                        if (text.isNotBlank()) {
                            // Surrounding whitespace is trimmed away before sending, and the field
                            // is cleared only after a send, so a blank draft stays in place.
                            onSendText(text.trim())
                            text = ""
                        }
                    },
                    enabled = text.isNotBlank()
                ) {
                    Text(stringResource(R.string.chat_send))
                }
            }

            GlassOutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.button_close))
            }
        }
    }
}

@Composable
private fun ChatBubble(entry: ChatEntry) {
    // Own messages are pushed to the right edge and all others to the left.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (entry.fromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val bubbleShape = RoundedCornerShape(14.dp)
        // Own bubbles use a green tint at 0.55 alpha, and others use white at 0.15 alpha.
        val bubbleColor = if (entry.fromMe) chessGreen else Color.White
        Column(
            modifier = Modifier
                .widthIn(max = 220.dp)
                .background(bubbleColor.copy(alpha = if (entry.fromMe) 0.55f else 0.15f), bubbleShape)
                .padding(10.dp),
            verticalArrangement = Arrangement.Top
        ) {
            entry.text?.let {
                Text(it, color = Color.White)
            }
            // An entry may carry text, an image, both or neither, and each part is drawn only when
            // present.
            entry.imageBase64?.let { b64 ->
                val bmp = remember(b64) { decodeChatImage(b64) }
                bmp?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(180.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

/** Longest side, in pixels, of a picture sent in the chat or kept in the profile. */
private const val MAX_IMAGE_SIDE = 512

/**
 * Malformed Base64 makes decode throw, and runCatching turns that into null. Bytes that are not a
 * picture make decodeByteArray return null.
 */
fun decodeChatImage(base64: String): Bitmap? = runCatching {
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()

/** Reads the picture at [uri], scales it to at most 512 px a side and returns it as Base64 JPEG. */
fun encodeImageForChat(context: Context, uri: Uri): String? = runCatching {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Only the size is read here. If the stream cannot be opened, outWidth and outHeight stay at
    // -1, so the loop below does not run and the second decode gives null.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Decode at a power-of-two reduction first, so a large photo never fills memory at full size.
    var sample = 1
    // Example: for a 4000x3000 photo, 4000/2 and 4000/4 are both at least 512, but 4000/8 = 500 is
    // not, so sample ends at 4 and the decode is about 1000x750. A side of 800 gives 800/2 = 400,
    // so sample stays at 1.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    // A second stream is opened because the first was used up and closed by the bounds pass.
    val source = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        ?: return@runCatching null
    // Continuing the example, 512/1000 = 0.512, so the 1000x750 decode is scaled to 512x384.
    val scale = MAX_IMAGE_SIDE.toFloat() / max(source.width, source.height)
    // Pictures already at or below 512 px are kept as they are and never enlarged.
    val bitmap = if (scale < 1f) {
        Bitmap.createScaledBitmap(
            source, (source.width * scale).roundToInt().coerceAtLeast(1),
            (source.height * scale).roundToInt().coerceAtLeast(1), true,
        )
    } else source
    val out = ByteArrayOutputStream()
    // The picture is JPEG-compressed at quality 80, so any transparency is lost.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
    // NO_WRAP leaves out line breaks, so the result is one unbroken string. A failure at any step
    // above makes the whole function return null.
    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()
