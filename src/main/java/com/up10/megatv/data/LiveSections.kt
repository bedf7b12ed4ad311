/*
 * Builds live TV sections from an M3U playlist or two API calls, then groups streams under
 * categories by category id.
 */
package com.up10.megatv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun liveSections(): List<Section<LiveStream>> = withContext(Dispatchers.IO) {
    val (cats, streams) = if (Repo.isM3u) {
        val p = M3uSource.load(Repo.http, Repo.base, AppDirs.cache); p.liveCats to p.live
    } else Repo.catalog("live", LiveStream::class.java) { coroutineScope {
        // Both requests run at once, and a failure in either cancels the other.
        val cd = async { Repo.get<List<Category>>(Repo.api("get_live_categories"), CategoryListType().type) }
        val sd = async { Repo.get<List<LiveStream>>(Repo.api("get_live_streams"), LiveStreamListType().type) }
        cd.await() to sd.await()
    } }
    Repo.group(cats, streams) { it.categoryId }
}
