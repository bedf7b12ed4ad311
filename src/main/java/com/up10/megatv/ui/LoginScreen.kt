/*
 * Login: a panel (server, user, password, with the recent servers to pick) or an M3U link. The
 * login runs on Dispatchers.IO; its thrown message is shown as it comes.
 */
package com.up10.megatv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.up10.megatv.AppState
import com.up10.megatv.data.Repo
import com.up10.megatv.data.loginPanel
import com.up10.megatv.data.loginM3uLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds every form field in remembered state and sends both modes through one submit path. A
 * successful login sets app.notice and calls onDone. A thrown exception puts its message in error.
 * When onBack is null, no Voltar button is drawn.
 */
@Composable
fun LoginScreen(app: AppState, onDone: () -> Unit, onBack: (() -> Unit)?) {
    var m3u by remember { mutableStateOf(false) }
    // Starts from the last entry of Repo.savedServers(). With no saved servers, lastOrNull() gives
    // null and orEmpty() turns it into an empty field.
    var server by remember { mutableStateOf(Repo.savedServers().lastOrNull().orEmpty()) }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The Entrar button and every field's onDone share this one lambda. The busy check stops a
    // second press or Enter from launching another login while one is still running.
    val submit: () -> Unit = submit@{
        if (busy) return@submit
        val empty = if (m3u) link.isBlank() else server.isBlank() || user.isBlank() || pass.isBlank()
        if (empty) { error = if (m3u) "Informe o link da lista M3U." else "Preencha servidor, usuário e senha."; return@submit }
        // The old error is cleared before the launch, so a message from an earlier attempt does
        // not stay on screen while the new one runs.
        busy = true; error = null
        scope.launch {
            // The login runs on Dispatchers.IO. Anything it throws comes back through runCatching
            // into this coroutine, where error is set. When the exception has no message, the
            // fixed Portuguese text is used.
            runCatching { withContext(Dispatchers.IO) { if (m3u) loginM3uLink(link) else loginPanel(server, user, pass) } }
                .onSuccess { app.notice = "Conectado: ${Repo.account?.label}"; onDone() }
                .onFailure { error = it.message ?: "Não foi possível entrar" }
            // Runs after either outcome, so the button is enabled again after a failure.
            busy = false
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(440.dp).background(C.Panel, RoundedCornerShape(14.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("MegaTV", color = C.Accent, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching mode clears the error but keeps what was typed in both modes.
                AppButton("Servidor", if (!m3u) Btn.PRIMARY else Btn.SECONDARY) { m3u = false; error = null }
                AppButton("Lista M3U", if (m3u) Btn.PRIMARY else Btn.SECONDARY) { m3u = true; error = null }
            }
            if (m3u) {
                Field(link, { link = it }, "Link da lista (M3U)", Modifier.fillMaxWidth(), onDone = submit)
            } else {
                Field(server, { server = it }, "Servidor (http://endereco:porta)", Modifier.fillMaxWidth(), onDone = submit)
                val saved = Repo.savedServers().reversed()
                if (saved.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    saved.take(3).forEach { s -> AppButton(s.substringAfter("://").take(24), Btn.GHOST) { server = s } }
                }
                Field(user, { user = it }, "Usuário", Modifier.fillMaxWidth(), onDone = submit)
                Field(pass, { pass = it }, "Senha", Modifier.fillMaxWidth(), secret = true, onDone = submit)
            }
            error?.let { Text(it, color = C.Live, fontSize = 13.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // While busy the button is disabled and reads "Entrando…". Submit also refuses to
                // run while busy.
                AppButton(if (busy) "Entrando…" else "Entrar", enabled = !busy, onClick = submit)
                onBack?.let { AppButton("Voltar", Btn.GHOST, enabled = !busy, onClick = it) }
            }
        }
    }
}
