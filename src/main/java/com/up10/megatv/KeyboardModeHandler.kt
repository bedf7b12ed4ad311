package com.up10.megatv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import com.up10.megatv.ui.InputMode

/**
 * Detecta uso de teclado/D-pad (Tab / setas) e muda o InputMode.
 * Não consome o evento: retorna sempre false.
 */
internal val keyboardModeHandler: (KeyEvent) -> Boolean = {
    if (it.key == Key.Tab || it.key == Key.DirectionUp || it.key == Key.DirectionDown ||
        it.key == Key.DirectionLeft || it.key == Key.DirectionRight) InputMode.keyboard = true
    false
}
