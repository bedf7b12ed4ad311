package com.up10.megatv.ui

import com.up10.megatv.data.LiveStream

/** Pedido de reprodução.
 *  live=true: conteúdo ao vivo.
 *  key: identificador opcional do item.
 *  seriesId: série a que o item pertence, se houver.
 *  channel: canal ao vivo de origem, se houver. */
data class PlayRequest(
    val title: String,
    val url: String,
    val live: Boolean,
    val key: String? = null,
    val image: String? = null,
    val startAt: Long = 0L,
    val seriesId: Int? = null,
    val channel: LiveStream? = null,
)
