/*
 * Loads series info from the M3U playlist or the server API, and a missing playlist entry yields
 * an empty response.
 */
package com.up10.megatv.data

suspend fun loadSeriesInfo(id: Int): SeriesInfoResponse = if (Repo.isM3u) {
    M3uSource.seriesInfo(id) ?: SeriesInfoResponse(null, emptyMap())
} else {
    Repo.get(Repo.api("get_series_info", "series_id" to "$id"), SeriesInfoResponse::class.java)
}
