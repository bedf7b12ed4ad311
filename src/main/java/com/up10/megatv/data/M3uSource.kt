/*
 * Turns an M3U playlist into the app's live channel, movie and series models, and keeps the latest
 * result in one shared volatile field. load takes the playlist text from a disk cache that lasts
 * 24 hours, or downloads it, and falls back to an older cache file if the download fails. It then
 * runs parse and publishes the result to data only when at least one entry was found. parse reads
 * the lines once and holds the attributes of the last #EXTINF until the next URL line uses them.
 * url and seriesInfo read from data, so they return null until a load has succeeded.
 */
package com.up10.megatv.data

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.net.URLDecoder

/**
 * Fonte de dados baseada numa lista M3U.
 *
 * Reconhece dois formatos de entrada:
 *  - ligação de painel Xtream (URL com username/password);
 *  - qualquer lista M3U — canais diretos.
 *
 * A lista é transformada nos modelos de canais, filmes e séries usados pelo resto da app.
 * Os ids de canal/VOD/episódio são derivados estavelmente da própria URL.
 */
object M3uSource {

    const val USER = "\u0001m3u"

    /**
     * Captures key="value" pairs. Keys are letters, digits or hyphens, and a value cannot contain
     * a double quote.
     */
    private val ATTR = Regex("""([a-zA-Z0-9-]+)="([^"]*)"""")
    /**
     * Group 1 is the series name, matched lazily. Season and episode come in three shapes: S/E in
     * groups 2–3, T/E in 4–5, NxM in 6–7. For example, "Show S02E05" gives "Show", 2 and 5, and
     * "Show 1x03" fills groups 6 and 7.
     */
    private val SXE = Regex("""(?i)^(.*?)[\s._-]*(?:S(\d{1,2})\s*E(\d{1,3})|T(\d{1,2})\s*E(\d{1,3})|(\d{1,2})x(\d{1,3}))\b.*$""")
    /**
     * Matches the extension only at the end of the URL or just before a query string. Group 1
     * becomes the container extension.
     */
    private val VIDEO = Regex("""(?i)\.(mp4|mkv|avi|mov|m4v|wmv|flv)(\?|$)""")

    /** Resultado do parse: tudo o que o resto da app precisa. */
    data class Parsed(
        val epgUrl: String?,
        val liveCats: List<Category>,
        val live: List<LiveStream>,
        val vodCats: List<Category>,
        val vod: List<VodStream>,
        val seriesCats: List<Category>,
        val series: List<SeriesItem>,
        val episodes: Map<Int, Map<String, List<Episode>>>,
        val urls: Map<Int, String>,
    )

    /** Parsed atual (null enquanto nenhuma lista M3U foi carregada). */
    @Volatile
    var data: Parsed? = null
        /**
         * Only load assigns it, and only after a non-empty parse.
         */
        private set

    /** URL associada a um stream/VOD/episódio. */
    fun url(id: Int): String? = data?.urls?.get(id)

    /** Extrai host/user/password quando o link é de um painel Xtream, senão null. */
    fun panelCredentials(link: String): Triple<String, String, String>? {
        val l = link.trim()
        // Both keys must appear somewhere in the link, in any case, before the query is split.
        if (!l.contains("username=", true) || !l.contains("password=", true)) return null
        val q = l.substringAfter('?', "")
        // Pieces without '=' are dropped, keys are lowercased and values are URL-decoded. If a key
        // repeats, toMap keeps the last value.
        val map = q.split('&').mapNotNull {
            val p = it.split('=', limit = 2)
            if (p.size == 2) p[0].lowercase() to URLDecoder.decode(p[1], "UTF-8") else null
        }.toMap()
        val u = map["username"]?.takeIf { it.isNotBlank() } ?: return null
        val pw = map["password"]?.takeIf { it.isNotBlank() } ?: return null
        val base = l.substringBefore('?').substringBeforeLast('/')
        if (!base.startsWith("http", true)) return null
        return Triple(base, u, pw)
    }

    /** Lê a lista da cache em disco (válida 24 h) ou descarrega-a. */
    fun load(http: OkHttpClient, link: String, dir: File, force: Boolean = false): Parsed {
        val file = cacheFile(dir, link)
        // The cache is read only when force is false and the file was modified less than
        // 86,400,000 ms ago.
        val text = if (!force && file.exists() && System.currentTimeMillis() - file.lastModified() < 24 * 3600_000L) {
            file.readText()
        } else {
            // If the download fails, any existing cache file is reused whatever its age. With no
            // file, the original exception is rethrown.
            runCatching {
                // A failed cache write is ignored, so the downloaded text is still parsed.
                download(http, link).also { runCatching { file.writeText(it) } }
            }.getOrElse { e ->
                if (file.exists()) file.readText() else throw e   // usa cache antiga se falhar
            }
        }
        val p = parse(text)
        // An empty result throws before assignment, so data keeps whatever list was loaded before.
        if (p.live.isEmpty() && p.vod.isEmpty() && p.series.isEmpty()) {
            throw IllegalStateException("A lista M3U está vazia ou num formato desconhecido")
        }
        data = p
        return p
    }

    /**
     * The hex hash of the link gives each link its own file. A forced reload overwrites that same
     * file.
     */
    private fun cacheFile(dir: File, link: String) =
        File(dir, "m3u_${Integer.toHexString(link.hashCode())}.m3u")

    private fun download(http: OkHttpClient, link: String): String {
        val req = Request.Builder().url(link.trim()).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("O endereço da lista respondeu ${r.code}")
            val body = r.body?.string().orEmpty()
            // The body is accepted if it starts with #EXTM3U after leading whitespace, or if it
            // contains #EXTINF anywhere; both checks ignore case.
            if (!body.trimStart().startsWith("#EXTM3U", true) && !body.contains("#EXTINF", true)) {
                throw IllegalStateException("O endereço não é uma lista M3U")
            }
            return body
        }
    }

    /** Id estável de 31 bits derivado da URL (igual entre execuções). */
    private fun id(url: String): Int = (url.hashCode() and 0x7fffffff).coerceAtLeast(1)

    /**
     * Blank group names fall into "Outros". The first time a name is seen, it gets prefix plus its
     * 1-based order, so the third distinct live group becomes "ml3". Later lines with the same
     * name reuse that id.
     */
    private fun parseCat(map: LinkedHashMap<String, Category>, name: String, prefix: String): String {
        val n = name.ifBlank { "Outros" }
        return map.getOrPut(n) { Category("$prefix${map.size + 1}", n) }.id
    }

    fun parse(text: String): Parsed {
        var epgUrl: String? = null
        val liveCats = LinkedHashMap<String, Category>()
        val vodCats = LinkedHashMap<String, Category>()
        val serCats = LinkedHashMap<String, Category>()
        val live = ArrayList<LiveStream>()
        val vod = ArrayList<VodStream>()
        val series = LinkedHashMap<String, SeriesItem>()
        val eps = HashMap<Int, MutableMap<String, MutableList<Episode>>>()
        val urls = HashMap<Int, String>()

        // Pending state from the latest #EXTINF/#EXTGRP lines, which the next URL line uses.
        var pendAttrs: Map<String, String> = emptyMap()
        var pendTitle = ""
        // Counts live entries only and gives them 1-based numbers. Movies and series use their own
        // collection sizes instead.
        var n = 0

        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTM3U", true) -> {
                    ATTR.findAll(line).forEach {
                        // Only the first of the comma-separated guide URLs is kept. A later
                        // matching attribute replaces an earlier one.
                        if (it.groupValues[1].lowercase() in setOf("url-tvg", "x-tvg-url")) {
                            epgUrl = it.groupValues[2].split(',').firstOrNull()?.trim()
                        }
                    }
                }
                line.startsWith("#EXTINF", true) -> {
                    pendAttrs = ATTR.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                    // The title is the text after the first comma outside the key="value"
                    // attributes, so it may hold commas itself. If that is blank, tvg-name is used.
                    pendTitle = ATTR.replace(line, "").substringAfter(',', "").trim().ifBlank { pendAttrs["tvg-name"].orEmpty() }
                }
                line.startsWith("#EXTGRP", true) -> {
                    // Adds or replaces group-title for the pending entry only.
                    pendAttrs = pendAttrs + ("group-title" to line.substringAfter(':').trim())
                }
                // Any non-empty line that is not a comment is treated as a stream URL.
                line.isNotEmpty() && !line.startsWith("#") -> {
                    val url = line
                    val group = pendAttrs["group-title"].orEmpty()
                    val logo = pendAttrs["tvg-logo"]?.ifBlank { null }
                    // With no title, the last path segment of the URL is used.
                    val title = pendTitle.ifBlank { url.substringAfterLast('/') }
                    // The same URL always gives the same id, so duplicate URLs share one entry in
                    // urls.
                    val sid = id(url)
                    urls[sid] = url
                    val ext = VIDEO.find(url)?.groupValues?.get(1)?.lowercase()
                    // Series checks run first. Movies are matched by "/movie/" or a video
                    // extension, and everything else is live.
                    val isSeries = url.contains("/series/", true) ||
                        group.contains("série", true) || group.contains("serie", true)
                    val isMovie = !isSeries && (url.contains("/movie/", true) || ext != null)

                    when {
                        isSeries -> {
                            val m = SXE.find(title)
                            // Uses group 1 when it is not blank, otherwise the whole title.
                            // Trailing hyphens, spaces and dots are then trimmed.
                            val seriesName = (m?.groupValues?.get(1)?.trim()?.ifBlank { null } ?: title)
                                .trimEnd('-', ' ', '.')
                            val season = m?.let {
                                (it.groupValues[2].ifBlank { it.groupValues[4] }.ifBlank { it.groupValues[6] }).toIntOrNull()
                            } ?: 1
                            // Without a season/episode match, the season defaults to 1 and the
                            // episode becomes the count already stored for that season plus one.
                            val epNum = m?.let {
                                (it.groupValues[3].ifBlank { it.groupValues[5] }.ifBlank { it.groupValues[7] }).toIntOrNull()
                            } ?: ((eps[id("series:$seriesName")]?.get(season.toString())?.size ?: 0) + 1)
                            val seriesId = id("series:$seriesName")
                            // The first entry with a given name sets the series' number, logo and
                            // category. Later episodes only add to eps.
                            series.getOrPut(seriesName) {
                                SeriesItem(
                                    series.size + 1, seriesName, seriesId, logo,
                                    null, null, null, null,
                                    parseCat(serCats, group, "ms"),
                                )
                            }
                            eps.getOrPut(seriesId) { mutableMapOf() }
                                .getOrPut(season.toString()) { mutableListOf() }
                                .add(Episode(
                                    id = sid.toString(), episodeNum = epNum, title = title,
                                    extension = ext ?: "mp4", season = season,
                                    info = EpisodeInfo(null, logo, null),
                                ))
                        }
                        isMovie -> vod.add(
                            VodStream(
                                vod.size + 1, title, sid, logo, null,
                                parseCat(vodCats, group, "mv"),
                                ext ?: "mp4",
                            )
                        )
                        else -> live.add(
                            LiveStream(
                                ++n, title, sid, logo,
                                pendAttrs["tvg-id"]?.ifBlank { null },
                                parseCat(liveCats, group, "ml"),
                                if (pendAttrs.containsKey("catchup") || pendAttrs.containsKey("timeshift")) 1 else 0,
                            )
                        )
                    }
                    // Cleared so that a later bare URL does not inherit this entry's attributes.
                    pendAttrs = emptyMap(); pendTitle = ""
                }
            }
        }

        return Parsed(
            epgUrl = epgUrl,
            liveCats = liveCats.values.toList(),
            live = live,
            vodCats = vodCats.values.toList(),
            vod = vod,
            seriesCats = serCats.values.toList(),
            series = series.values.toList(),
            episodes = eps.mapValues { ep -> ep.value.mapValues { it.value.sortedBy { e -> e.episodeNum ?: 0 } } },
            urls = urls,
        )
    }

    /** Montagem de uma série a partir do parse da lista (episódios já carregados). */
    fun seriesInfo(id: Int): SeriesInfoResponse? {
        val d = data ?: return null
        // Looks the series up by seriesId, the same key used in episodes.
        val item = d.series.firstOrNull { it.seriesId == id } ?: return null
        return SeriesInfoResponse(item, d.episodes[id])
    }
}
