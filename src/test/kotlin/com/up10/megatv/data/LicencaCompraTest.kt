/*
 * Tests how LicencaCompra reads the sales site's replies without any network. answer installs a
 * testHook that logs each call's action and parameters, then returns the canned reply for that
 * action, or null when there is none. clear removes the hook after each test so that later tests
 * do not see it.
 */
package com.up10.megatv.data

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The sales site's replies, read through LicencaCompra's testHook. No key is made or activated. */
class LicencaCompraTest {
    /**
     * This is the ordered log of each action name and its extra parameters.
     */
    private val calls = ArrayList<Pair<String, Map<String, String>>>()

    @AfterEach fun clear() { LicencaCompra.testHook = null }

    /**
     * An action missing from the map returns null, which is the same as no answer.
     */
    private fun answer(vararg r: Pair<String, String?>) {
        val m = mapOf(*r)
        LicencaCompra.testHook = { acao, extra -> calls += acao to extra; m[acao] }
    }

    /**
     * The first plan has no destaque, so it reads as false. The final assert shows that planos
     * sends no parameters, comprar sends the plan id "anual", and status sends p = "4242", in that
     * order.
     */
    @Test fun `plans, purchase and order status are read into Resp`() {
        answer(
            "planos" to """{"ok":true,"planos":[{"id":"mensal","nome":"Mensal","dias":30,"preco":19.9,"preco_texto":"R$ 19,90"},
                {"id":"anual","nome":"Anual","dias":365,"preco_texto":"R$ 149,90","obs":"Dois meses grátis","destaque":true}]}""",
            "comprar" to """{"ok":true,"pedido":4242,"pix":"000201PIX","valor_texto":"R$ 149,90","expira":1797466258,"plano":"Anual"}""",
            "status" to """{"ok":true,"pedido":4242,"estado":"pendente"}""",
        )
        val planos = LicencaCompra.planos().planos!!
        assertEquals(listOf("Mensal", "Anual"), planos.map { it.nome })
        assertEquals(listOf(false, true), planos.map { it.destaque })
        assertEquals("Dois meses grátis", planos[1].obs)
        val compra = com.up10.megatv.ui.pixCompraComprar(planos[1])
        assertEquals(4242, compra.pedido)
        assertEquals("000201PIX", compra.pix)
        assertEquals(1797466258L, compra.expira)
        val st = com.up10.megatv.ui.pixCompraStatus(compra)
        assertEquals("pendente", st.estado)
        assertEquals(null, st.chave)
        assertEquals(listOf("planos" to emptyMap(), "comprar" to mapOf("plano" to "anual"), "status" to mapOf("p" to "4242")), calls)
    }

    /**
     * A null reply and "<html>" both become "sem resposta", while ok:false passes the site's erro
     * through unchanged. None of these failures makes License.status unusable.
     */
    @Test fun `no answer or an unreadable one becomes sem resposta, and an error comes as sent`() {
        answer("planos" to null, "comprar" to "<html>", "status" to """{"ok":false,"erro":"Pedido não encontrado."}""")
        assertEquals(LicencaCompra.Resp(erro = "sem resposta"), LicencaCompra.planos())
        assertEquals("sem resposta", LicencaCompra.comprar("mensal").erro)
        val st = LicencaCompra.status(1)
        assertFalse(st.ok)
        assertEquals("Pedido não encontrado.", st.erro)
        assertTrue(License.status.usable)
    }
}
