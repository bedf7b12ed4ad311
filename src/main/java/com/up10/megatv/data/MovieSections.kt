/*
 * Builds movie sections on IO, taking VOD from the cached playlist for M3U accounts and from the
 * panel catalog otherwise, grouped by category id.
 */
package com.up10.megatv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun movieSections(): List<Section<VodStream>> = withContext(Dispatchers.IO) {
    val (cats, streams) = if (Repo.isM3u) M3uSource.load(Repo.http, Repo.base, AppDirs.cache).let { it.vodCats to it.vod }
        else Repo.catalog("vod", VodStream::class.java) { fetchCategoriesAndStreams() }
    Repo.group(cats, streams) { it.categoryId }
}
