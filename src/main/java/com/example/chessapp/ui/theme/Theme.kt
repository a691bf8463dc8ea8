/*
 * App-wide colours, sizes and Material setup: a dark colour scheme with the green accent as
 * primary, a glass panel modifier, and outlined text field colours for white text on the dark
 * panels. The setup components and the screens import these values directly.
 */
package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val chessGreen = Color(0xFF4F8A5B)
val panelBorder = Color.White.copy(alpha = 0.18f)
val uiCornerRadius = 18.dp
val appBackground = Color(0xFF0E1517)

/** Translucent dark panel; opaque enough to read on its own inside a dialog window. */
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(Color(0xE61B2528))

/**
 * White text, cursor and placeholders for text fields on glass panels; the border turns green when
 * the field is focused.
 */
@Composable
fun whiteOutlinedTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Color.White,
    focusedBorderColor = chessGreen,
    unfocusedBorderColor = panelBorder,
    focusedPlaceholderColor = Color.White.copy(alpha = 0.5f),
    unfocusedPlaceholderColor = Color.White.copy(alpha = 0.5f),
)

@Composable
fun ChessAppTheme(content: @Composable () -> Unit) {
    // Background and surface share one colour, so Material surfaces blend into the app background.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = chessGreen,
            onPrimary = Color.White,
            background = appBackground,
            surface = appBackground,
        ),
        content = content,
    )
}
