/*
 * Reads and writes the player's own profile. get builds a fresh Profile from the stored keys on
 * every call, falling back field by field to defaults: an empty id, a default name, 1200 elo, no
 * images and no level chosen. Every setter does nothing until init has run.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

data class Profile(
    val playerId: String,
    val name: String,
    val elo: Int,
    val avatarBase64: String?,
    val backgroundBase64: String?,
    val levelChosen: Boolean,
)

/** The player's own profile (SharedPreferences "profile"). Before init, get() gives the defaults. */
object ProfileStore {
    private const val ID = "id"
    private const val NAME = "name"
    private const val ELO = "elo"
    private const val AVATAR = "avatar"
    private const val BACKGROUND = "background"
    private const val LEVEL_CHOSEN = "level_chosen"

    /**
     * Null until init.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences("profile", Context.MODE_PRIVATE)
        // The id is made once and kept for good: friends and known keys are filed under it.
        if (!p.contains(ID)) p.edit { putString(ID, UUID.randomUUID().toString()) }
        // prefs is set only after the id is stored, so get never sees a store without one.
        prefs = p
    }

    fun get(): Profile {
        val p = prefs
        return Profile(
            playerId = p?.getString(ID, null) ?: "",
            name = p?.getString(NAME, null) ?: "Игрок",
            elo = p?.getInt(ELO, 1200) ?: 1200,
            avatarBase64 = p?.getString(AVATAR, null),
            backgroundBase64 = p?.getString(BACKGROUND, null),
            levelChosen = p?.getBoolean(LEVEL_CHOSEN, false) ?: false,
        )
    }

    fun setName(name: String) = put(NAME, name)

    fun setAvatar(base64: String?) = put(AVATAR, base64)

    fun setBackground(base64: String?) = put(BACKGROUND, base64)

    /**
     * Removes the stored avatar, so get reports null again.
     */
    fun resetAvatarToDefault() = setAvatar(null)

    fun setStartingElo(elo: Int) {
        // Elo and the chosen flag go in one edit, so neither is saved without the other.
        prefs?.edit { putInt(ELO, elo); putBoolean(LEVEL_CHOSEN, true) }
    }

    // A null value removes the key, which brings back the default.
    private fun put(key: String, value: String?) {
        prefs?.edit { if (value == null) remove(key) else putString(key, value) }
    }
}
