/*
 * The external XMLTV guide of the current account: the playlist's url-tvg for an M3U account, the
 * panel's xmltv.php otherwise. It is loaded once per account on first use, together with the map
 * from stream id to XMLTV channel (tvg-id), on the caller's thread (callers run on
 * Dispatchers.IO). A failed load leaves no guide and is tried again only after RETRY_MS.
 * programsFor also measures, per stream, by how many minutes the server's guide runs late.
 */
package com.up10.megatv.data

import java.io.InputStream
import java.io.PushbackInputStream
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object ExternalEpg {
    private const val RETRY_MS = 10 * 60_000L

    private class Guide(val byChannel: Map<String, List<Program>>, val channelOf: Map<Int, String>)

    @Volatile private var guide: Guide? = null
    @Volatile private var failedAt = 0L
    @Volatile private var accountId: String? = null
    private val shifts = ConcurrentHashMap<Int, Int>()

    /** Esquece a grade externa (troca de conta). */
    fun resetFor(accountId: String) {
        this.accountId = accountId
        guide = null; failedAt = 0L; shifts.clear()
    }

    /** Programas da grade externa para o canal do stream, por início; null sem grade ou sem canal. */
    fun programsFor(streamId: Int, serverPrograms: List<Program>): List<Program>? {
        val g = guide() ?: return null
        val list = g.channelOf[streamId]?.let { g.byChannel[it] } ?: return null
        shifts[streamId] = shift(serverPrograms, list)
        return list
    }

    /** Minutos que a grade do servidor está atrasada em relação à externa (0 se nada confere). */
    fun serverShiftMin(streamId: Int): Int = shifts[streamId] ?: 0

    /** A diferença mais comum, em minutos, entre programas de mesmo título. */
    private fun shift(server: List<Program>, ext: List<Program>): Int {
        val byTitle = ext.groupBy { key(it.title) }
        val diffs = server.mapNotNull { p ->
            byTitle[key(p.title)]?.minByOrNull { Math.abs(p.startMs - it.startMs) }
                ?.let { ((p.startMs - it.startMs) / 60_000L).toInt() }
        }
        return diffs.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: 0
    }

    private fun key(title: String) = ContentRules.norm(TitleClean.epg(title)).trim()

    @Synchronized
    private fun guide(): Guide? {
        guide?.let { return it }
        val acc = Repo.account ?: return null
        if (failedAt > 0 && System.currentTimeMillis() - failedAt < RETRY_MS) return null
        return runCatching { load(acc) }
            .onFailure { failedAt = System.currentTimeMillis() }
            .getOrNull()
            // a conta pode ter mudado durante a carga: só guarda se ainda é a mesma
            ?.also { if (Repo.account?.id == acc.id && accountId == acc.id) guide = it }
    }

    private fun load(acc: Account): Guide {
        val url: String
        val live: List<LiveStream>
        if (acc.m3u) {
            val d = M3uSource.data ?: M3uSource.load(Repo.http, acc.server, AppDirs.cache)
            url = d.epgUrl ?: error("lista sem url-tvg")
            live = d.live
        } else {
            url = "${Repo.base}/xmltv.php".toHttpUrlOrNull()!!.newBuilder()
                .addQueryParameter("username", acc.user).addQueryParameter("password", acc.pass)
                .build().toString()
            live = Repo.get(Repo.api("get_live_streams"), LiveStreamListType().type)
        }
        val byChannel = Repo.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) error("guia respondeu ${r.code}")
            parse(r.body!!.byteStream())
        }
        val channelOf = live.mapNotNull { ch -> ch.epgChannelId?.let { ch.streamId to it } }.toMap()
        return Guide(byChannel, channelOf)
    }

    private val TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss[ Z]")

    /** "20261216203000 -0300" → ms; sem fuso, UTC. */
    private fun time(v: String?): Long? = v?.trim()?.let {
        runCatching {
            val t = TIME.parseBest(it, OffsetDateTime::from, java.time.LocalDateTime::from)
            if (t is OffsetDateTime) t.toInstant().toEpochMilli()
            else (t as java.time.LocalDateTime).toInstant(ZoneOffset.UTC).toEpochMilli()
        }.getOrNull()
    }

    /** Lê um XMLTV (gzip ou não): canal → programas por início. */
    internal fun parse(input: InputStream): Map<String, List<Program>> {
        val pb = PushbackInputStream(input, 2)
        val head = ByteArray(2).also { it[0] = pb.read().toByte(); it[1] = pb.read().toByte() }
        pb.unread(head)
        val src = if (head[0] == 0x1f.toByte() && head[1] == 0x8b.toByte()) GZIPInputStream(pb) else pb
        val f = XMLInputFactory.newInstance().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        }
        val x = f.createXMLStreamReader(src)
        val out = HashMap<String, MutableList<Program>>()
        var ch: String? = null; var start: Long? = null; var stop: Long? = null
        var title = ""; var desc = ""
        while (x.hasNext()) {
            if (x.next() != XMLStreamConstants.START_ELEMENT) {
                if (x.eventType == XMLStreamConstants.END_ELEMENT && x.localName == "programme") {
                    val c = ch; val s = start; val e = stop
                    if (c != null && s != null && e != null)
                        out.getOrPut(c) { ArrayList() }.add(Program(title.ifBlank { "Sem título" }, desc, s, e))
                    ch = null
                }
                continue
            }
            when (x.localName) {
                "programme" -> {
                    ch = x.getAttributeValue(null, "channel")
                    start = time(x.getAttributeValue(null, "start")); stop = time(x.getAttributeValue(null, "stop"))
                    title = ""; desc = ""
                }
                "title" -> if (ch != null && title.isEmpty()) title = x.elementText.trim()
                "desc" -> if (ch != null && desc.isEmpty()) desc = x.elementText.trim()
            }
        }
        return out.mapValues { (_, v) -> v.sortedBy { it.startMs } }
    }
}
