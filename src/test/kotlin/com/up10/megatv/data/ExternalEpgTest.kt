/*
 * Checks how Repo.epg merges the panel's short EPG with an external XMLTV guide, and how
 * ExternalEpg.serverShiftMin reports an offset between the two. Both payloads are built around t0,
 * the current time floored to the hour, so the programmes always lie near now; the XMLTV times are
 * written in UTC-3 to make the parser honour the offset.
 */
package com.up10.megatv.data

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** The external XMLTV guide merged into Repo.epg. */
class ExternalEpgTest {
    private val hour = 3_600_000L
    /**
     * Integer division floors to the hour: a clock at 10:37 gives 10:00 in milliseconds.
     */
    private val t0 = System.currentTimeMillis() / hour * hour
    private val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.ofHours(-3))
    private fun x(ms: Long) = fmt.format(Instant.ofEpochMilli(ms))
    private fun xmltv(vararg p: Triple<String, Long, Long>) = """<?xml version="1.0"?><tv><channel id="espn"/>""" +
        p.joinToString("") { (t, s, e) -> """<programme start="${x(s)}" stop="${x(e)}" channel="espn"><title>$t</title><desc>d</desc></programme>""" } + "</tv>"
    /**
     * These are the short-EPG fields the server sends: base64 titles and timestamps as strings of
     * seconds.
     */
    private fun shortEpg(vararg p: Triple<String, Long, Long>) = """{"epg_listings":[""" + p.joinToString(",") { (t, s, e) ->
        """{"title":"${java.util.Base64.getEncoder().encodeToString(t.toByteArray())}","start_timestamp":"${s / 1000}","stop_timestamp":"${e / 1000}"}""" } + "]}"
    private fun titles(l: List<Program>) = l.map { Triple(it.title, it.startMs, it.endMs) }

    /**
     * On the first login /xmltv.php has no answer, so only A and C exist. After the re-login, B
     * fills the gap, while X (t0+2.5h to t0+4h) overlaps C and is left out.
     */
    @Test fun `the external guide fills gaps and loses where it overlaps`() = runBlocking<Unit> {
        val p = Panel().catalog()
        p.answers["get_short_epg"] = shortEpg(Triple("A", t0, t0 + hour), Triple("C", t0 + 2 * hour, t0 + 3 * hour))
        loginPanel(p.url, "u", "p")
        assertEquals(listOf(Triple("A", t0, t0 + hour), Triple("C", t0 + 2 * hour, t0 + 3 * hour)), titles(Repo.epg(11)))
        p.answers["/xmltv.php"] = xmltv(Triple("A", t0, t0 + hour), Triple("B", t0 + hour, t0 + 2 * hour), Triple("X", t0 + 2 * hour + hour / 2, t0 + 4 * hour))
        assertEquals(2, Repo.epg(11).size) // a failed load is not tried again at once
        loginPanel(p.url, "u", "p") // the same account again: the guide is forgotten
        assertEquals(listOf(Triple("A", t0, t0 + hour), Triple("B", t0 + hour, t0 + 2 * hour), Triple("C", t0 + 2 * hour, t0 + 3 * hour)), titles(Repo.epg(11)))
        assertEquals(0, ExternalEpg.serverShiftMin(11))
    }

    /**
     * The server has A and B one hour later than the XMLTV guide. The merged guide uses the
     * external times, adds Z, and records a shift of 60 minutes.
     */
    @Test fun `a server guide one hour late comes back corrected`() = runBlocking<Unit> {
        val p = Panel().catalog()
        p.answers["get_short_epg"] = shortEpg(Triple("A", t0 + hour, t0 + 2 * hour), Triple("B", t0 + 2 * hour, t0 + 3 * hour))
        p.answers["/xmltv.php"] = xmltv(Triple("A", t0, t0 + hour), Triple("B", t0 + hour, t0 + 2 * hour), Triple("Z", t0 + 3 * hour, t0 + 4 * hour))
        loginPanel(p.url, "u", "p")
        assertEquals(listOf(Triple("A", t0, t0 + hour), Triple("B", t0 + hour, t0 + 2 * hour), Triple("Z", t0 + 3 * hour, t0 + 4 * hour)), titles(Repo.epg(11)))
        assertEquals(60, ExternalEpg.serverShiftMin(11))
    }

    /**
     * Only url-tvg (/guia.xml) is used for M3U, never /xmltv.php. The channel without a tvg-id
     * gets an empty guide.
     */
    @Test fun `an M3U account's guide comes from url-tvg alone`() = runBlocking<Unit> {
        val p = Panel()
        p.answers["/list.m3u"] = "#EXTM3U url-tvg=\"${p.url}/guia.xml\"\n#EXTINF:-1 tvg-id=\"espn\",ESPN\n${p.url}/live/1.ts\n#EXTINF:-1,Sem guia\n${p.url}/live/2.ts\n"
        p.answers["/guia.xml"] = xmltv(Triple("M", t0, t0 + hour))
        p.answers["/xmltv.php"] = xmltv(Triple("Errado", t0, t0 + hour))
        loginM3uLink("${p.url}/list.m3u")
        val (espn, other) = liveSections()[0].items
        assertEquals(listOf(Triple("M", t0, t0 + hour)), titles(Repo.epg(espn.streamId)))
        assertEquals(emptyList<Program>(), Repo.epg(other.streamId))
    }
}
