/*
 * Queries order status using the pedido field of an earlier response.
 */
package com.up10.megatv.ui

import com.up10.megatv.data.LicencaCompra

fun pixCompraStatus(r: LicencaCompra.Resp) = LicencaCompra.status(r.pedido)
