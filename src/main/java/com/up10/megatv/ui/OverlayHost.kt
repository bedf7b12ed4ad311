/*
 * Keeps at most one composable in snapshot state, so any UI reading current recomposes when it is
 * replaced or cleared.
 */
package com.up10.megatv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App-level overlay slot: só um conteúdo por vez (null = nada sobreposto). */
object OverlayHost {
    var current by mutableStateOf<(@Composable () -> Unit)?>(null)
}
