/*
 * Keeps the list of past network opponents. Every call parses the whole stored JSON array again
 * and every change writes it back whole, so the read-modify-write methods are synchronized on the
 * object to keep concurrent updates from losing each other. Before init there is nothing to read:
 * list is empty and writes do nothing.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

data class FriendEntry(
    val userId: String,
    val name: String,
    val elo: Int,
    val avatarBase64: String?,
    val backgroundBase64: String?,
    val favorite: Boolean,
    val lastPlayedMs: Long,
)

/** Opponents of network games, kept as one JSON array in SharedPreferences "friends". */
object FriendsStore {
    private const val KEY = "list"

    /**
     * Null until init.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("friends", Context.MODE_PRIVATE)
    }

    @Synchronized
    fun list(): List<FriendEntry> {
        val array = JSONArray(prefs?.getString(KEY, null) ?: "[]")
        // A stored entry lacking a required field makes the getter throw JSONException, failing
        // the whole list.
        return (0 until array.length()).map { array.getJSONObject(it).toEntry() }
    }

    /**
     * An unknown id saves the list unchanged.
     */
    @Synchronized
    fun toggleFavorite(userId: String) =
        save(list().map { if (it.userId == userId) it.copy(favorite = !it.favorite) else it })

    /** Inserts or updates the opponent; the favourite mark is kept. */
    @Synchronized
    fun recordGame(userId: String, name: String, elo: Int, avatarBase64: String?, backgroundBase64: String?) {
        val old = list()
        val favorite = old.any { it.userId == userId && it.favorite }
        // Every earlier entry for the id is dropped and the new one appended, so the list runs
        // from least to most recently recorded opponent.
        save(old.filter { it.userId != userId } +
            FriendEntry(userId, name, elo, avatarBase64, backgroundBase64, favorite, System.currentTimeMillis()))
    }

    private fun save(entries: List<FriendEntry>) {
        val array = JSONArray()
        entries.forEach { array.put(it.toJson()) }
        prefs?.edit { putString(KEY, array.toString()) }
    }

    // A null put leaves the key out; isNull reads it back as null.
    private fun FriendEntry.toJson() = JSONObject()
        .put("id", userId).put("name", name).put("elo", elo)
        .put("avatar", avatarBase64).put("background", backgroundBase64)
        .put("favorite", favorite).put("lastPlayed", lastPlayedMs)

    private fun JSONObject.toEntry() = FriendEntry(
        userId = getString("id"),
        name = getString("name"),
        elo = getInt("elo"),
        avatarBase64 = if (isNull("avatar")) null else getString("avatar"),
        backgroundBase64 = if (isNull("background")) null else getString("background"),
        favorite = getBoolean("favorite"),
        lastPlayedMs = getLong("lastPlayed"),
    )
}
