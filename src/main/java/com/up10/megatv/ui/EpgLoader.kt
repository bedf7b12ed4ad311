/*
 * Fetches a channel's EPG through Repo and stores it under its streamId.
 */
package com.up10.megatv.ui

import com.up10.megatv.data.LiveStream
import com.up10.megatv.data.Repo

internal suspend fun loadEpg(state: LiveState, ch: LiveStream) {
    state.epg[ch.streamId] = Repo.epg(ch.streamId)
}
