/*
 * One movie of the panel's get_vod_streams list (or of an M3U playlist); added is the Unix time in
 * seconds, as the panel sends it.
 */
package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

data class VodStream(
    val num: Int?, val name: String,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val icon: String?,
    val rating: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("container_extension") val extension: String?,
    val added: String? = null,
)
