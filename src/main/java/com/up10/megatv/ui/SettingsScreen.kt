/*
 * Ajustes: the saved accounts (switch, rename, remove, add, log out), refreshing the lists, and the
 * parental control (PIN, on/off, hiding, per-category locks), which is changed only while unlocked.
 */
package com.up10.megatv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.up10.megatv.AppState
import com.up10.megatv.data.Category
import com.up10.megatv.data.Parental
import com.up10.megatv.data.Repo
import com.up10.megatv.data.TitleClean
import com.up10.megatv.data.liveSections
import com.up10.megatv.data.loadSeriesSections
import com.up10.megatv.data.movieSections
import kotlinx.coroutines.launch

/**
 * Shows a snapshot of Repo.accounts() that is reloaded by hand after each rename or remove. busy
 * holds the progress text, or null when idle. While it is non-null, the Entrar button on every row
 * is disabled.
 */
@Composable
fun SettingsScreen(app: AppState, onLogin: () -> Unit, onRefresh: () -> Unit) {
    val accounts = remember { mutableStateOf(Repo.accounts()) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Heading("Contas")
        // The row matching Repo.account by id is the current account. It gets the dot and accent
        // colour, and neither Entrar nor Remover is shown for it.
        accounts.value.forEach { a ->
            val current = a.id == Repo.account?.id
            Row(
                Modifier.fillMaxWidth().background(C.Card, RoundedCornerShape(8.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text((if (current) "● " else "") + a.label, color = if (current) C.Accent else C.Text)
                Text(if (a.m3u) "lista M3U" else a.user, color = C.TextDim, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                if (!current) AppButton("Entrar", Btn.SECONDARY, enabled = busy.value == null) {
                    busy.value = "Entrando em ${a.label}…"; err.value = null
                    // The notice callback and the three state holders are passed to switchAccount
                    // so it can update the list, the error and the busy text itself.
                    scope.launch { switchAccount(a, { app.notice = "Conta trocada: ${it.label}" }, accounts, err, busy) }
                }
                AppButton("Renomear", Btn.GHOST) {
                    // The callback returns null after renaming and reloading the list. In
                    // askText's callbacks here, null closes the dialog and a string keeps it open.
                    askText("Renomear conta", "Nome", a.label) { Repo.renameAccount(a, it); accounts.value = Repo.accounts(); null }
                }
                if (!current) AppButton("Remover", Btn.GHOST) { Repo.removeAccount(a); accounts.value = Repo.accounts() }
            }
        }
        busy.value?.let { Text(it, color = C.TextDim) }
        err.value?.let { Text(it, color = C.Live) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppButton("Adicionar conta", Btn.SECONDARY, onClick = onLogin)
            // The logout happens first and the login screen opens after it.
            AppButton("Sair da conta", Btn.SECONDARY) { Repo.logout(); onLogin() }
            AppButton("Atualizar listas", Btn.SECONDARY, onClick = onRefresh)
        }
        ParentalSettings(app)
    }
}

/** Pede o PIN novo duas vezes; [then] roda depois de salvo. */
private fun newPin(app: AppState, then: () -> Unit = {}) = askText("Novo PIN", "PIN (4 a 8 números)", secret = true) { p1 ->
    if (p1.length < 4) return@askText "O PIN precisa de 4 a 8 números"
    // The second dialog opens from inside the first one's callback. The PIN is stored only when
    // both entries match, and then runs after that. At this step only a length under 4 is
    // rejected.
    askText("Repita o PIN", "PIN", secret = true) { p2 ->
        if (p2 != p1) "Os PINs não conferem" else { Parental.setPin(p1); app.notice = "PIN salvo"; then(); null }
    }
    "" // não fecha: o segundo diálogo já tomou o lugar do primeiro
}

@Composable
private fun ParentalSettings(app: AppState) {
    // Reading the value makes this block recompose when Parental's version changes.
    Parental.version
    var catalogs by remember { mutableStateOf<Map<String, List<Category>>>(emptyMap()) }
    // Reloads when the account changes. drop(1) skips the first section of each list, the one
    // VodScreen shows as its all-items row. Any failure leaves the map empty, so no category locks
    // are listed.
    LaunchedEffect(Repo.account?.id) {
        catalogs = runCatching {
            mapOf("live" to liveSections(), "vod" to movieSections(), "series" to loadSeriesSections())
                .mapValues { (_, s) -> s.drop(1).map { it.category } }
        }.getOrDefault(emptyMap())
    }
    Heading("Controle parental")
    // The screen has three stages. With no PIN, only creating one is offered. While active, only
    // unlocking is offered. Otherwise the full controls follow.
    if (!Parental.hasPin) {
        Text("Crie um PIN para bloquear categorias (as adultas são bloqueadas sozinhas).", color = C.TextDim)
        AppButton("Criar PIN", Btn.SECONDARY) { newPin(app) }
        return
    }
    if (Parental.active) {
        Text("Ativo. Digite o PIN para mudar os ajustes.", color = C.TextDim)
        // The callback after a correct PIN is empty. The screen changes only through what it reads
        // from Parental on recomposition.
        AppButton("Desbloquear", Btn.SECONDARY) { askPin {} }
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppButton(if (Parental.enabled) "Desligar" else "Ligar", Btn.SECONDARY) {
            // The catalogs loaded above are passed to setEnabled. The notice reads enabled after
            // the toggle, so it reports the new state.
            Parental.setEnabled(!Parental.enabled, catalogs)
            app.notice = if (Parental.enabled) "Controle parental ligado" else "Controle parental desligado"
        }
        AppButton("Trocar PIN", Btn.SECONDARY) {
            askText("PIN atual", "PIN", secret = true) { if (Parental.verify(it)) { newPin(app); "" } else "PIN incorreto" } // "": o novo PIN já abriu
        }
        if (Parental.enabled) {
            AppButton(if (Parental.hideLocked) "Mostrar bloqueadas" else "Ocultar bloqueadas", Btn.SECONDARY) { Parental.hideLocked = !Parental.hideLocked }
            if (Parental.unlocked) AppButton("Bloquear de novo", Btn.SECONDARY) { Parental.lockAgain() }
        }
    }
    // Per-category locks appear only while control is on. They are grouped in map order: Ao vivo,
    // Filmes, Séries.
    if (!Parental.enabled) return
    val names = mapOf("live" to "Ao vivo", "vod" to "Filmes", "series" to "Séries")
    catalogs.forEach { (type, cats) ->
        Text(names[type].orEmpty(), color = C.TextDim, fontSize = 13.sp)
        cats.forEach { c ->
            val locked = Parental.isLocked(type, c.id)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each tap toggles the lock for this type and category id. Locked rows show the
                // primary style.
                AppButton(if (locked) "Bloqueada" else "Livre", if (locked) Btn.PRIMARY else Btn.GHOST) { Parental.toggleLock(type, c.id) }
                Text(TitleClean.category(c.name), color = C.Text)
            }
        }
    }
}
