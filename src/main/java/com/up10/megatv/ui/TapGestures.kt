/*
 * Listens for taps on a pointer input scope: a single tap tunes the channel, a double tap shows it
 * fullscreen.
 */
package com.up10.megatv.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.up10.megatv.data.LiveStream

internal suspend fun PointerInputScope.handleTapGestures(onFullscreen: (LiveStream) -> Unit, ch: LiveStream, onTune: (LiveStream) -> Unit) {
    // Because onDoubleTap is set, a single tap is reported only after the double-tap timeout has
    // passed.
    detectTapGestures(onDoubleTap = FullscreenTap(onFullscreen = onFullscreen, ch = ch), onTap = TuneTap(onTune, ch))
}
