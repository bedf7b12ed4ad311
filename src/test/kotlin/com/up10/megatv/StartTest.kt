/*
 * Checks two start-up helpers with controlled input: clearNoticeAfterDelay runs under runTest's
 * virtual clock, so delays pass instantly through advanceTimeBy, and keyboardModeHandler is fed
 * hand-built key events while the shared InputMode.keyboard flag is read back after each one.
 */
package com.up10.megatv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.up10.megatv.ui.InputMode
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test fun `the notice clears after six seconds, unless the wait is cancelled`() = runTest {
        val app = AppState()
        app.notice = "Listas atualizadas"
        val job = launch { clearNoticeAfterDelay(app) }
        // 5_999 ms is one short of the six-second wait, so the notice must still be there; the
        // next 2 ms brings the total to 6_001 and it must be gone.
        advanceTimeBy(5_999); runCurrent()
        assertEquals("Listas atualizadas", app.notice)
        advanceTimeBy(2); runCurrent()
        assertNull(app.notice)
        assertTrue(job.isCompleted)
        app.notice = "Conta trocada"
        val cancelled = launch { clearNoticeAfterDelay(app) }
        // The wait is cancelled at 3_000 ms, and then 10_000 more ms pass, which is well beyond
        // six seconds, so a cancelled job must leave the notice alone.
        advanceTimeBy(3_000); cancelled.cancel(); advanceTimeBy(10_000); runCurrent()
        assertEquals("Conta trocada", app.notice)
    }

    /**
     * The opt-in is needed for the KeyEvent constructor used to build events by hand.
     */
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class)
    @Test fun `arrows and Tab switch to keyboard mode without consuming the key`() {
        fun press(k: Key) = keyboardModeHandler(KeyEvent(k, KeyEventType.KeyDown))
        InputMode.keyboard = false
        // A letter key is neither consumed nor a reason to leave mouse mode.
        assertFalse(press(Key.A))
        assertFalse(InputMode.keyboard)
        for (k in listOf(Key.Tab, Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)) {
            // The flag is reset before each key so that each key proves the switch by itself; "$k"
            // names the failing key in the message.
            InputMode.keyboard = false
            assertFalse(press(k))
            assertTrue(InputMode.keyboard, "$k")
        }
    }
}
