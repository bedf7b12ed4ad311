/*
 * Single-tap handler that ignores where the tap landed and tunes its bound channel.
 */
package com.up10.megatv.ui

import androidx.compose.ui.geometry.Offset
import com.up10.megatv.data.LiveStream

internal class TuneTap(private val onTune: (LiveStream) -> Unit, private val ch: LiveStream) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        onTune(ch)
    }
}
