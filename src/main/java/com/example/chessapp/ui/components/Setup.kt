/*
 * Shared building blocks of the game setup screens: a dimmed section heading, a wrapping row of
 * pill chips and a full-width segmented control. None of them keeps state. The caller passes the
 * selection in (selected or selectedIndex), receives taps through the callbacks and recomposes
 * with the new selection. The chosen chip or segment uses the green accent, and the others use the
 * panel border or no fill.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius

/**
 * Heading above a group of setup controls, in a dimmed white so it reads as a label rather than a
 * value.
 */
@Composable
fun SetupSectionLabel(text: String) {
    Text(
        text, modifier = Modifier.padding(top = 4.dp),
        color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelLarge,
    )
}

/** Chips that wrap onto further lines when the row is full. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SetupChipRow(content: @Composable RowScope.() -> Unit) {
    // FlowRow moves a chip to the next line once it no longer fits, with an 8 dp gap both between
    // chips and between lines.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@Composable
fun SetupChip(label: String, selected: Boolean, leadingDrawable: Int?, onClick: () -> Unit) {
    // RoundedCornerShape(50) rounds each corner by fifty percent of the size, which turns the chip
    // into a pill; the same shape clips the fill and draws the border.
    val shape = RoundedCornerShape(50)
    // selectable marks the chip as selected for accessibility and calls onClick on every tap, even
    // when the chip is already selected.
    Row(
        Modifier.clip(shape)
            .background(if (selected) chessGreen.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.1f))
            .border(1.dp, if (selected) chessGreen else panelBorder, shape)
            .selectable(selected, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (leadingDrawable != null) AppIcon(leadingDrawable, 16.dp)
        Text(label, color = Color.White, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun SetupSegmented(labels: List<String>, selectedIndex: Int, onSelected: (Int) -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Row(Modifier.fillMaxWidth().glass(shape).border(1.dp, panelBorder, shape).padding(4.dp)) {
        // Each segment gets weight 1, so all labels share the width equally whatever their length;
        // a selectedIndex that matches no label, such as -1, leaves every segment unhighlighted.
        labels.forEachIndexed { i, label ->
            Box(
                Modifier.weight(1f).clip(shape)
                    .background(if (i == selectedIndex) chessGreen else Color.Transparent)
                    .selectable(i == selectedIndex) { onSelected(i) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 keeps a long label from making its segment taller than the others.
                Text(label, color = Color.White, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
    }
}
