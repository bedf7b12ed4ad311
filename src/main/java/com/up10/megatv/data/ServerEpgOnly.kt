package com.up10.megatv.data

/**
 * Short EPG for a stream as returned by the server, decoded and sorted by start time.
 */
suspend fun loadServerEpgOnly(streamId: Int): List<Program> = (Repo.get<ShortEpgResponse>(
    Repo.api("get_short_epg",
        "stream_id" to "$streamId",
        "limit" to "30",
    ),
    ShortEpgResponse::class.java,
).listings ?: emptyList()).mapNotNull(Repo::decodeProgram).sortedBy { it.startMs }
