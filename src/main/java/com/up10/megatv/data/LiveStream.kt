package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

/**
 * Holds one live channel read from JSON; Gson maps the snake_case keys onto these fields, and
 * nullable fields may be absent.
 */
data class LiveStream(
    val num: Int?, val name: String,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val icon: String?,
    @SerializedName("epg_channel_id") val epgChannelId: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("tv_archive") val tvArchive: Int?,
)
