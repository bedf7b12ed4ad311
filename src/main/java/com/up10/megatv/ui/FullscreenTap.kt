/*
 * Double-tap handler that ignores the tap Offset and asks for its bound channel to go fullscreen.
 */
package com.up10.megatv.ui

import androidx.compose.ui.geometry.Offset
import com.up10.megatv.data.LiveStream

internal class FullscreenTap(private val onFullscreen: (LiveStream) -> Unit, private val ch: LiveStream) :
    (Offset) -> Unit {
    override fun invoke(it: Offset) {
        onFullscreen(ch)
    }
}
