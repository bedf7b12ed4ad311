/*
 * Holds one saved server login, with an id and a label derived from it.
 */
package com.up10.megatv.data

/** Conta de servidor salva. */
data class Account(
    val server: String,
    val user: String,
    val pass: String,
    val m3u: Boolean = false,
    val name: String? = null,
) {
    val id: String get() = Integer.toHexString("${server.trimEnd('/')}|$user".hashCode())
    val label: String
        get() = if (!name.isNullOrBlank()) name
        else server.substringAfter("://").substringBefore('/').substringBefore('?').take(40)
}
