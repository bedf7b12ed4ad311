/*
 * Forwards the key k to LicencaCompra.ativar and returns its result.
 */
package com.up10.megatv.ui

import com.up10.megatv.data.LicencaCompra

fun pixCompraAtivar(k: String) = LicencaCompra.ativar(k)
