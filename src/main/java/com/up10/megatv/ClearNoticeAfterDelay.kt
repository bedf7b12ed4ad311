/*
 * Waits six seconds, then clears the app notice.
 */
package com.up10.megatv

import kotlinx.coroutines.delay

/** some sozinho depois de 6s. */
internal suspend fun clearNoticeAfterDelay(app: AppState) {
    delay(6000L)
    // Skipped if the coroutine is cancelled during the wait.
    app.notice = null
}
