/*
 * Wraps each sales action in a signed GET request and decodes every reply into the shared Resp
 * shape, whose fields each action fills in part. A failure never throws to callers: it becomes a
 * Resp with erro set. When testHook is set, it replaces the network path entirely.
 */
package com.up10.megatv.data

import okhttp3.Request
import java.net.URLEncoder

/**
 * Cliente da API de vendas: lista planos, gera pagamento Pix, consulta o status do pedido e ativa a chave.
 *
 * Cada chamada é autenticada com App ID + código do cliente + timestamp, assinados via [License.sign].
 */
object LicencaCompra {

    /**
     * Plano is a single plan entry within Resp.planos.
     */
    data class Plano(val id: String? = null, val nome: String? = null, val dias: Int? = null,
                     val preco: Double = 0.0, val preco_texto: String? = null,
                     val obs: String? = null, val destaque: Boolean = false)

    /**
     * Resp is one shape for all actions, so fields a reply omits keep their defaults, such as ok =
     * false and pedido = 0.
     */
    data class Resp(
        val ok: Boolean = false,
        val erro: String? = null,
        val planos: List<Plano>? = null,
        val pedido: Int = 0,
        val pix: String? = null,
        val valor_texto: String? = null,
        val expira: Long = 0,
        val plano: String? = null,
        val estado: String? = null,
        val chave: String? = null,
        val ate: String? = null
    )

    /** Hook de teste: (acao, extra) → JSON simulado do servidor. Quando definido, substitui a chamada HTTP. */
    @Volatile var testHook: ((acao: String, extra: Map<String, String>) -> String?)? = null

    private fun call(acao: String, extra: Map<String, String> = emptyMap()): Resp {
        testHook?.let { hook ->
            val r = hook(acao, extra)
            // A null hook result and JSON that cannot be parsed both end as the same "sem
            // resposta" error.
            return if (r != null) runCatching { Repo.gson.fromJson(r, Resp::class.java) }.getOrNull()
                ?: Resp(erro = "sem resposta") else Resp(erro = "sem resposta")
        }
        // Assina app, cliente e timestamp para o servidor validar o pedido.
        val a = "com.up10.iptv"
        val c = License.clientCode.replace("-", "")
        // The timestamp is in whole seconds, so 1700000000999 ms becomes 1700000000.
        val t = System.currentTimeMillis() / 1000
        val s = License.sign("$a|$c|$t")
        // With Map plus, an extra key equal to a base key replaces the base value.
        val params = (mapOf("acao" to acao, "a" to a, "c" to c, "t" to t.toString(), "s" to s) + extra)
        // Only values are URL-encoded; keys are used as written.
        val qs = params.entries.joinToString("&") { (k, v) ->
            "$k=" + URLEncoder.encode(v, "UTF-8") }
        // Any exception, or a parse that yields null, leaves r null.
        val r = runCatching {
            Repo.http.newCall(Request.Builder()
                .url((System.getProperty("megatv.salesSite") ?: "https://megatv.example") + "/ativa/compra.php?$qs")
                .header("Cache-Control", "no-cache").build()).execute()
                .use { resp -> Repo.gson.fromJson(resp.body?.string() ?: "", Resp::class.java) }
        }.getOrNull()
        // Every failure is reported with this single connectivity message.
        return r ?: Resp(erro = "Sem conexão. Confira a internet e tente de novo.")
    }

    /** Lista os planos disponíveis para o dispositivo (síncrona — chamar em Dispatchers.IO). */
    fun planos(): Resp = call("planos")

    /** Gera o pedido/PIX do plano escolhido (síncrona — chamar em Dispatchers.IO). */
    fun comprar(plano: String): Resp = call("comprar", mapOf("plano" to plano))

    /** Consulta o status do pedido (síncrona — chamar em Dispatchers.IO). */
    fun status(pedido: Int): Resp = call("status", mapOf("p" to pedido.toString()))

    /** Ativa a chave e, se der certo, confirma a ativação. Retorna a mensagem de erro ou null. */
    fun ativar(chave: String): String? {
        val err = License.activate(chave)
        // Confirmation runs only when activation returned no error.
        if (err == null) ActivationSite.confirm(chave)
        return err
    }
}
