/*
 * Nullable server details read by Gson; the JSON key server_protocol fills protocol.
 */
package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

data class ServerInfo(
    val url: String?, val port: String?,
    @SerializedName("server_protocol") val protocol: String?,
    val timezone: String?,
)
