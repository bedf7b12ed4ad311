/*
 * Keeps one JSON object in memory, read once from the file when the Store is built and written out
 * whole after every put. A missing or unparseable file starts the store empty. All reads and
 * writes lock the Store instance, so a save always runs inside the same lock as the change it
 * persists. Typed getters return the default when a key is absent or holds a value of another
 * kind.
 */
package com.up10.megatv.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.lang.reflect.Type

/**
 * Persistent settings store backed by a JSON file (config.json), with typed
 * getters/putters. Every write is saved immediately.
 */
class Store(private val file: File) {
    companion object {
        /**
         * Shared settings instance, created on first access in AppDirs.home.
         */
        val settings: Store by lazy { Store(File(AppDirs.home, "config.json")) }
    }

    private val gson = Gson()
    private val data: JsonObject = runCatching {
        JsonParser.parseString(file.readText()).asJsonObject
    }.getOrDefault(JsonObject())

    @Synchronized
    fun getString(k: String): String? =
        data.get(k)?.let { if (it.isJsonNull) null else it.asString }

    @Synchronized
    fun getLong(k: String, def: Long = 0L): Long =
        runCatching { data.get(k)?.asLong }.getOrNull() ?: def

    @Synchronized
    fun getBool(k: String, def: Boolean = false): Boolean =
        runCatching { data.get(k)?.asBoolean }.getOrNull() ?: def

    @Synchronized
    fun putString(k: String, v: String?) {
        if (v == null) data.remove(k) else data.addProperty(k, v)
        save()
    }

    @Synchronized
    fun putLong(k: String, v: Long) { data.addProperty(k, v); save() }

    @Synchronized
    fun putBool(k: String, v: Boolean) { data.addProperty(k, v); save() }

    @Synchronized
    fun <T> getJson(k: String, type: Type): T? =
        runCatching { data.get(k)?.let { gson.fromJson<T>(it, type) } }.getOrNull()

    @Synchronized
    fun putJson(k: String, v: Any?) {
        if (v == null) data.remove(k) else data.add(k, gson.toJsonTree(v))
        save()
    }

    // Writes to a temp file first, then moves it over the real one; errors are ignored.
    private fun save() {
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(gson.toJson(data))
            // If the rename does not replace the existing file, that file is deleted and the
            // rename is tried again.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
    }
}
