package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

/** Programa do guia (EPG) de um canal. */
data class EpgListing(
    val title: String?,
    val description: String?,
    @SerializedName("start_timestamp") val startTs: String?,
    @SerializedName("stop_timestamp") val stopTs: String?
)
