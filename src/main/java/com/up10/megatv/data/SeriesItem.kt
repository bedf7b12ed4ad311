/*
 * Series entry read by Gson; SerializedName maps the snake_case JSON keys onto these properties.
 */
package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

/**
 * Only name and seriesId are non-nullable; defaulted fields are null when omitted in Kotlin.
 */
data class SeriesItem(
    val num: Int?, val name: String,
    @SerializedName("series_id") val seriesId: Int,
    val cover: String?,
    @SerializedName("backdrop_path") val backdrop: List<String>? = null,
    val plot: String?, val genre: String?, val rating: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("youtube_trailer") val youtubeTrailer: String? = null,
    val releaseDate: String? = null,
    @SerializedName("last_modified") val lastModified: String? = null,
)
