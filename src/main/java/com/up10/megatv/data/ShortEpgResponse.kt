/*
 * Gson model for a short EPG reply; missing listings deserialize as null.
 */
package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

data class ShortEpgResponse(@SerializedName("epg_listings") val listings: List<EpgListing>?)
