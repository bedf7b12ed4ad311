/*
 * Home: the top bar (tabs, licence state) and one state object per tab, kept while switching tabs
 * and renewed when the account changes or the lists are refreshed. A PlayRequest takes the whole
 * window with the player screen.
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
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.up10.megatv.AppState
import com.up10.megatv.data.License
import com.up10.megatv.data.LicenseStatus
import com.up10.megatv.data.Repo
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Hosts the four tabs and keeps their list states here rather than inside the tab screens, so
 * switching tabs does not reload them.
 */
@Composable
fun HomeScreen(app: AppState, onLogin: () -> Unit, onBuy: () -> Unit) {
    var tab by remember { mutableIntStateOf(0) }
    // Bumped by the settings refresh; because it keys the three remember calls below, each bump
    // builds new tab states and the lists load again.
    var reload by remember { mutableIntStateOf(0) }
    val acc = Repo.account?.id
    // Keyed on the account id too, so logging into another account discards the loaded sections
    // and lists.
    val live = remember(acc, reload) { LiveState() }
    val movies = remember(acc, reload) { VodState("vod") }
    val series = remember(acc, reload) { VodState("series") }
    // The play request is not keyed on the account, and nothing here clears it when the account
    // changes.
    var play by remember { mutableStateOf<PlayRequest?>(null) }
    // The early return replaces the whole home, top bar included, by the player; closing it sets
    // play to null and the tabs reappear with their states kept, since they are remembered above.
    play?.let { PlayerScreen(it) { play = null }; return }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(C.Panel).padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("MegaTV", color = C.Accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(16.dp))
            listOf("Ao vivo", "Filmes", "Séries", "Ajustes").forEachIndexed { i, name ->
                AppButton(name, if (tab == i) Btn.PRIMARY else Btn.GHOST) { tab = i }
            }
            Spacer(Modifier.weight(1f))
            // Trial shows the days left and a buy button, Active shows the end date, and any other
            // status shows nothing. untilMs is the first instant after the last valid day, so the
            // 1 ms subtracted makes an end at midnight opening day D+1 print as day D.
            when (val st = License.status) {
                is LicenseStatus.Trial -> {
                    Text("Teste grátis: ${st.daysLeft} dia(s)", color = C.Gold, fontSize = 13.sp)
                    AppButton("Comprar", Btn.SECONDARY, onClick = onBuy)
                }
                is LicenseStatus.Active ->
                    Text("Assinatura até ${SimpleDateFormat("dd/MM/yyyy").format(Date(st.untilMs - 1))}", color = C.TextDim, fontSize = 13.sp)
                else -> {}
            }
            Text(Repo.account?.label.orEmpty(), color = C.TextDim, fontSize = 13.sp)
        }
        // Indexes 0–2 match the first three tab buttons and any other index is Ajustes. Its
        // refresh calls Repo.refreshAll, then bumps reload so every tab state is rebuilt, then
        // shows a notice.
        when (tab) {
            0 -> LiveScreen(live) { play = it }
            1 -> VodScreen(movies) { play = it }
            2 -> VodScreen(series) { play = it }
            else -> SettingsScreen(app, onLogin, onRefresh = { Repo.refreshAll(); reload++; app.notice = "Listas atualizadas" })
        }
    }
}
