/*
 * The player: VlcPlayer's frames drawn fitted to the video size, its state shown over the picture,
 * and the whole-window player screen with its controls and keys. A VOD resumes at startAt and
 * saves its position every few seconds and when leaving.
 */
package com.up10.megatv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.up10.megatv.PlayerDisposer
import com.up10.megatv.data.ChannelGroups
import com.up10.megatv.data.Library
import com.up10.megatv.data.Repo
import com.up10.megatv.player.VlcPlayer
import kotlinx.coroutines.delay

/** Um VlcPlayer criado só quando usado e liberado quando a tela sai (PlayerDisposer). */
@Composable
internal fun rememberPlayer(): Lazy<VlcPlayer> {
    // The lazy wrapper means no VlcPlayer exists until something reads holder.value. Because it is
    // wrapped in remember, recompositions reuse the same holder.
    val holder = remember { lazy { VlcPlayer() } }
    // The effect is keyed on the holder, so it is set up once. The result built by PlayerDisposer
    // is what runs when this composable leaves the composition.
    DisposableEffect(holder) { PlayerDisposer(holder) }
    return holder
}

/** O quadro atual, ajustado ao tamanho do vídeo, com carregando / mensagem / erro por cima. */
@Composable
internal fun VideoView(p: VlcPlayer, modifier: Modifier = Modifier, onRetry: (() -> Unit)? = null) {
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The value is read only so that this draw depends on frameTick and runs again when it
            // changes.
            p.frameTick
            // When there is no frame yet, nothing is drawn and the black background shows.
            val img = p.currentImage() ?: return@Canvas
            // The video size is clamped to 1 through the frame's size. This keeps the source
            // rectangle inside the bitmap and the divisors above zero, so a reported size of (0,
            // 0) becomes 1×1. Only the top-left vw×vh part of the frame is drawn.
            val vw = p.videoSize.first.coerceIn(1, img.width)
            val vh = p.videoSize.second.coerceIn(1, img.height)
            // Fits the picture inside the canvas while keeping its aspect ratio. For a 1920×1080
            // canvas and 720×720 video, scale = min(2.67, 1.5) = 1.5, so dw = dh = 1080, drawn at
            // x offset (1920 − 1080) / 2 = 420.
            val scale = minOf(size.width / vw, size.height / vh)
            val dw = (vw * scale).toInt(); val dh = (vh * scale).toInt()
            drawImage(img, IntOffset.Zero, IntSize(vw, vh),
                IntOffset(((size.width - dw) / 2).toInt(), ((size.height - dh) / 2).toInt()), IntSize(dw, dh))
        }
        val fatal = p.fatal
        // Only one overlay shows at a time, in this order: the fatal error with an optional retry,
        // then the message, then the buffering spinner.
        when {
            fatal != null -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(fatal, color = C.Text)
                onRetry?.let { AppButton("Tentar de novo", onClick = it) }
            }
            p.message != null -> Text(p.message!!, color = C.Text)
            p.buffering -> CircularProgressIndicator(color = C.Accent)
        }
    }
}

/**
 * Formats milliseconds as mm:ss, adding hours only from one hour up. For example, 65000 gives
 * "01:05" and 3725000 gives "1:02:05".
 */
internal fun clock(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}

@Composable
fun PlayerScreen(req: PlayRequest, onBack: () -> Unit) {
    val holder = rememberPlayer()
    val p = holder.value
    // Each retry increments this counter. That restarts the play effect, and any nonzero value
    // makes the retry start from 0 instead of req.startAt.
    var replay by remember { mutableStateOf(0) }
    // Saves only for VOD with a key; live streams are never stored. The record holds the player's
    // current position and length, the wall-clock time and the request's URL and series id.
    val save = {
        if (req.key != null && !req.live) Library.savePosition(Library.Watch(req.key, req.title, req.image,
            p.timeMs, p.lengthMs, System.currentTimeMillis(), req.url, req.seriesId))
    }
    // Restarts when the request changes or a retry happens. After play, the loop runs until the
    // effect is cancelled, saving every 5 seconds but only while the player reports playing.
    LaunchedEffect(req, replay) {
        // For a channel, the other variants from ChannelGroups, with the channel itself removed,
        // become fallback URLs. Without a channel the list is empty.
        val alt = req.channel?.let { ch -> ChannelGroups.variants(ch).filter { it.streamId != ch.streamId }.map(Repo::liveUrl) }
        p.play(req.url, req.live, alt.orEmpty(), if (replay == 0) req.startAt else 0L)
        while (true) { delay(5000); if (p.playing) save() }
    }
    // Disposal happens on leaving the screen and when req changes, so the last position of the
    // outgoing video is saved.
    DisposableEffect(req) { onDispose { save() } }
    val back = { p.stop(); onBack() }
    val focus = remember { FocusRequester() }
    // Focus is requested once so the key handler below gets keys without a click first.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focus).focusable().onPreviewKeyEvent {
            // Only key-down events are handled. Anything else goes on to the children.
            if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Handled keys return true and are consumed here, before children see them. Arrows
            // seek by 10 s or change volume by 10, and Escape leaves like the Voltar button. Other
            // keys fall through and return false.
            when (it.key) {
                Key.Spacebar -> p.togglePause()
                Key.DirectionLeft -> p.seekBy(-10_000)
                Key.DirectionRight -> p.seekBy(10_000)
                Key.DirectionUp -> p.changeVolume(p.volume + 10)
                Key.DirectionDown -> p.changeVolume(p.volume - 10)
                Key.Escape -> back()
                else -> return@onPreviewKeyEvent false
            }
            true
        },
    ) {
        // The retry callback only bumps replay. The LaunchedEffect above does the replay.
        VideoView(p, Modifier.fillMaxSize()) { replay++ }
        Text(req.title, Modifier.align(Alignment.TopStart).padding(20.dp), color = C.Text, fontSize = 18.sp)
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(C.Panel.copy(alpha = 0.85f)).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AppButton("Voltar", Btn.GHOST, onClick = back)
            AppButton(if (p.playing) "Pausar" else "Tocar", Btn.SECONDARY) { p.togglePause() }
            if (!req.live) {
                AppButton("−10s", Btn.GHOST) { p.seekBy(-10_000) }
                AppButton("+10s", Btn.GHOST) { p.seekBy(10_000) }
                Text(clock(p.timeMs), color = C.Text, fontSize = 13.sp)
                // The range is at least 0 to 1, so a length of 0 still gives a valid slider.
                // Dragging seeks directly through seekTo.
                Slider(p.timeMs.toFloat(), { p.seekTo(it.toLong()) }, Modifier.weight(1f),
                    valueRange = 0f..maxOf(1f, p.lengthMs.toFloat()), colors = sliderColors())
                Text(clock(p.lengthMs), color = C.Text, fontSize = 13.sp)
            } else {
                Text("AO VIVO", Modifier.weight(1f), color = C.Live, fontSize = 13.sp)
            }
            AppButton(if (p.isMuted) "Som" else "Mudo", Btn.GHOST) { p.toggleMute() }
            // The volume slider covers 0 to 200. Its value goes through changeVolume, the same
            // call the arrow keys use.
            Slider(p.volume.toFloat(), { p.changeVolume(it.toInt()) }, Modifier.width(110.dp), valueRange = 0f..200f, colors = sliderColors())
            // Function references are passed so the track list is read from the player each time
            // the menu opens, not when the screen composes.
            TrackMenu("Áudio", p::audioTracks, p::setAudioTrack)
            TrackMenu("Legenda", p::subtitleTracks, p::setSubtitle)
        }
    }
}

@Composable
private fun sliderColors() = SliderDefaults.colors(thumbColor = C.Accent, activeTrackColor = C.Accent, inactiveTrackColor = C.Line)

/** Botão com o menu das faixas (áudio ou legenda) que o VLC informa. */
@Composable
private fun TrackMenu(label: String, tracks: () -> List<Pair<Int, String>>, choose: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        AppButton(label, Btn.GHOST) { open = true }
        DropdownMenu(open, { open = false }, Modifier.background(C.Panel)) {
            // Tracks are fetched only while the menu is open. If the call throws, the list is
            // treated as empty, and the single "Nenhuma" item just closes the menu.
            val list = if (open) runCatching(tracks).getOrDefault(emptyList()) else emptyList()
            if (list.isEmpty()) DropdownMenuItem({ open = false }) { Text("Nenhuma", color = C.TextDim) }
            list.forEach { (id, name) -> DropdownMenuItem({ choose(id); open = false }) { Text(name, color = C.Text) } }
        }
    }
}
