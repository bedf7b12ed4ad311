/*
 * Plays short clips through the libvlc-backed VlcPlayer and polls its public fields while playback
 * proceeds asynchronously. Each test starts one play and waits with waitFor. release after each
 * test frees the native player, so no test inherits another's playback.
 */
package com.up10.megatv.player

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Plays the stand-in's clips through libvlc (Debian's vlc packages), with no display or sound. */
class VlcPlayerTest {
    private val player = VlcPlayer()
    private fun clip(name: String) = File("stubs/media/$name").absolutePath

    /**
     * Polls every 50 ms until what holds or ms pass, then checks once more so a last-moment
     * success still counts.
     */
    private fun waitFor(ms: Long, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (what()) return true; Thread.sleep(50) }
        return what()
    }

    @AfterEach fun release() = player.release()

    @Test fun `a clip plays, with frames, its size and an advancing position`() {
        player.play(clip("azul.mp4"), false)
        assertTrue(waitFor(15_000) { player.frameTick > 10 && player.timeMs > 500 }, "frames ${player.frameTick}, time ${player.timeMs}")
        // azul.mp4 is expected at 192×108 and 140 to 160 s long.
        assertEquals(192 to 108, player.videoSize)
        assertTrue(player.playing)
        assertTrue(player.currentImage() != null)
        assertTrue(player.lengthMs in 140_000..160_000, "length ${player.lengthMs}")
    }

    @Test fun `a VOD that fails before its first time update retries from its start position`() {
        // Deleting the file first makes the first open fail, and lets copyTo, which refuses to
        // overwrite, succeed later.
        val file = File("target/vod-retry/azul.mp4").apply { delete(); parentFile.mkdirs() }
        player.play(file.absolutePath, false, startAtMs = 100_000)
        // A message shows the player saw the failure and is retrying.
        assertTrue(waitFor(10_000) { player.message != null }, "no retry")
        File(clip("azul.mp4")).copyTo(file)
        assertTrue(waitFor(20_000) { player.playing && player.frameTick > 10 }, "message ${player.message}")
        // The retry resumes near startAtMs, allowing one second of slack below 100_000.
        assertTrue(player.timeMs >= 99_000, "time ${player.timeMs}")
    }

    @Test fun `a live play whose first URL fails moves on to its alternative`() {
        // nenhum.ts does not exist, so only the alternative can give frames, and fatal must stay
        // null.
        player.play(clip("nenhum.ts"), true, alternatives = listOf(clip("verde.ts")))
        assertTrue(waitFor(20_000) { player.frameTick > 5 && player.playing }, "frames ${player.frameTick}, message ${player.message}")
        assertEquals(null, player.fatal)
    }
}
