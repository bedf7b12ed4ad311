/*
 * Plays a media URL through libvlc and exposes its state as Compose-observable properties, with
 * VLC writing each decoded frame into a native buffer. Once the buffer format is known, the frame
 * is copied into one of two Skia bitmaps, and the bitmap index `front` is flipped. VLC commands
 * from the UI go through a single-thread executor so they run in submission order. Player events
 * update the state and, on errors or an ended live stream, call onFailure. That method schedules
 * start() on a timer with backoff. release() must be the last call because it shuts down the
 * factory, the player, the executor and the timer.
 */
package com.up10.megatv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.sun.jna.NativeLibrary
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Player VLC via vlcj, renderizado manualmente: o VLC escreve cada quadro
 * decodificado num buffer nativo e nós o copiamos para um Bitmap do Skia,
 * exibido pelo Compose.
 *
 * O array [bytes] usado no `installPixels()` acompanha o tamanho do buffer
 * nativo, sendo recriado quando esse tamanho muda.
 */
class VlcPlayer {
    /**
     * Incremented after every copied frame, so composables that read it recompose and fetch
     * currentImage() again.
     */
    var frameTick by mutableLongStateOf(0L); private set
    var videoSize by mutableStateOf(0 to 0); private set   // tamanho visível do vídeo
    var bufferSize by mutableStateOf(0 to 0); private set  // tamanho real do buffer (recriar Bitmap)
    var playing by mutableStateOf(false); private set
    var buffering by mutableStateOf(false); private set
    var timeMs by mutableLongStateOf(0L); private set
    var lengthMs by mutableLongStateOf(0L); private set
    var volume by mutableIntStateOf(100); private set
    var isMuted by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null); private set
    var fatal by mutableStateOf<String?>(null); private set

    /**
     * Index (0 or 1) of the bitmap holding the latest complete frame; written on VLC's render
     * thread and read from the UI thread.
     */
    @Volatile private var front = 0
    private var bitmaps: Array<Bitmap?> = arrayOfNulls(2)
    private var images: Array<ImageBitmap?> = arrayOfNulls(2)   // imagens fixas (mesmo bitmap, mutado), para não realocar a cada frame
    private var bytes = ByteArray(0)                            // buffer p/ installPixels, do tamanho do buffer nativo
    /**
     * Guards bitmaps, images, bytes and the flip of front between getBufferFormat and display.
     */
    private val lock = Any()

    private val factory: MediaPlayerFactory
    private val mp: EmbeddedMediaPlayer
    // Executor de thread única para os comandos do vlcj, fora da thread da UI.
    private val vlc: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vlc-comandos").apply { isDaemon = true }
    }
    /**
     * Daemon timer that runs scheduled retries; cancelled only in release().
     */
    private val retryTimer = Timer("vlc-retry", true)

    /** Retry com backoff, URLs alternativas, retomada de VOD e overlay "Reconectando". */
    private var urls: List<String> = emptyList()
    /**
     * Index into urls of the source start() plays; rotated only for live streams.
     */
    private var urlIdx = 0
    private var live = false
    /**
     * Attempts since the last `playing` event, which resets it to zero.
     */
    private var retries = 0
    /**
     * Position in ms for the next start() only; start() clears it after reading.
     */
    private var resumeAt = 0L
    /**
     * Set by stop() and release() so pending retries and the live end-of-stream retry do nothing.
     */
    private var userStopped = false
    /**
     * The retry that onFailure scheduled last; play() cancels it, so it cannot restart a newer
     * choice.
     */
    @Volatile private var retryTask: TimerTask? = null

    private inner class BufferFormatCb : BufferFormatCallback {
        /**
         * Reallocates both bitmaps and the copy array whenever VLC reports a frame size; RV32 is 4
         * bytes per pixel, so 1920×1080 gives 8,294,400 bytes.
         */
        override fun getBufferFormat(w: Int, h: Int): BufferFormat {
            synchronized(lock) {
                bitmaps = Array(2) { Bitmap().apply { allocPixels(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)) } }
                images = Array(2) { bitmaps[it]!!.asComposeImageBitmap() }
                // w*h*4 bytes (RV32).
                bytes = ByteArray(w * h * 4)
            }
            bufferSize = w to h
            if (videoSize.first == 0) videoSize = w to h
            return RV32BufferFormat(w, h)
        }

        /**
         * Nothing to keep: display() reads the native buffers it is handed each time.
         */
        override fun allocatedBuffers(buffers: Array<ByteBuffer>) {}
    }

    private inner class RenderCb : RenderCallback {
        /**
         * Fills the bitmap that is not on screen, then makes it front, so the UI never reads a
         * half-written frame.
         */
        override fun display(mediaPlayer: MediaPlayer, nativeBuffers: Array<ByteBuffer>, bufferFormat: BufferFormat) {
            // Pausado e com imagem já exibida: não copiar o quadro de novo. A imagem está fixa em `images[front]`.
            if (paused && images[front] != null) return
            synchronized(lock) {
                // With front = 0 the frame goes into bitmap 1, and front becomes 1 afterwards.
                val writeIdx = 1 - front
                val bmp = bitmaps[writeIdx] ?: return
                // Rewinding makes remaining() the full frame length, so the size check and get()
                // cover the whole buffer.
                val nb = nativeBuffers[0]; nb.rewind()
                // Keeps the copy array equal to the native buffer size, which installPixels
                // expects.
                if (bytes.size != nb.remaining()) bytes = ByteArray(nb.remaining())
                nb.get(bytes)
                bmp.installPixels(bytes)
                front = writeIdx
            }
            frameTick++
        }
    }

    /**
     * Null until VLC has reported a buffer format.
     */
    fun currentImage(): ImageBitmap? = images[front]

    /** Ejecuta una operación VLC fuera de la UI thread. */
    private fun cmd(block: () -> Unit) {
        // The outer runCatching absorbs rejection once the executor is shut down. The inner one
        // keeps a failing command from reaching the executor thread.
        runCatching { vlc.execute { runCatching(block) } }
    }

    private inner class Events : MediaPlayerEventAdapter() {
        /** Quando o vídeo se exibe, já podemos ler o tamanho visível. */
        override fun videoOutput(mediaPlayer: MediaPlayer, newCount: Int) {
            // Reads the size on vlcj's own thread, not inside the native event callback.
            mediaPlayer.submit { updateVisibleSize(mediaPlayer) }
        }
        override fun playing(m: MediaPlayer) {
            // A successful start clears the overlay, any fatal text and the retry count.
            paused = false; playing = true; buffering = false; message = null; fatal = null; retries = 0
            m.submit { updateVisibleSize(m) }
        }
        override fun paused(m: MediaPlayer) { playing = false; paused = true }
        override fun stopped(m: MediaPlayer) { playing = false }
        /**
         * Reports buffering until VLC reaches 100%.
         */
        override fun buffering(m: MediaPlayer, pct: Float) { buffering = pct < 100f }
        override fun timeChanged(m: MediaPlayer, t: Long) { timeMs = t }
        override fun lengthChanged(m: MediaPlayer, t: Long) { lengthMs = t }
        override fun error(m: MediaPlayer) = onFailure()
        /**
         * A live stream should not end, so its end counts as a failure; a VOD end only clears
         * playing.
         */
        override fun finished(m: MediaPlayer) { if (live && !userStopped) onFailure() else playing = false }
    }

    /** Tamanho visível do vídeo, com a altura limitada à do buffer quando houver. */
    private fun updateVisibleSize(m: MediaPlayer) {
        // No dimension, or a failed read, leaves videoSize as it is.
        val d = runCatching { m.video().videoDimension() }.getOrNull() ?: return
        if (d.width > 0 && d.height > 0) {
            // Example: buffer 1920×1088 and dimension 1920×1090 gives 1920×1088; without a buffer,
            // the dimension is used as is.
            val maxH = if (bufferSize.second > 0) bufferSize.second else d.height
            videoSize = d.width to minOf(d.height, maxH)
        }
    }

    /** Falha da fonte/rede: nova tentativa com backoff, alterna URLs (ao vivo), retoma VOD, overlay "Reconectando". */
    private fun onFailure() {
        playing = false
        // Live gets 8 attempts and VOD gets 5. Past the limit, nothing is scheduled and fatal
        // replaces the overlay.
        val max = if (live) 8 else 5
        if (retries >= max) {
            message = null
            fatal = "Não foi possível reproduzir. Confira a internet ou tente outro canal."
            return
        }
        retries++
        message = "Reconectando… ($retries/$max)"
        if (!live) resumeAt = timeMs                                   // VOD: retoma de onde parou
        // The first retry reuses the same URL. With 3 URLs starting at 0, retries 2, 3 and 4 pick
        // 1, 2, then 0.
        if (live && retries >= 2 && urls.size > 1) urlIdx = (urlIdx + 1) % urls.size // ao vivo: próxima URL alternativa
        // 700 ms per attempt, capped at 5 s: attempt 1 waits 700, 7 waits 4900, 8 waits 5000
        // instead of 5600.
        val delay = (700L * retries).coerceAtMost(5_000L)
        retryTask = object : TimerTask() {
            // Runs on the timer thread and checks userStopped again at fire time, since stop() may
            // come after scheduling.
            override fun run() { if (!userStopped) start() }
        }.also { retryTimer.schedule(it, delay) }
    }

    private fun start() {
        val url = urls[urlIdx]
        // Takes the pending resume position and zeroes it, so later retries start at 0 unless
        // onFailure sets it again.
        val resume = resumeAt.also { resumeAt = 0L }
        cmd {
            // 90,500 ms becomes ":start-time=90.5".
            if (resume > 0L)
                // Início via :start-time, em segundos. Decimal com ponto, independente da locale.
                mp.media().play(url, ":network-caching=1500", ":start-time=${String.format(Locale.US, "%.1f", resume / 1000.0)}")
            else
                mp.media().play(url, ":network-caching=1500")
        }
    }

    /**
     * Resets all retry and position state and cancels a pending retry; the alternatives follow the
     * main URL. startAtMs becomes the first resume point, and the position until VLC reports one,
     * so a failure before that retries from it.
     */
    fun play(url: String, isLive: Boolean, alternatives: List<String> = emptyList(), startAtMs: Long = 0L) {
        retryTask?.cancel()
        userStopped = false; paused = false
        live = isLive; retries = 0; fatal = null; message = null
        urls = listOf(url) + alternatives; urlIdx = 0; resumeAt = startAtMs
        timeMs = startAtMs; lengthMs = 0
        buffering = true
        start()
    }

    fun togglePause() {
        // Captures the UI state now, because the command runs later on the executor thread.
        val p = playing
        cmd {
            // Se não está tocando (nem no estado da UI nem no VLC), play; senão pause.
            if (!p && !mp.status().isPlaying()) mp.controls().play() else mp.controls().pause()
        }
    }

    fun seekBy(ms: Long) {
        if (live) return
        // Stays 1 s before the end. With length 60,000 and time 59,500, a +10,000 seek lands on
        // 59,000; an unknown length (0) sends it to 0.
        val t = (timeMs + ms).coerceIn(0L, (lengthMs - 1000).coerceAtLeast(0L))
        timeMs = t                    // UI atualizada já no clique
        cmd { mp.controls().setTime(t) }
    }

    /**
     * Unlike seekBy, the target is not clamped.
     */
    fun seekTo(ms: Long) { if (!live) { timeMs = ms; cmd { mp.controls().setTime(ms) } } }

    fun changeVolume(v: Int) {
        // The range is 0–200, so 250 becomes 200.
        volume = v.coerceIn(0, 200)
        val target = volume
        cmd { mp.audio().setVolume(target) }
    }
    fun toggleMute() {
        isMuted = !isMuted
        val target = isMuted
        cmd { mp.audio().setMute(target) }
    }

    /**
     * Runs on the caller's thread, not through cmd, because it has to return a value.
     */
    fun audioTracks(): List<Pair<Int, String>> = mp.audio().trackDescriptions().map { it.id() to it.description() }
    fun subtitleTracks(): List<Pair<Int, String>> = mp.subpictures().trackDescriptions().map { it.id() to it.description() }
    fun setAudioTrack(id: Int) = cmd { mp.audio().setTrack(id) }
    fun setSubtitle(id: Int) = cmd { mp.subpictures().setTrack(id) }

    fun stop() {
        userStopped = true; message = null
        playing = false; buffering = false
        cmd { mp.controls().stop() }
    }

    /**
     * The stop/release command is queued before shutdown(), and shutdown still runs queued tasks.
     * The caller then waits up to 3 s for them.
     */
    fun release() {
        userStopped = true
        retryTimer.cancel()
        // Para a reprodução e depois libera o player e a factory.
        cmd {
            runCatching { mp.controls().stop() }
            mp.release()
            factory.release()
        }
        vlc.shutdown()
        runCatching { vlc.awaitTermination(3, TimeUnit.SECONDS) }
    }

    /**
     * Set by the pause event and cleared by play(); display() skips copies while it is set and a
     * frame is already shown.
     */
    @Volatile private var paused = false

    companion object {
        /**
         * Se existir uma pasta vlc/ local com libvlc.dll (via megatv.vlcDir, recursos do app
         * ou diretório de trabalho), acrescenta-a ao jna.library.path e ao caminho de busca
         * do JNA para libvlc e libvlccore.
         */
        fun configureNativeLibrary() {
            // Directory lookup order: megatv.vlcDir, then the app resources dir plus "vlc", then
            // the working directory plus "vlc".
            val appResDir = System.getProperty("compose.application.resources.dir")
            val vlcDir = System.getProperty("megatv.vlcDir")?.let { File(it) }
                ?: if (appResDir != null) File(appResDir, "vlc") else File(System.getProperty("user.dir"), "vlc")
            if (!File(vlcDir, "libvlc.dll").exists()) return
            val old = System.getProperty("jna.library.path")
            // Keeps any existing jna.library.path and appends the VLC directory.
            System.setProperty("jna.library.path",
                if (old.isNullOrBlank()) vlcDir.absolutePath else old + File.pathSeparator + vlcDir.absolutePath)
            NativeLibrary.addSearchPath("libvlc", vlcDir.absolutePath)
            NativeLibrary.addSearchPath("libvlccore", vlcDir.absolutePath)
        }
    }

    init {
        // Runs before the factory is created, so the search paths exist when libvlc is loaded.
        configureNativeLibrary()
        val args = mutableListOf("--no-video-title-show", "--quiet", "--network-caching=1500", "--live-caching=1500", "--http-reconnect", "--no-snapshot-preview")
        // Argumentos extras do VLC, separados por espaço, via propriedade megatv.vlcArgs.
        System.getProperty("megatv.vlcArgs")?.split(' ')?.filter { it.isNotBlank() }?.let { args.addAll(it) }
        factory = MediaPlayerFactory(args)
        mp = factory.mediaPlayers().newEmbeddedMediaPlayer()
        mp.videoSurface().set(factory.videoSurfaces().newVideoSurface(BufferFormatCb(), RenderCb(), true))
        mp.events().addMediaPlayerEventListener(Events())
    }
}
