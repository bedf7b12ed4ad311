/*
 * Shows a trailer in its own browser window and brings the app back to the front when that window
 * ends on its own. play first calls close, then launches a Chromium app-mode process and stores it
 * in proc, or opens the default browser instead. A daemon thread waits on the process and calls
 * backToApp only if proc still refers to it. close clears proc before killing the process, so that
 * waiting thread does nothing. A shutdown hook destroys any process still held.
 */
package com.up10.megatv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.up10.megatv.data.AppDirs
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/** App-global que mostra o trailer (YouTube) do filme em uma janela de navegador própria.
 *
 *  [play] abre uma janela Edge/Chrome em modo app (--app=) com perfil próprio e acompanha o
 *  processo. [close] MATA o processo do navegador e seus filhos. Fallback: sem Edge/Chrome
 *  (ou se o processo não inicia) abre o trailer no navegador padrão. */
object Trailer {

    /**
     * Holds the title of the trailer being shown, so the UI can observe it; play sets it, and
     * close and backToApp clear it.
     */
    var open by mutableStateOf<String?>(null)
        private set

    @Volatile private var proc: Process? = null

    /** Incrementa cada vez que a janela do trailer termina sozinha e o app volta à frente.
     *  (close() não incrementa.) */
    @Volatile var returns = 0
        private set

    /** A janela do trailer está aberta e a gente acompanha o fechamento dela. */
    val tracking: Boolean get() = proc != null

    /**
     * Only the top browser process is destroyed here, not its descendants.
     */
    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            try { proc?.destroy() } catch (_: Throwable) {}
        })
    }

    fun url(t: String): String = if (t.startsWith("http")) t else "https://www.youtube.com/watch?v=$t"

    /** Edge/Chrome instalado; a propriedade megatv.trailerBrowser tem prioridade. */
    private fun browser(): String? {
        // The property is returned without checking that the file exists.
        System.getProperty("megatv.trailerBrowser")?.let { return it }
        val pf86 = System.getenv("ProgramFiles(x86)")
        val pf = System.getenv("ProgramFiles")
        val local = System.getenv("LOCALAPPDATA")
        // Candidates are checked in order: Edge (x86), Edge, Chrome, Chrome (x86), then the
        // per-user Chrome. Null environment variables drop out, and the result is null if no file
        // exists.
        return listOf(
            pf86?.let { "$it\\Microsoft\\Edge\\Application\\msedge.exe" },
            pf?.let { "$it\\Microsoft\\Edge\\Application\\msedge.exe" },
            pf?.let { "$it\\Google\\Chrome\\Application\\chrome.exe" },
            pf86?.let { "$it\\Google\\Chrome\\Application\\chrome.exe" },
            local?.let { "$it\\Google\\Chrome\\Application\\chrome.exe" },
        ).firstNotNullOfOrNull { p -> p?.takeIf { File(it).exists() } }
    }

    /** Comando da janela de navegador do trailer: modo app do Chromium (--app=URL, sem
     *  abas/omnibox), perfil próprio, janela 1280x760, autoplay liberado. */
    fun command(exe: String, t: String) = listOf(
        exe, "--app=${url(t)}",
        "--user-data-dir=${File(AppDirs.home, "janela-trailer").absolutePath}",
        "--window-size=1280,760", "--autoplay-policy=no-user-gesture-required",
        "--no-first-run", "--no-default-browser-check",
    )

    fun play(trailer: String, title: String) {
        close()                              // só uma janela de trailer por vez
        open = title
        // In the fallback, proc stays null and no waiting thread starts, so tracking is false.
        val exe = browser() ?: run { openBrowser(url(trailer)); return }
        val p = try {
            // Output is merged and discarded so the child never stalls on a full, unread pipe.
            ProcessBuilder(command(exe, trailer)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        } catch (_: Throwable) { openBrowser(url(trailer)); return }
        proc = p
        // Se o processo termina sem ter sido fechado por close(), o app volta à frente sozinho.
        thread(name = "trailer", isDaemon = true) {
            try { p.waitFor() } catch (_: Throwable) {}
            // The identity check skips backToApp when close or a later play has already replaced
            // proc.
            if (proc === p) { proc = null; backToApp() }
        }
    }

    /** Mata a janela do trailer (processo e descendentes). */
    fun close() {
        proc?.let {
            proc = null                      // assim a thread de espera não chama backToApp
            // Helper processes are killed before the main one; all failures are ignored.
            try { it.descendants().forEach { c -> c.destroy() }; it.destroy() } catch (_: Throwable) {}
        }
        open = null
    }

    /** Traz a janela do app de volta: restaura se estiver minimizada e manda à frente
     *  (always-on-top só por um instante). Roda na EDT. */
    fun backToApp() {
        open = null
        returns++
        SwingUtilities.invokeLater {
            val f = AppWindow.window as? Frame
            // Clearing only the ICONIFIED bit keeps other state, e.g. ICONIFIED|MAXIMIZED_BOTH
            // becomes MAXIMIZED_BOTH.
            if (f != null && (f.extendedState and Frame.ICONIFIED) != 0)
                f.extendedState = f.extendedState and Frame.ICONIFIED.inv()
            // Briefly turning on always-on-top pulls the window above the browser, then turning it
            // off stops it from staying pinned.
            AppWindow.window?.apply { isAlwaysOnTop = true; toFront(); requestFocus(); isAlwaysOnTop = false }
        }
    }
}
