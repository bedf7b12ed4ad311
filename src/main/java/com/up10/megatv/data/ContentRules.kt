/*
 * Flags adult material and message-only channels by matching keyword regexes against a name after
 * norm has removed the accents and lowercased it. Callers pick the check that fits what they hold:
 * a category name or a channel name.
 */
package com.up10.megatv.data

import java.text.Normalizer

/**
 * Regras de bloqueio de conteúdo: material adulto e canais-mensagem
 * ("Novidades / Avisos") são identificados pelo NOME (palavra-chave).
 */
object ContentRules {

    private val MARKS = Regex("\\p{M}+")

    fun norm(s: String): String {
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        return nfd.replace(MARKS, "").lowercase()
    }

    // Termos de conteúdo adulto (p/ categorias inteiras e itens com nome completo normal).
    private val ADULT = Regex(
        "(?i)\\b(adult[oa]s?|adults?|xxx|\\+ ?18|18 ?\\+|hot|sexy|erotic[oa]?s?|eroticos?|sexo|" +
        "porn[oô]?|playboy|brasileirinhas|private|venus|sextreme|hustler|penthouse)\\b"
    )

    /**
     * These keywords count only at the start of the name, as in "Avisos / Suporte", while "seu
     * servidor" matches anywhere.
     */
    private val INFO = Regex(
        "(?i)^\\s*(novidades|avisos?|informa[cç][oõ]es|informativo|comunicados?|suporte|recados?)\\b|seu servidor"
    )

    fun isAdultCategory(name: String): Boolean = norm(name).contains(ADULT)

    fun isAdultName(name: String): Boolean = norm(name).contains(ADULT)

    /** Canal-mensagem / informativo ("Novidades / Avisos", "Aviso / Informações")
     *  — não é canal de verdade. */
    fun isInfoChannel(name: String): Boolean = norm(name).contains(INFO)
}
