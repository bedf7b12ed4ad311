/*
 * Starts a purchase for the plan; a null plan id throws NullPointerException.
 */
package com.up10.megatv.ui

import com.up10.megatv.data.LicencaCompra

fun pixCompraComprar(pl: LicencaCompra.Plano) = LicencaCompra.comprar(pl.id!!)
