/*
 * Resolves the data folder once and creates it: the megatv.home property first, then
 * APPDATA/MegaTV, then ~/.megatv. The cache folder is created again on every access if it is
 * missing.
 */
package com.up10.megatv.data

import java.io.File

/** Pasta de dados do app. */
object AppDirs {
    val home: File by lazy {
        val f = System.getProperty("megatv.home")?.let(::File)
            ?: System.getenv("APPDATA")?.let { File(it, "MegaTV") }
            ?: File(System.getProperty("user.home"), ".megatv")
        f.apply { mkdirs() }
    }
    val cache: File get() = File(home, "cache").apply { mkdirs() }
}
