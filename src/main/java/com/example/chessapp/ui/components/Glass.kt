/*
 * Shared building blocks for the app's dark, translucent look: a scaffold whose content scrolls
 * above a fixed bottom bar, cards and buttons drawn with the theme's glass, border and corner
 * radius, icon helpers, a progress row, and the three-tab bottom bar. Text and icons are white by
 * default, so these pieces expect the dark background the scaffold paints.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.ui.theme.appBackground
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius

/** Screen frame: dark background, a scrolling column, an optional title row and a bottom bar. */
@Composable
fun GlassScaffold(
    title: String,
    onBack: (() -> Unit)?,
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column holds the scroll area and the bottom bar. The gradient runs from a fixed
    // tone at the top to appBackground at the bottom.
    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1D2B2F), appBackground)))
    ) {
        // weight(1f) gives the scroll area all the height the bottom bar leaves, so the bar stays
        // outside the scroll and always visible. Padding comes after verticalScroll, so it scrolls
        // with the content.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header row is left out only when there is neither a title nor a back action; an
            // empty title with onBack still shows the arrow.
            if (title.isNotEmpty() || onBack != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (onBack != null) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = Color.White)
                        }
                    }
                    Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                }
            }
            // content runs in this ColumnScope, so its children get the 12dp spacing and scroll
            // together with the header.
            content()
        }
        bottomBar()
    }
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // glass and border share one shape, and the padding applied last keeps the content inset
    // inside both.
    Column(
        modifier.glass(shape).border(1.dp, panelBorder, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Filled green button. When disabled, the green drops to 30% alpha and the text to 50%, so it
    // still reads as the same button.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(uiCornerRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = chessGreen,
            contentColor = Color.White,
            disabledContainerColor = chessGreen.copy(alpha = 0.3f),
            disabledContentColor = Color.White.copy(alpha = 0.5f),
        ),
        content = content,
    )
}

@Composable
fun GlassOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Outlined companion to GlassButton, with a faint white fill and the panel border instead of
    // the green.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(uiCornerRadius),
        border = BorderStroke(1.dp, panelBorder),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White.copy(alpha = 0.06f),
            contentColor = Color.White,
            disabledContentColor = Color.White.copy(alpha = 0.4f),
        ),
        content = content,
    )
}

@Composable
fun AppIcon(res: Int, size: Dp = 24.dp, tint: Color = Color.White, modifier: Modifier = Modifier) {
    // contentDescription is null, so the icon is decorative; any meaning must come from text
    // beside it.
    Icon(painterResource(res), contentDescription = null, modifier = modifier.size(size), tint = tint)
}

/** An icon placed before a label; it brings its own gap to the label. */
@Composable
fun ButtonIcon(resourceId: Int, tint: Color = Color.White, size: Dp = 18.dp) {
    // The 6dp end padding is the gap, so a label can follow directly without a Spacer.
    AppIcon(resourceId, size, tint, Modifier.padding(end = 6.dp))
}

@Composable
fun GlassProgress(label: String) {
    // An 18dp spinner with a 2dp stroke sits 10dp from its label.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        Text(label, color = Color.White, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Selects which item AppBottomBar highlights.
 */
enum class BottomTab { HOME, FRIENDS, SETTINGS }

@Composable
fun AppBottomBar(tab: BottomTab, onHome: () -> Unit, onFriends: () -> Unit, onSettings: () -> Unit) {
    // A translucent black strip across the full width; each item takes an equal share through
    // weight.
    Row(
        Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.35f)).padding(vertical = 6.dp)
    ) {
        BarItem(R.drawable.ic_home, stringResource(R.string.tab_home), tab == BottomTab.HOME, onHome)
        BarItem(R.drawable.ic_communication, stringResource(R.string.tab_friends), tab == BottomTab.FRIENDS, onFriends)
        BarItem(R.drawable.ic_go_settings, stringResource(R.string.tab_settings), tab == BottomTab.SETTINGS, onSettings)
    }
}

@Composable
private fun RowScope.BarItem(icon: Int, label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected item is drawn in chessGreen and the others in 70% white.
    val color = if (selected) chessGreen else Color.White.copy(alpha = 0.7f)
    // The whole column is clickable, so both the icon and the label respond. Padding after
    // clickable lies inside the touch area.
    Column(
        Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(icon, 22.dp, color)
        Text(label, color = color, style = MaterialTheme.typography.labelSmall)
    }
}
