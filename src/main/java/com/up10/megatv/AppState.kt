/*
 * App-wide UI state shared by the screens.
 */
package com.up10.megatv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Estado global da interface: o aviso mostrado no rodapé (some sozinho depois de 6 s). */
class AppState {
    var notice by mutableStateOf<String?>(null)
}
