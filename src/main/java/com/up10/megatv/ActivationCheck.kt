/*
 * Runs the site activation check and reloads the license only when it reports success.
 */
package com.up10.megatv

import com.up10.megatv.data.ActivationSite
import com.up10.megatv.data.License

/**
 * Se a ativação (ActivationSite.checkAndActivate) for concluída,
 * recarrega a licença.
 */
internal fun activationCheck() {
    if (ActivationSite.checkAndActivate()) License.refresh()
}
