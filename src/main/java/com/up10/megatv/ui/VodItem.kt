package com.up10.megatv.ui

import com.up10.megatv.data.SeriesItem
import com.up10.megatv.data.VodStream

/** Unified card for the VOD screen. Movies carry [movie]; series carry [series]. */
data class VodItem(
    val key: String, val title: String, val image: String?, val rating: String?,
    val added: Long, val categoryId: String?,
    val movie: VodStream? = null, val series: SeriesItem? = null,
)
