/*
 * Logs in from an M3U link. If panel credentials can be extracted from the link, it delegates to
 * the regular login instead.
 */
package com.up10.megatv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginM3uLink(link: String) {
    M3uSource.panelCredentials(link)?.let { (s, u, p) -> return withContext(Dispatchers.IO) { loginPanel(s, u, p) } }
    M3uSource.load(Repo.http, link.trim(), AppDirs.cache, true)
    val acc = Account(link.trim(), M3uSource.USER, "", true)
    Repo.account = acc; Repo.userInfo = null
    Repo.clearMemory(); Repo.saveSession(acc)
}
