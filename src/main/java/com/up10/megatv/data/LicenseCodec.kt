/*
 * Reads a licence key offline. A cleaned key is 8 digits of its end date (yyyyMMdd, or 00000000
 * for a lifetime key) followed by 16 hex digits of License.sign over "<client code>|<date>", so the
 * key only fits the installation whose code it was made for, and any changed digit breaks it.
 */
package com.up10.megatv.data

import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object LicenseCodec {
    /** Data de término que uma chave vitalícia traz. */
    const val LIFETIME = "00000000"

    /** Tira espaços e traços e põe tudo em maiúsculas. */
    fun clean(key: String): String = key.replace(" ", "").replace("-", "").uppercase()

    /** Uma chave lida: término (null = vitalícia) e assinatura. */
    data class Key(val until: LocalDate?, val date: String, val sig: String)

    /** Lê o formato da chave; null se não for uma chave (tamanho, dígitos ou data errados). */
    fun decode(key: String): Key? {
        val k = clean(key)
        if (k.length != 24 || !k.all { it in '0'..'9' || it in 'A'..'F' }) return null
        val date = k.take(8)
        if (date == LIFETIME) return Key(null, date, k.drop(8))
        val until = runCatching { LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull() ?: return null
        return Key(until, date, k.drop(8))
    }

    /** A assinatura confere com este código de cliente (comparação em tempo constante). */
    fun signedFor(k: Key, client: String): Boolean = MessageDigest.isEqual(
        License.sign("$client|${k.date}").take(16).uppercase().toByteArray(), k.sig.toByteArray()
    )
}
