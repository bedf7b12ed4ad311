/*
 * Checks the saved account: true when it is valid, false when it is absent or rejected, null when
 * the load or request itself fails.
 */
package com.up10.megatv.data

internal suspend fun verifyAccount(): Boolean? {
    val acc = Repo.account ?: return false
    // M3U: the account counts as valid when its playlist loads
    if (acc.m3u) {
        val ok = runCatching { M3uSource.load(Repo.http, acc.server, AppDirs.cache) }.isSuccess
        return if (ok) true else null
    }
    val resp = runCatching {
        Repo.get<AuthResponse>(Repo.api(), AuthResponse::class.java)
    }.getOrNull()
    if (resp == null) return null
    val info = resp.userInfo ?: return false
    if (info.auth != 1) return false
    Repo.userInfo = info
    Repo.serverTz = resp.serverInfo?.timezone?.takeIf { it.isNotBlank() }
    // A missing status counts as active; the match ignores case.
    return info.status == null || info.status.equals("Active", true)
}
