/*
 * Builds series sections on the IO dispatcher from categories and series that come either from the
 * parsed M3U playlist or from two server calls, then groups the series under their categories by
 * category id.
 */
package com.up10.megatv.data

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun loadSeriesSections(): List<Section<SeriesItem>> = withContext(Dispatchers.IO) {
    val (cats, series) = if (Repo.isM3u) {
        val pl = M3uSource.load(Repo.http, Repo.base, AppDirs.cache)
        pl.seriesCats to pl.series
    } else Repo.catalog("series", SeriesItem::class.java) {
        // Both lists are fetched concurrently, and coroutineScope waits for both and cancels the
        // other request if one fails.
        coroutineScope {
            val c = async { Repo.get<List<Category>>(Repo.api("get_series_categories"), object : TypeToken<List<Category>>() {}.type) }
            val s = async { Repo.get<List<SeriesItem>>(Repo.api("get_series"), object : TypeToken<List<SeriesItem>>() {}.type) }
            c.await() to s.await()
        }
    }
    Repo.group(cats, series) { it.categoryId }
}
