/*
 * Tests Trailer's external window process. megatv.trailerBrowser names the program to launch, and
 * Trailer.returns counts windows that ended by themselves. Each test clears the property
 * afterwards.
 */
package com.up10.megatv.ui

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TrailerTest {
    @AfterEach fun clear() { System.clearProperty("megatv.trailerBrowser") }

    /**
     * Up to 100 tries, 50 ms apart, for about five seconds in all.
     */
    private fun waitFor(what: () -> Boolean): Boolean {
        repeat(100) { if (what()) return true; Thread.sleep(50) }
        return what()
    }

    @Test fun `a trailer window that ends by itself calls the app back`() {
        // The standard true command exits at once, so the window ends by itself.
        System.setProperty("megatv.trailerBrowser", "true")
        val before = Trailer.returns
        Trailer.play("abc123", "Missão Azul")
        assertTrue(waitFor { Trailer.returns == before + 1 })
        assertNull(Trailer.open)
        assertFalse(Trailer.tracking)
    }

    @Test fun `closing a running trailer window does not call the app back`() {
        // The script stays alive for 30 s, so the window is still open when close() runs.
        val script = File.createTempFile("janela", ".sh").apply { writeText("#!/bin/sh\nexec sleep 30\n"); setExecutable(true); deleteOnExit() }
        System.setProperty("megatv.trailerBrowser", script.absolutePath)
        val before = Trailer.returns
        Trailer.play("abc123", "Missão Azul")
        assertEquals("Missão Azul", Trailer.open)
        assertTrue(Trailer.tracking)
        Trailer.close()
        assertNull(Trailer.open)
        assertFalse(Trailer.tracking)
        // Half a second gives any late callback from the closed process time to arrive before
        // checking returns.
        Thread.sleep(500)
        assertEquals(before, Trailer.returns)
    }
}
