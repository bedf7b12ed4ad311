/*
 * Asks the activation site, with a signed request, whether this client code has a paid plan, and
 * if so activates the returned key and reports it back. checkAndActivate runs the steps in order:
 * check, then License.activate, then confirm.
 */
package com.up10.megatv.data

import okhttp3.Request

/**
 * Liberação automática pelo site de ativação: o app pergunta ao site se este
 * código tem assinatura paga; se tiver, ativa a chave sozinho e confirma.
 */
object ActivationSite {
    private val pkg: String get() = "com.up10.iptv"

    private val clean: String get() = License.clientCode.replace("-", "")

    /** Esquema e servidor do site de ativação; a propriedade megatv.activationSite os troca. */
    private val site: String get() = System.getProperty("megatv.activationSite") ?: "https://activation.example"

    data class Status(
        val ok: Boolean = false,
        val estado: String = "nenhum",
        val pedido: Int = 0,
        val plano: String? = null,
        val nome: String? = null,
        val chave: String? = null,
        val ate: String? = null,
    )

    private fun url(extra: String = ""): String {
        val t = System.currentTimeMillis() / 1000
        // The signature covers the package, the client code without dashes and the Unix seconds,
        // so every URL carries a current timestamp.
        val s = License.sign("$pkg|$clean|$t")
        return "$site/ativa/api.php?a=$pkg&c=$clean&t=$t&s=$s$extra"
    }

    fun check(): Status? = runCatching {
        Repo.http.newCall(Request.Builder().url(url()).header("Cache-Control", "no-cache").build())
            .execute().use { r ->
                if (!r.isSuccessful) return@runCatching null
                // A non-2xx response, a parse failure or a reply with ok false all yield null.
                Repo.gson.fromJson(r.body?.string() ?: "", Status::class.java)?.takeIf { it.ok }
            }
    }.getOrNull()

    /** Retorna true se ativou uma chave nova agora. */
    fun checkAndActivate(): Boolean {
        val st = check() ?: return false
        val key = st.chave ?: return false
        if (st.estado != "pago") return false
        // The returned key is compared with the saved one after both pass through
        // LicenseCodec.clean, so a repeated check with the same key does nothing.
        if (LicenseCodec.clean(key) == License.savedKey?.let(LicenseCodec::clean)) return false
        // A null result from activate counts as success, and only then is the key confirmed.
        if (License.activate(key) == null) { confirm(key); return true }
        return false
    }

    fun confirm(key: String) {
        runCatching {
            Repo.http.newCall(
                Request.Builder().url(url("&ok=" + key.replace(" ", ""))).build()
            ).execute().close()
        }
    }
}
