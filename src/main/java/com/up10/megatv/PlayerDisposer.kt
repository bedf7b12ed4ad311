/*
 * Disposal hook that releases the lazily created VLC player.
 */
package com.up10.megatv

import androidx.compose.runtime.DisposableEffectResult
import com.up10.megatv.player.VlcPlayer

/** libera a instância do VLC ao sair da composição, se é que ela chegou a ser criada. */
internal class PlayerDisposer(private val playerHolder: Lazy<VlcPlayer>) : DisposableEffectResult {
    override fun dispose() {
        // Reading value without this check would create a player just to release it.
        if (playerHolder.isInitialized()) playerHolder.value.release()
    }
}
