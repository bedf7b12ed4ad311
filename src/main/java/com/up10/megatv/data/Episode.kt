/*
 * Holds one series episode parsed by Gson, with snake_case JSON keys mapped through
 * SerializedName.
 */
package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

data class Episode(
    val id: String,
    @SerializedName("episode_num") val episodeNum: Int?,
    val title: String?,
    @SerializedName("container_extension") val extension: String?,
    val season: Int?,
    val info: EpisodeInfo?
)
