/*
 * The app's licence: a 7-day trial from the first start, or a key checked offline (LicenseCodec)
 * that runs to its end date or for life. The client code, the first start, the latest time seen
 * and the key live in Store.settings; status is Compose state, recomputed by refresh().
 */
package com.up10.megatv.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.SecureRandom
import java.time.ZoneId
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object License {
    private const val TRIAL_DAYS = 7
    private const val DAY = 86_400_000L
    private val secret = "MegaTV|com.up10.iptv|licenca".toByteArray()
    private val s get() = Store.settings

    /** Código desta instalação, em grupos de 4 separados por traço (feito uma vez, ao acaso). */
    val clientCode: String
        get() = s.getString("license_client") ?: synchronized(this) {
            s.getString("license_client") ?: run {
                val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                val r = SecureRandom()
                (1..12).map { abc[r.nextInt(abc.length)] }.chunked(4)
                    .joinToString("-") { it.joinToString("") }.also { s.putString("license_client", it) }
            }
        }

    /** Assinatura dos pedidos ao site: HMAC-SHA256 de [v] com o segredo do app, em hex. */
    fun sign(v: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return mac.doFinal(v.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    val savedKey: String? get() = s.getString("license_key")

    var status by mutableStateOf(compute())
        private set

    fun refresh() { status = compute() }

    /** Ativa [key]: null se deu certo, senão a mensagem para mostrar. Uma chave recusada não muda nada. */
    fun activate(key: String): String? {
        val k = LicenseCodec.decode(key)
            ?.takeIf { LicenseCodec.signedFor(it, clientCode.replace("-", "")) }
            ?: return "Chave inválida. Confira o código e tente de novo."
        if (k.until != null && untilMs(k) <= now()) return "Esta chave já expirou."
        s.putString("license_key", LicenseCodec.clean(key))
        refresh()
        return null
    }

    /** Fim do último dia da chave, no fuso do aparelho. */
    private fun untilMs(k: LicenseCodec.Key): Long =
        k.until!!.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Agora, sem voltar atrás do último instante já visto (relógio atrasado não renova nada). */
    private fun now(): Long {
        val t = maxOf(System.currentTimeMillis(), s.getLong("license_seen"))
        s.putLong("license_seen", t)
        return t
    }

    private fun compute(): LicenseStatus {
        val now = now()
        val saved = savedKey
        val k = saved?.let(LicenseCodec::decode)?.takeIf { LicenseCodec.signedFor(it, clientCode.replace("-", "")) }
        if (k != null) {
            if (k.until == null) return LicenseStatus.Lifetime
            val until = untilMs(k)
            return if (until > now) LicenseStatus.Active(until, ((until - now + DAY - 1) / DAY).toInt())
            else LicenseStatus.Expired(true)
        }
        val first = s.getLong("license_first").takeIf { it > 0 } ?: now.also { s.putLong("license_first", it) }
        val left = TRIAL_DAYS - ((now - first) / DAY).toInt()
        return if (left > 0) LicenseStatus.Trial(left) else LicenseStatus.Expired(saved != null)
    }
}
