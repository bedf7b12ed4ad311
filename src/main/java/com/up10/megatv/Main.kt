/*
 * Program start: one window, the session start (saved account checked on IO), the licence gate,
 * and the root that draws the notice and OverlayHost over every screen.
 */
package com.up10.megatv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.up10.megatv.data.License
import com.up10.megatv.data.Repo
import com.up10.megatv.data.verifyAccount
import com.up10.megatv.ui.AppWindow
import com.up10.megatv.ui.C
import com.up10.megatv.ui.HomeScreen
import com.up10.megatv.ui.LicenseScreen
import com.up10.megatv.ui.LoginScreen
import com.up10.megatv.ui.OverlayHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens one 1280×800 window whose close request ends the whole application; every screen is drawn
 * inside it through Root.
 */
fun main() = application {
    Window(
        onCloseRequest = ::exitApplication, title = "MegaTV",
        state = rememberWindowState(size = DpSize(1280.dp, 800.dp)), onPreviewKeyEvent = keyboardModeHandler,
    ) {
        // Publishes the window on AppWindow before Root is composed; it runs again on each
        // recomposition of the window content.
        AppWindow.window = window
        // One AppState is remembered for the window's lifetime and shared by Root and every
        // screen, so a notice set anywhere shows here.
        Root(remember { AppState() })
    }
}

/** Etapas da sessão: verificando a conta salva, login, conteúdo. */
private enum class Stage { START, LOGIN, HOME }

@Composable
fun Root(app: AppState) = MaterialTheme(colors = darkColors(primary = C.Accent, background = C.Bg, surface = C.Surface)) {
    // Starts at START so a spinner shows until the second effect below decides between LOGIN and
    // HOME.
    var stage by remember { mutableStateOf(Stage.START) }
    // Set by HomeScreen's onBuy and cleared by LicenseScreen's onClose; while true, the licence
    // screen shows even when the licence is usable.
    var buying by remember { mutableStateOf(false) }
    // Runs once when Root enters composition. The licence work runs on IO, and refresh recomputes
    // License.status, whose change re-runs the gate in the when below.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { License.refresh(); activationCheck() }
    }
    LaunchedEffect(Unit) {
        // Repo.restore runs on the composition's dispatcher and only verifyAccount moves to IO;
        // only an explicit false result sends the user to login, and any other result goes home.
        stage = if (!Repo.restore()) Stage.LOGIN
        else if (withContext(Dispatchers.IO) { verifyAccount() } == false) Stage.LOGIN
        else Stage.HOME
    }
    // Keyed on the notice text, so a new notice cancels the previous wait and gets its full delay;
    // setting the same text again does not restart it, and null does nothing.
    LaunchedEffect(app.notice) { if (app.notice != null) clearNoticeAfterDelay(app) }
    Box(Modifier.fillMaxSize().background(C.Bg)) {
        when {
            // The licence gate comes first, so an unusable licence hides login and home whatever
            // the stage.
            !License.status.usable || buying -> LicenseScreen(app, onClose = { buying = false })
            stage == Stage.START -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = C.Accent)
            // Back is offered only when an account exists, so a first login cannot return to a
            // home with no account.
            stage == Stage.LOGIN -> LoginScreen(app, onDone = { stage = Stage.HOME },
                onBack = if (Repo.account != null) ({ stage = Stage.HOME }) else null)
            else -> HomeScreen(app, onLogin = { stage = Stage.LOGIN }, onBuy = { buying = true })
        }
        // Drawn after the screen in the same Box, so the notice lies on top at the bottom centre.
        app.notice?.let {
            Text(it, Modifier.align(Alignment.BottomCenter).padding(24.dp)
                .background(C.Card, RoundedCornerShape(8.dp)).padding(horizontal = 18.dp, vertical = 10.dp), color = C.Text)
        }
        // Drawn last, above both the screen and the notice; with no current overlay nothing is
        // drawn.
        OverlayHost.current?.let { key(it) { it() } } // um diálogo novo começa com estado novo
    }
}
