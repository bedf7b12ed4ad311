/*
 * Holds the current Swing window in a volatile global reference.
 */
package com.up10.megatv.ui

import java.awt.Window

/** Ventana Swing de la aplicación */
object AppWindow {
    @Volatile var window: Window? = null
}
