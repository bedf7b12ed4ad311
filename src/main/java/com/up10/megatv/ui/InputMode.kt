/*
 * Global Compose state for input mode; screens reading keyboard recompose when it flips.
 */
package com.up10.megatv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Modo de entrada: control remoto (por defecto) o teclado.
 */
object InputMode {
    var keyboard by mutableStateOf(false)
}
