/*
 * Binds one channel to onTune, so calling it with no arguments tunes that channel.
 */
package com.up10.megatv.ui

import com.up10.megatv.data.LiveStream

internal class TuneAction(private val onTune: (LiveStream) -> Unit, private val ch: LiveStream) : () -> Unit {
    override fun invoke() {
        onTune(ch)
    }
}
