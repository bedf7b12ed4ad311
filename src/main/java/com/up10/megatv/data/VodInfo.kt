/*
 * Movie details from get_vod_info, which answers {"info": {…}, "movie_data": {…}}; panels send
 * "info": [] when they have none, which reads as null.
 */
package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

data class VodInfo(
    val plot: String?, val genre: String?, val duration: String?, val rating: String?,
    @SerializedName("youtube_trailer") val youtubeTrailer: String?,
    @SerializedName("movie_image") val image: String?,
)

data class VodInfoResponse(val info: VodInfo?)
