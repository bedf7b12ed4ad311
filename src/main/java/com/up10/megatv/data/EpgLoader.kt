/*
 * Serves a live channel's guide on the IO dispatcher, trying a fresh entry in Repo's per-stream
 * cache first, then a server fetch merged and cached, then any older cached list.
 */
package com.up10.megatv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the guide for a live channel. */
suspend fun epg(streamId: Int): List<Program> = withContext(Dispatchers.IO) {
    if (Repo.isM3u) return@withContext emptyList()  // M3U sources get no guide
    val now = System.currentTimeMillis()
    // Return a cached guide only when it is fresh (under 10 minutes old) and is either empty
    // or still carries a programme that has not ended yet.
    Repo.epgCache[streamId]?.let { (ts, cached) ->
        val fresh = now - ts < 600_000L
        // An empty list passes this check, so a channel with no guide is fetched again only once
        // its entry is ten minutes old.
        val airingOrUpcoming = cached.isEmpty() || cached.any { it.endMs > now }
        if (fresh && airingOrUpcoming) return@withContext cached
    }
    // Fetch the server guide; on any failure fall back to the previous cache entry, stale or not.
    val server = runCatching { Repo.serverEpgOnly(streamId) }
    // The merged list, not the raw server data, is cached and stamped with a time read after the
    // fetch.
    server.onSuccess { data -> return@withContext Repo.mergeEpg(streamId, data).also { Repo.epgCache[streamId] = System.currentTimeMillis() to it } }
    Repo.epgCache[streamId]?.second ?: emptyList()
}
