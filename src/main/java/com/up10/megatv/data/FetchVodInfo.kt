/*
 * Returns VOD details from the shared cache or the API; null means an M3U account or a failed,
 * uncached request.
 */
package com.up10.megatv.data

internal suspend fun fetchVodInfo(id: Int): VodInfo? {
    if (Repo.isM3u) return null

    var info = Repo.vodInfoCache[id]
    if (info == null) {
        info = runCatching {
            Repo.get<VodInfoResponse>(
                Repo.api(
                    "get_vod_info",
                    "vod_id" to id.toString()
                ),
                VodInfoResponse::class.java
            ).info
        }.getOrNull()
        if (info != null) {
            // Past 500 entries the whole cache is dropped.
            if (Repo.vodInfoCache.size > 500) Repo.vodInfoCache.clear()
            Repo.vodInfoCache[id] = info
        }
    }
    return info
}
