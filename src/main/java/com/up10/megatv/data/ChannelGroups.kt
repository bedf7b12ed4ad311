/*
 * Collapses live channel entries that differ only in quality or alternate-source tags into one
 * representative per normalized base name. group buckets items by key in first-seen order, picks
 * the highest-ranked entry as representative and stores the sorted bucket in the shared
 * variantsById map under its streamId. variants reads that map afterward, so alternatives appear
 * only once group has processed the list. signalName, rank, label and neededMbps turn a variant's
 * name into a label and a bandwidth estimate.
 */
package com.up10.megatv.data

import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

/**
 * Agrupamento de "sinais" duplicados da Live TV: o IPTV traz o MESMO canal várias
 * vezes — "ESPN HD", "ESPN FHD", "ESPN 4K", "ESPN Alt." — e cada entrada é um
 * stream_id diferente.
 *
 * Aqui agrupamos essas entradas por um NOME-BASE (sem as qualificações de qualidade/
 * servidor) e guardamos as variantes; a UI exibe um canal só e o rótulo de cada
 * sinal vem de [signalName].
 *
 * O cache [variantsById] é indexado pelo streamId do representante e acumula as
 * variantes de todas as listas já agrupadas.
 */
object ChannelGroups {

    /**
     * The optional bracket on either side lets "(HD)" or "[4K]" vanish whole, and the word
     * boundaries stop letters inside longer words from matching.
     */
    private val QUALITY = Regex(
        "(?i)[\\[(]?\\b(4k|uhd|2160p?|fhd|full\\s*hd|1080[pi]?|hd|720p?|sd|480p?|h\\.?26[45]|hevc|hdr|60\\s*fps)\\b[\\])]?"
    )
    /**
     * Covers alternate-source tags such as "Alt", "Backup" or "Opção 2"; the fonte/sinal/opção
     * forms count only with a number after them.
     */
    private val ALT = Regex(
        "(?i)[\\[(]?\\b(alt|alter|alternativ[oa]|backup|reserva|(fonte|sinal|op[cç][aã]o)\\s*\\d+)\\b[\\])]?"
    )
    private val SUPERSCRIPT = Regex("[¹²³⁴⁵⁶⁷⁸⁹⁰]+")
    private val NUM_IN_BRACKETS = Regex("[\\[(]\\s*\\d{1,2}\\s*[\\])]") // "[1]" "(2)"
    private val EMPTY_BRACKETS = Regex("[\\[(]\\s*[\\])]")
    /**
     * Strips runs of separators left at either end once tags are gone, e.g. the dash in "ESPN -".
     */
    private val EDGE = Regex("^[\\s\\-_|:.•*]+|[\\s\\-_|:.•*]+$")
    private val MARKS = Regex("\\p{M}+")
    private val NON_ALNUM = Regex("[^a-z0-9+&]+")

    /** Nome-base legível (mantém capitalização original). */
    fun baseName(name: String): String {
        // Example: for "ESPN FHD [2]", QUALITY drops FHD and NUM_IN_BRACKETS drops "[2]", then
        // whitespace collapses and EDGE trims the result to "ESPN".
        var s = name
        s = s.replace(QUALITY, " ")
        s = s.replace(ALT, " ")
        s = s.replace(SUPERSCRIPT, " ")
        s = s.replace(NUM_IN_BRACKETS, " ")
        s = s.replace(EMPTY_BRACKETS, " ")
        s = s.replace(Regex("\\s+"), " ")
        s = EDGE.replace(s, "").trim()
        // A name made only of tags, such as "HD", keeps its trimmed original, so the result is
        // never blank unless the input is.
        return if (s.isBlank()) name.trim() else s
    }

    /**
     * Chave normalizada p/ agrupar — sem acento/caixa/símbolos. Memoizada: cada nome
     * passa pelo pipeline (baseName → Normalizer NFD → regex) uma vez só; depois é
     * lookup de map.
     */
    private val keyCache = ConcurrentHashMap<String, String>()

    /**
     * NFD splits accented letters so that MARKS can drop the accents, turning "Ação HD" into
     * "acao". Symbols other than + and & become spaces. Entries stay cached per raw name and are
     * never removed.
     */
    private fun key(name: String): String = keyCache.getOrPut(name) {
        Normalizer.normalize(baseName(name), Normalizer.Form.NFD)
            .replace(MARKS, "").lowercase().replace(NON_ALNUM, " ").trim()
    }

    /** Nível de qualidade inferido do nome: 4 4K · 3 FHD · 2 HD · 1 SD · 0 sem indicação. */
    fun rank(name: String): Int {
        val u = name.uppercase()
        return when {
            // The tests run from the highest rank down, so "FULL HD" scores 3 before the plain HD
            // test is reached. "FHD" never hits the HD test because no word boundary comes before
            // its H.
            Regex("\\b(4K|UHD|2160P?)\\b").containsMatchIn(u) -> 4
            Regex("\\b(FHD|FULL ?HD|1080[PI]?)\\b").containsMatchIn(u) -> 3
            Regex("\\b(HD|720P?)\\b").containsMatchIn(u) -> 2
            Regex("\\b(SD|480P?)\\b").containsMatchIn(u) -> 1
            else -> 0
        }
    }

    fun label(rank: Int): String? = when (rank) {
        4 -> "4K"; 3 -> "Full HD"; 2 -> "HD"; 1 -> "SD"; else -> null
    }

    /**
     * Banda que a QUALIDADE de um sinal pede, em Mbps (ponto de partida conservador a
     * partir da resolução). 0 (sem indicação) => não dá pra inferir, cai no HD.
     */
    fun neededMbps(rank: Int): Double = when (rank) {
        4 -> 25.0   // 4K
        3 -> 8.0    // FHD
        2 -> 4.0    // HD
        1 -> 1.5    // SD
        else -> 4.0 // sem indicação => HD
    }

    /**
     * Rótulo do sinal: QUALIDADE ("4K"/"Full HD"/"HD"/"SD") + "(alternativo)" quando o
     * nome traz marca de alternativo (Alt, sobrescrito, número entre colchetes) — sem
     * mostrar o nome bruto. Sem qualidade ⇒ "Sinal N".
     */
    fun signalName(v: LiveStream, i: Int): String {
        val q = label(rank(v.name))
        // Superscript digits or a bracketed number also count as an alternative mark, although ALT
        // alone would not match them.
        val alt = v.name.contains(ALT) || v.name.contains(SUPERSCRIPT) || v.name.contains(NUM_IN_BRACKETS)
        return when {
            q != null && alt -> "$q (alternativo)"
            q != null -> q
            else -> "Sinal ${i + 1}"
        }
    }

    /** representante.streamId → variantes de mesmo nome (melhor qualidade primeiro). */
    private val variantsById = ConcurrentHashMap<Int, List<LiveStream>>()

    private fun order(r: Int) = if (r == 0) 2 else r   // sem indicação conta como HD

    /** Variantes de mesmo nome de [ch] (já presentes após [group]); contém só ele se não houver. */
    fun variants(ch: LiveStream): List<LiveStream> = variantsById[ch.streamId] ?: listOf(ch)

    /**
     * Recolhe duplicatas num canal representativo (maior qualidade; nome base; num do
     * 1º sinal que tiver; ícone do 1º sinal que tiver) e registra as demais como
     * variantes. Itens sem sinal duplicado passam intactos. Em ordem, 1 item por nome-base.
     */
    fun group(items: List<LiveStream>): List<LiveStream> {
        // Fewer than two items, or all-unique keys below, return the input list itself and not a
        // copy.
        if (items.size < 2) return items
        val byKey = LinkedHashMap<String, MutableList<LiveStream>>()
        for (ch in items) byKey.getOrPut(key(ch.name)) { ArrayList(2) }.add(ch)
        // Sem duplicatas (todo nome-base único) => devolve a própria lista.
        if (byKey.size == items.size) return items
        return byKey.values.map { grp ->
            if (grp.size == 1) {
                grp[0]
            } else {
                // The sort is stable, so ties keep their input order. An unlabeled entry sorts
                // together with HD, above SD.
                val sorted = grp.sortedByDescending { order(rank(it.name)) }
                val best = sorted[0]
                // The representative keeps best's streamId, which becomes the variantsById key,
                // but takes its base name from the bucket's first entry.
                val rep = best.copy(
                    name = baseName(grp[0].name),
                    num = grp.firstOrNull { it.num != null }?.num ?: best.num,
                    icon = grp.firstOrNull { !it.icon.isNullOrBlank() }?.icon ?: best.icon
                )
                variantsById[rep.streamId] = sorted
                rep
            }
        }
    }
}
