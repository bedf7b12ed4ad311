/*
 * Ao vivo: sections (PIN for blocked ones), search, channel rows, and the tuned channel's preview
 * with its guide and signals. A tap tunes, a double tap (or the preview's button) opens the player.
 */
package com.up10.megatv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.up10.megatv.data.ChannelGroups
import com.up10.megatv.data.Library
import com.up10.megatv.data.LiveStream
import com.up10.megatv.data.Parental
import com.up10.megatv.data.Program
import com.up10.megatv.data.Repo
import com.up10.megatv.data.TitleClean
import com.up10.megatv.data.liveSections
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Formats guide times in the JVM's default time zone.
 */
private val HHMM = SimpleDateFormat("HH:mm")

/** A grade como blocos, com os buracos entre programas como Slot sem programa. */
internal fun slots(progs: List<Program>): List<Slot> {
    // Built in start order; an empty guide gives no slots, and no gap is added before the first
    // program.
    val out = ArrayList<Slot>()
    for (p in progs.sortedBy { it.startMs }) {
        val last = out.lastOrNull()
        // A gap is added only when a program starts after the previous slot ends. For example,
        // 10:00–11:00 and 11:30–12:00 give 10:00–11:00, an empty 11:00–11:30, then 11:30–12:00.
        // Overlapping programs get no gap and keep their own times.
        if (last != null && p.startMs > last.endMs) out += Slot(last.endMs, p.startMs, null)
        out += Slot(p.startMs, p.endMs, p)
    }
    return out
}

/**
 * Sections on the left, channels of the selected section in the middle, and the tuned channel's
 * preview with its guide on the right.
 */
@Composable
fun LiveScreen(state: LiveState, onPlay: (PlayRequest) -> Unit) {
    // Remembered per LiveState, so a rebuilt state from HomeScreen starts with a fresh retry
    // count.
    var attempt by remember(state) { mutableIntStateOf(0) }
    // Loads only when the state has no sections, so returning to this tab with a kept state loads
    // nothing. Each section's items are passed through ChannelGroups.group, and a failure without
    // a message gets a default text.
    LaunchedEffect(state, attempt) {
        if (state.sections.isNotEmpty()) return@LaunchedEffect
        state.loading = true; state.error = null
        runCatching { liveSections().map { it.copy(items = ChannelGroups.group(it.items)) } }
            .onSuccess { state.sections = it }.onFailure { state.error = it.message ?: "Falha ao carregar os canais" }
        state.loading = false
    }
    // Set when a locked section is tapped. The section is selected only through the askPin
    // callback, and askPin is cleared afterwards so the same section can ask again.
    LaunchedEffect(state.askPin) {
        state.askPin?.let { i -> askPin { state.selected = i }; state.askPin = null }
    }
    val error = state.error
    // Returns before the channel lists while loading or after a failure; retry bumps attempt,
    // which re-runs the loading effect.
    if (state.loading || error != null) return LoadingOrError(error) { attempt++ }
    val scope = rememberCoroutineScope()
    // Tuning sets the preview channel at once and loads its guide in the background; a failed
    // guide load is dropped.
    val tune: (LiveStream) -> Unit = { ch -> state.tuned = ch; scope.launch { runCatching { loadEpg(state, ch) } } }
    // The "live:<id>" key matches the favourite key used by ChannelRow.
    val full: (LiveStream) -> Unit = { ch -> onPlay(PlayRequest(ch.name, Repo.liveUrl(ch), true, "live:${ch.streamId}", ch.icon, channel = ch)) }
    Row(Modifier.fillMaxSize().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.width(230.dp).fillMaxHeight()) {
            Field(state.search, { state.search = it }, "Buscar canal", Modifier.fillMaxWidth())
            // The value is only read, not used; the read ties this part to Parental.version so the
            // locks below are worked out again when it changes.
            Parental.version
            LazyColumn {
                // Uses the section's index as the selection, so selected and askPin refer to
                // positions in state.all.
                itemsIndexed(state.all) { i, sec ->
                    val locked = Parental.blocks("live", sec.category.id)
                    Row(
                        Modifier.fillMaxWidth().background(if (i == state.selected) C.Card else C.Bg, RoundedCornerShape(6.dp))
                            .activate { if (locked) state.askPin = i else state.selected = i }.padding(10.dp),
                    ) {
                        if (locked) Icon(Icons.Filled.Lock, "bloqueada", Modifier.size(16.dp).padding(end = 4.dp), tint = C.Gold)
                        Text(TitleClean.category(sec.category.name), Modifier.weight(1f), color = C.Text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${sec.items.size}", color = C.TextDim, fontSize = 12.sp)
                    }
                }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
            // Keyed by stream id so each row keeps its own effect and state while the list
            // changes.
            items(state.channels, key = { it.streamId }) { ch -> ChannelRow(state, ch, tune, full) }
        }
        Column(Modifier.weight(1.2f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            state.tuned?.let { Preview(state, it, full) } ?: Text("Escolha um canal.", color = C.TextDim)
        }
    }
}

@Composable
private fun ChannelRow(state: LiveState, ch: LiveStream, tune: (LiveStream) -> Unit, full: (LiveStream) -> Unit) {
    // Each row loads its channel's guide the first time it is composed without one; the effect
    // belongs to the row, so scrolling a row away cancels its load.
    LaunchedEffect(ch.streamId) { if (state.epg[ch.streamId] == null) runCatching { loadEpg(state, ch) } }
    // The first live program of the cached guide gives the subtitle; a channel with no guide or
    // nothing live shows only its name.
    val now = state.epg[ch.streamId]?.firstOrNull { it.isLive() }
    val fav = Library.isFav("live:${ch.streamId}")
    // Enter on key release tunes through TuneAction; taps go through handleTapGestures, which
    // receives both the tune and full-screen actions.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .background(if (state.tuned?.streamId == ch.streamId) C.Card else C.Surface, RoundedCornerShape(6.dp))
            .focusRing().onKeyEvent { if (it.type == KeyEventType.KeyUp && it.key == Key.Enter) { TuneAction(tune, ch)(); true } else false }
            .focusable().pointerInput(ch) { handleTapGestures(full, ch, tune) }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("${ch.num ?: ""}", Modifier.width(32.dp), color = C.TextDim, fontSize = 13.sp)
        Column(Modifier.weight(1f)) {
            Text(ch.name, color = C.Text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            now?.let { Text(it.title, color = C.TextDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // Toggles the same "live:<id>" favourite key that full screen uses.
        Text(if (fav) "★" else "☆", Modifier.activate { Library.toggleFav("live:${ch.streamId}") }.padding(4.dp),
            color = if (fav) C.Gold else C.TextDim, fontSize = 18.sp)
    }
}

@Composable
private fun Preview(state: LiveState, ch: LiveStream, full: (LiveStream) -> Unit) {
    val p = rememberPlayer().value
    val variants = ChannelGroups.variants(ch)
    // Keyed on the channel, so tuning another channel resets the chosen signal to that channel.
    var signal by remember(ch) { mutableStateOf(ch) }
    // Restarts playback when the channel, the signal or the replay counter changes. Every other
    // variant's URL is passed as an alternative.
    LaunchedEffect(ch, signal, state.replay) {
        p.play(Repo.liveUrl(signal), true, alternatives = variants.filter { it.streamId != signal.streamId }.map(Repo::liveUrl))
    }
    // The view's callback bumps replay, which restarts the effect above with the same signal.
    VideoView(p, Modifier.fillMaxWidth().aspectRatio(16f / 9f)) { state.replay++ }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(ch.name, Modifier.weight(1f), color = C.Text, fontSize = 16.sp)
        // Full screen opens the chosen signal, not necessarily the tuned channel.
        AppButton("Tela cheia", Btn.SECONDARY) { full(signal) }
    }
    // The signal buttons appear only when there is more than one variant. The Mbps figure comes
    // from the rank of the variant's name.
    if (variants.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        variants.forEachIndexed { i, v ->
            val mbps = ChannelGroups.neededMbps(ChannelGroups.rank(v.name))
            AppButton("${ChannelGroups.signalName(v, i)} · ${"%.1f".format(mbps)} Mbps",
                if (v.streamId == signal.streamId) Btn.PRIMARY else Btn.GHOST) { signal = v }
        }
    }
    // Read once per composition; slots that ended more than an hour earlier are hidden. At 20:00,
    // only slots ending after 19:00 are listed.
    val now = System.currentTimeMillis()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items(slots(state.epg[ch.streamId].orEmpty()).filter { it.endMs > now - 3_600_000 }) { s ->
            Column(Modifier.fillMaxWidth().background(C.Surface, RoundedCornerShape(6.dp)).padding(8.dp)) {
                Text("${HHMM.format(Date(s.startMs))}–${HHMM.format(Date(s.endMs))}  ${s.prog?.title ?: "Sem programação"}",
                    color = if (s.prog?.isLive(now) == true) C.Accent else C.Text, fontSize = 13.sp)
                // Only the program airing now shows its description and its progress bar.
                s.prog?.takeIf { it.isLive(now) }?.let {
                    if (it.description.isNotBlank()) Text(it.description, color = C.TextDim, fontSize = 12.sp)
                    LinearProgressIndicator(it.progress(now), Modifier.fillMaxWidth().padding(top = 4.dp), color = C.Accent, backgroundColor = C.Line)
                }
            }
        }
    }
}
