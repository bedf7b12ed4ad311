/*
 * Exposes the purchase plan list from LicencaCompra to the UI layer.
 */
package com.up10.megatv.ui

import com.up10.megatv.data.LicencaCompra

fun pixCompraPlanos() = LicencaCompra.planos()
