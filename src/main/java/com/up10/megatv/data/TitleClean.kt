/*
 * Normalises noisy provider titles with regexes and right-to-left token peeling, and no cleanup
 * may return a blank string. Display titles and badge tags are memoised in two separate concurrent
 * maps keyed by the raw input. Each map is emptied completely once it grows past 20,000 entries.
 * The methods share no other state and can be called in any order.
 */
package com.up10.megatv.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Title / category cleanup. Provider metadata is noisy: titles carry
 * release-year + quality + language tags and episode labels carry a long
 * server suffix.
 *
 * Cleaning is best-effort and lossy by design, but if it would leave the
 * result blank the input is returned instead, so the caller never gets "".
 * display/tag results are cached.
 */
object TitleClean {

    // "… - Seu servidor …"  (PT-BR suffix appended to episode titles).
    private val SERVER_SUFFIX = Regex("""(?i)\s*[-–|·]\s*(seu servidor[^\n]*|servidor favorito[^\n]*)$""")
    // Leading category prefix "Filmes :", "Séries |", "Canais -" on VOD titles.
    private val CAT_PREFIX = Regex("""(?i)^\s*(canais|canal|filmes|séries|series|vod)\s*[:|\-–]\s*""")

    // Tokens that are METADATA, not part of the title, when they trail it.
    private val TAG_WORDS = setOf(
        "LEG", "LG", "L", "DUB", "DUBLADO", "LEGENDADO", "DUAL", "NAC", "NACIONAL",
        "4K", "UHD", "FHD", "HD", "SD", "1080P", "720P", "CAM", "TS", "HDCAM"
    )

    /**
     * Maps a raw name to its cleaned display title.
     */
    private val cache = ConcurrentHashMap<String, String>()

    private fun isYear(tok: String): Boolean {
        val t = tok.trim('[', ']', '(', ')')
        // "(2023)" trims to "2023" and differs from the token, so it counts as a year; a bare
        // "2023" equals its trim and stays as title text.
        return t.length == 4 && (t.startsWith("19") || t.startsWith("20")) && t.all { it.isDigit() } &&
            // a year is only metadata when bracketed
            tok != t
    }

    /**
     * Drops wrapping punctuation, so "[4K]" compares as "4K" and a lone "-" becomes empty.
     */
    private fun core(tok: String): String = tok.trim('[', ']', '(', ')', '-', '–', '|', '·', ',', '.')
        .uppercase()

    /** Strips a trailing "- Seu servidor …" suffix. Blank result → unchanged input. */
    fun epg(title: String): String = SERVER_SUFFIX.replace(title, "").trim().ifBlank { title }

    /** "Filmes : Action" → "Action". Blank result → unchanged input. */
    fun category(name: String): String = CAT_PREFIX.replace(name, "").trim().ifBlank { name }

    /**
     * Clean a raw title for display:
     *  - strip trailing metadata tokens (LEG/4K/1080P/DUB/…) after the name
     *  - drop bracketed release-year tokens anywhere in the title
     *  - remove a trailing " - ", " | ", " · " separator left dangling
     * Guaranteed non-empty: if cleaning would erase everything, the trimmed raw name returns.
     */
    fun display(name: String): String {
        cache[name]?.let { return it }
        // Tokenise on spaces and tabs so trailing tags are individually removable.
        val raw = name.trim()
        val toks = raw.split(' ', '\t').filter { it.isNotEmpty() }.toMutableList()
        // Peel metadata tokens from the right.
        while (toks.size > 1) {
            val c = core(toks.last())
            // An empty core means the token was only punctuation, such as a dangling "-".
            val drop = c in TAG_WORDS || isYear(toks.last()) || c.isEmpty()
            if (!drop) break
            toks.removeAt(toks.lastIndex)
        }
        // Remove any remaining bracketed year token ("Title (2023) Part 2").
        val out = toks.filterNot { isYear(it) }.joinToString(" ").trim()
            .trimEnd('-', '–', '|', '·').trim()
        val result = out.ifBlank { raw }  // never blank
        // Two threads may race here, but both compute the same result, so putIfAbsent loses
        // nothing.
        cache.putIfAbsent(name, result)
        // The whole cache is dropped rather than trimmed.
        if (cache.size > 20_000) cache.clear()
        return result
    }

    private val tagCache = ConcurrentHashMap<String, String>()

    /** Quality/audio quick tag for the poster badge ("Legendado","Dublado","4K","Dual"), or null. */
    fun tag(name: String): String? {
        // A name with no badge is stored as "", because the map cannot hold null.
        val cached = tagCache.getOrPut(name) {
            // Split on whitespace AND tag delimiters ("[", " - ") so bracketed tokens like
            // "[LG]" / "[4K]" are matched alone instead of leaking brackets into the check.
            val up = name.split(' ', '\t', '[', ']', '(', ')', '-', '|')
                .map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toSet()
            // Checks run in priority order, so "Dual Leg 4K" badges as Dual and "Leg 4K" badges as
            // Legendado.
            when {
                up.any { it == "DUAL" } -> "Dual"
                up.any { it == "LEG" || it == "LG" || it == "L" || it == "LEGENDADO" } -> "Legendado"
                up.any { it == "DUB" || it == "DUBLADO" || it == "NAC" || it == "NACIONAL" } -> "Dublado"
                up.any { it == "4K" || it == "UHD" } -> "4K"
                else -> ""
            }
        }
        if (tagCache.size > 20_000) tagCache.clear()
        // The "" stored for a name without a badge comes back as null.
        return cached.ifEmpty { null }
    }
}
