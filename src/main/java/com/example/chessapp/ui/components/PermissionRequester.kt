/*
 * Lets a screen request runtime permissions behind a rationale dialog. The returned lambda reports
 * success at once when everything is already granted; otherwise it sets asking, which shows the
 * dialog on the next composition. Continue closes the dialog and launches the system request,
 * whose result map becomes onResult's Boolean, while cancel or dismiss reports false.
 */
package com.example.chessapp.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius

/**
 * Returns a function that asks for [permissions]: it explains why in a dialog, then opens the
 * system request. [onResult] gets true when all are granted (at once when nothing is missing).
 */
@Composable
fun rememberPermissionRequester(
    permissions: List<String>,
    title: String,
    rationale: String,
    onResult: (Boolean) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // Reading the latest onResult keeps the launcher callback and the cancel action from calling a
    // stale lambda after recomposition.
    val result by rememberUpdatedState(onResult)
    // Drives the dialog; the flag lasts only while this composable stays in composition.
    var asking by remember { mutableStateOf(false) }
    // Every value must be true; for example, {A: true, B: false} gives false.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        // An empty map means the request was cancelled.
        result(granted.isNotEmpty() && granted.values.all { it })
    }
    if (asking) {
        val shape = RoundedCornerShape(uiCornerRadius)
        // Shared by the cancel button and dismissal: it closes the dialog and reports false.
        val cancel = { asking = false; result(false) }
        Dialog(onDismissRequest = cancel) {
            Column(
                Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text(rationale, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GlassOutlinedButton(onClick = cancel, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.cancel))
                    }
                    // Closes the dialog before launching, so it is gone while the system prompt
                    // shows; the answer arrives through the launcher callback.
                    GlassButton(
                        onClick = { asking = false; launcher.launch(permissions.toTypedArray()) },
                        modifier = Modifier.weight(1f),
                    ) { Text(stringResource(R.string.perm_continue)) }
                }
            }
        }
    }
    // The check runs on every call, so a permission granted in system settings since the last call
    // skips the dialog.
    return { if (AppPermissions.allGranted(context, permissions)) result(true) else asking = true }
}
