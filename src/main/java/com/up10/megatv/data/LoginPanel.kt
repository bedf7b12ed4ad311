/*
 * Logs in to the panel API. It installs the new account on Repo and reads the auth reply, then
 * restores the previous account if the login is rejected or fails.
 */
package com.up10.megatv.data

internal suspend fun loginPanel(server: String, user: String, pass: String) {
    val acc = Account(Repo.normalizeUrl(server), user.trim(), pass.trim())
    val old = Repo.account
    Repo.account = acc
    val res = runCatching<AuthResponse> { Repo.get(Repo.api(), AuthResponse::class.java) }
    res.onSuccess {
        val info = it.userInfo
        if (info?.auth == 1) {
            info.status?.let { st ->
                if (!st.equals("Active", true)) { Repo.account = old; error("Conta $st. Fale com seu provedor.") }
            }
            Repo.userInfo = info; Repo.serverTz = it.serverInfo?.timezone?.ifBlank { null }
            // Cached data is cleared only when the account actually changed; the session is saved
            // either way.
            if (old != acc) Repo.clearMemory(); Repo.saveSession(acc)
        } else { Repo.account = old; error("Usuário ou senha inválidos") }
    }.onFailure { Repo.account = old; error("Não foi possível conectar ao servidor. Confira o endereço e a internet.") }
}
