/*
 * Holds the board colour schemes as a fixed list of light and dark square colours. The id of the
 * chosen scheme is kept in private preferences, and a version counter lets observers know when to
 * read it again.
 */
package com.example.chessapp.ui.theme

import android.content.Context
import androidx.compose.ui.graphics.Color
import com.example.chessapp.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class BoardTheme(val id: String, val nameRes: Int, val light: Color, val dark: Color)

/** The board colour scheme, kept in SharedPreferences "appearance". */
object BoardThemeStore {
    private const val KEY = "board_theme"

    /**
     * List order is display order, and the first entry is the fallback when nothing valid is
     * stored.
     */
    val themes = listOf(
        BoardTheme("green", R.string.board_theme_green, Color(0xFFEEEED2), Color(0xFF769656)),
        BoardTheme("wood", R.string.board_theme_wood, Color(0xFFF0D9B5), Color(0xFFB58863)),
        BoardTheme("blue", R.string.board_theme_blue, Color(0xFFDEE3E6), Color(0xFF8CA2AD)),
        BoardTheme("grey", R.string.board_theme_grey, Color(0xFFD9D9D9), Color(0xFF8A8A8A)),
    )

    private val _version = MutableStateFlow(0)
    /** Bumped on every change, so boards on screen re-read the scheme. */
    val version: StateFlow<Int> = _version

    private fun prefs(context: Context) = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)

    fun current(context: Context): BoardTheme {
        val id = prefs(context).getString(KEY, null)
        // A missing key and an id that is not in the list both fall back to the first theme.
        return themes.firstOrNull { it.id == id } ?: themes.first()
    }

    fun set(context: Context, id: String) {
        prefs(context).edit().putString(KEY, id).apply()
        // Incremented after the write; apply() updates the in-memory preferences at once, so a
        // current() call triggered by the new version already sees the new id.
        _version.value++
    }
}
