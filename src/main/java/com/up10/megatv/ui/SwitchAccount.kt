/*
 * Switches account via Repo; on success refreshes the list and notifies, otherwise records an
 * error.
 */
package com.up10.megatv.ui

import androidx.compose.runtime.MutableState
import com.up10.megatv.data.Account
import com.up10.megatv.data.Repo
import kotlinx.coroutines.CoroutineScope

/** troca para a conta [a]; em caso de falha registra a mensagem de erro. Sempre limpa o estado
 *  de ocupado ao terminar. */
internal suspend fun CoroutineScope.switchAccount(
    a: Account, onSwitched: (Account) -> Unit,
    accounts: MutableState<List<Account>>, err: MutableState<String?>, busy: MutableState<String?>,
) {
    // Only Repo.switchTo is guarded; a failure there is caught and recorded.
    runCatching { Repo.switchTo(a) }
        .onSuccess { accounts.value = Repo.accounts(); onSwitched(a) }
        .onFailure { err.value = a.label + ": " + (it.message ?: "não foi possível entrar") }
    // Reached on both paths, so busy clears after success or failure.
    busy.value = null
}
