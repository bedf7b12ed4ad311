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

    private fun waitFor(ms: Long, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (what()) return true; Thread.sleep(50) }
        return what()
    }

    @AfterEach fun release() = player.release()

    @Test fun `a clip plays, with frames, its size and an advancing position`() {
        player.play(clip("azul.mp4"), false)
        assertTrue(waitFor(15_000) { player.frameTick > 10 && player.timeMs > 500 }, "frames ${player.frameTick}, time ${player.timeMs}")
        assertEquals(192 to 108, player.videoSize)
        assertTrue(player.playing)
        assertTrue(player.currentImage() != null)
        assertTrue(player.lengthMs in 140_000..160_000, "length ${player.lengthMs}")
    }

    @Test fun `a live play whose first URL fails moves on to its alternative`() {
        player.play(clip("nenhum.ts"), true, alternatives = listOf(clip("verde.ts")))
        assertTrue(waitFor(20_000) { player.frameTick > 5 && player.playing }, "frames ${player.frameTick}, message ${player.message}")
        assertEquals(null, player.fatal)
    }
}
