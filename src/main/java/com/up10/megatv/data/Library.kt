/*
 * Keeps favorites and watch progress for one account in Compose snapshot maps that the UI can
 * observe. Every change is saved as JSON in Store.settings, under a key that ends with the account
 * id. Call loadFor first so the account id is set and the maps are filled. toggleFav and
 * savePosition write the whole map again on every call.
 */
package com.up10.megatv.data

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.reflect.TypeToken

/** Mis favoritos y "seguir viendo" guardados por cuenta. */
object Library {
    /**
     * Maps a key to the time in ms when it was made a favorite.
     */
    val favorites: SnapshotStateMap<String, Long> = mutableStateMapOf<String, Long>()
    data class Watch(
        val key: String,
        val title: String,
        val image: String?,
        val posMs: Long,
        val durMs: Long,
        val at: Long,
        val url: String,
        val seriesId: Int? = null
    )
    val watching: SnapshotStateMap<String, Watch> = mutableStateMapOf<String, Watch>()

    private val favType = object : TypeToken<Map<String, Long>>() {}.type
    private val watchType = object : TypeToken<Map<String, Watch>>() {}.type

    // Los datos se guardan POR CUENTA.
    @Volatile private var accountId = ""
    private fun favKey() = "favorites@$accountId"
    private fun watchKey() = "watching@$accountId"

    fun load() {}

    /**
     * Both maps are cleared before reading, so entries never carry over from one account to
     * another. The old global keys are copied only when this account has neither map and the flag
     * is unset. This means only the first account loaded after the flag is set receives them.
     */
    fun loadFor(accountId: String) {
        this.accountId = accountId
        favorites.clear()
        watching.clear()
        val s = Store.settings
        var fav: Map<String, Long>? = s.getJson(favKey(), favType)
        var watch: Map<String, Watch>? = s.getJson(watchKey(), watchType)
        // Migración: lo guardado con la clave global se copia una vez.
        if (fav == null && watch == null && !s.getBool("library_migrated")) {
            fav = s.getJson("favorites", favType)
            watch = s.getJson("watching", watchType)
            s.putBool("library_migrated", true)
            fav?.let { s.putJson(favKey(), it) }
            watch?.let { s.putJson(watchKey(), it) }
        }
        fav?.let { favorites.putAll(it) }
        watch?.let { watching.putAll(it) }
    }

    fun isFav(key: String) = favorites.containsKey(key)
    fun toggleFav(key: String) {
        // remove returns null when the key is missing, so a new key is added with the current time
        // and an existing key is dropped.
        if (favorites.remove(key) == null) favorites[key] = System.currentTimeMillis()
        Store.settings.putJson(favKey(), favorites.toMap())
    }

    fun savePosition(w: Watch) {
        // With durMs 3,600,000 and posMs 3,550,000, the position is past 3,510,000, so the entry
        // is removed as finished. A posMs of 30,000 or less leaves any existing entry unchanged.
        // When durMs is 0, no finish check is made.
        if (w.durMs > 0 && w.posMs > w.durMs - 90_000) watching.remove(w.key)
        else if (w.posMs > 30_000) watching[w.key] = w
        Store.settings.putJson(watchKey(), watching.toMap())
    }

    fun continueList(): List<Watch> = watching.values.sortedByDescending { it.at }.take(20)
}
