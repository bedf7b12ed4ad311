/*
 * Opens a URL in the system's default browser.
 */
package com.up10.megatv.ui

import java.awt.Desktop
import java.net.URI

/** Abre [url] no navegador padrão; falhas (sem navegador, sem ambiente gráfico) são ignoradas. */
internal fun openBrowser(url: String) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
