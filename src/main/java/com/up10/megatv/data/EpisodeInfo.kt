/*
 * Holds an episode's details read from JSON and picks the first of image, then coverBig, that
 * passes validImage.
 */
package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

data class EpisodeInfo(
    val plot: String?,
    @SerializedName("movie_image") val image: String?,
    val duration: String?,
    @SerializedName("cover_big") val coverBig: String? = null
) { fun getBestImage(): String? = listOf(image, coverBig).firstOrNull { validImage(it) } }
