/*
 * Checks the data rules through the shared singletons Library and Parental, the parsing helpers
 * and LiveState's derived lists. Library and Parental keep state between tests. Each test
 * therefore loads its own account key or undoes what it changed.
 */
package com.up10.megatv.data

import com.up10.megatv.ui.LiveState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the data jobs and the live screen rest on. */
class RulesTest {
    /**
     * id is passed twice, so each test channel's number equals its stream id. The category
     * defaults to "1".
     */
    private fun ch(id: Int, name: String, cat: String? = "1") = LiveStream(id, name, id, null, null, cat, 0)

    @Test fun `favourites and continue watching are kept per account`() {
        Library.loadFor("acc-1")
        Library.toggleFav("live:1")
        assertTrue(Library.isFav("live:1"))
        fun w(key: String, pos: Long, dur: Long, at: Long) = Library.Watch(key, key, null, pos, dur, at, "u")
        // Thirty seconds into a one-hour video is not saved for continue watching, but sixty
        // seconds is.
        Library.savePosition(w("vod:1", 30_000, 3_600_000, 1))
        assertTrue(Library.watching.isEmpty())
        Library.savePosition(w("vod:1", 60_000, 3_600_000, 1))
        // An entry with zero duration is still kept. vod:2, saved later with a larger time, is
        // expected first.
        Library.savePosition(w("vod:2", 60_000, 0, 2))
        assertEquals(listOf("vod:2", "vod:1"), Library.continueList().map { it.key })
        // Stopping 50 s before the end removes vod:1 from the list.
        Library.savePosition(w("vod:1", 3_550_000, 3_600_000, 3))
        assertEquals(listOf("vod:2"), Library.continueList().map { it.key })
        // Favourites are stored per account key: acc-2 sees none, and acc-1 gets its favourite
        // back.
        Library.loadFor("acc-2")
        assertFalse(Library.isFav("live:1"))
        Library.loadFor("acc-1")
        assertTrue(Library.isFav("live:1"))
        // Toggling again leaves acc-1 without the favourite for later runs.
        Library.toggleFav("live:1")
        assertFalse(Library.isFav("live:1"))
    }

    @Test fun `parental control locks adult categories behind the PIN`() {
        val cats = listOf(Category("1", "Esportes"), Category("9", "Adultos +18"))
        Parental.setEnabled(true, mapOf("live" to cats))
        // Enabling without a PIN must leave control off. A PIN may remain from an earlier run,
        // hence the condition.
        if (!Parental.hasPin) assertFalse(Parental.enabled)
        Parental.setPin("1234")
        Parental.setEnabled(true, mapOf("live" to cats))
        // With a PIN set, the category named as adult is locked and the sports category is not.
        assertTrue(Parental.blocks("live", "9"))
        assertFalse(Parental.blocks("live", "1"))
        assertFalse(Parental.verify("0000"))
        assertTrue(Parental.verify("1234"))
        // unlock lifts blocks until lockAgain. hideLocked then makes a locked category hidden.
        Parental.unlock()
        assertFalse(Parental.blocks("live", "9"))
        Parental.lockAgain()
        Parental.hideLocked = true
        assertTrue(Parental.hidden("live", "9"))
        Parental.hideLocked = false
        // toggleLock clears one category by hand, and disabling parental control removes every
        // lock.
        Parental.toggleLock("live", "9")
        assertFalse(Parental.blocks("live", "9"))
        Parental.setEnabled(false)
        assertFalse(Parental.isLocked("live", "9"))
    }

    @Test fun `M3U parse sorts lines into live, movies and series`() {
        val p = M3uSource.parse("""#EXTM3U x-tvg-url="http://g.example/a.xml,http://g.example/b.xml"
#EXTINF:-1 tvg-id="c1" catchup="default" group-title="News",
http://h/live/1
#EXTINF:-1 tvg-name="Sem Grupo",
#EXTGRP:Canais
http://h/2.ts
#EXTINF:-1,Um Filme
http://h/f.mkv?token=1
#EXTINF:-1 group-title="Novelas",Casa 2x03
http://h/series/x/9
#EXTINF:-1 group-title="Novelas",Casa T2E1
http://h/series/x/8
""")
        // Only the first of the comma-separated guide URLs is kept.
        assertEquals("http://g.example/a.xml", p.epgUrl)
        // A line with nothing after the comma is expected to be named "1", its URL's last segment.
        // A line with tvg-name uses that name. The catchup attribute gives tvArchive 1.
        assertEquals(listOf("1", "Sem Grupo"), p.live.map { it.name })
        assertEquals(listOf("c1", null), p.live.map { it.epgChannelId })
        assertEquals(listOf(1, 0), p.live.map { it.tvArchive })
        // #EXTGRP supplies the group where group-title is missing.
        assertEquals(listOf("News", "Canais"), p.liveCats.map { it.name })
        // The extension comes from the path even though the URL has a query.
        assertEquals("mkv", p.vod.single().extension)
        // A movie with no group lands in Outros.
        assertEquals("Outros", p.vodCats.single().name)
        // "Casa 2x03" and "Casa T2E1" merge into one series, Casa. Season "2" lists episode 1
        // before 3, although 3 came first in the file.
        val s = p.series.single()
        assertEquals("Casa", s.name)
        assertEquals(listOf(1, 3), p.episodes[s.seriesId]!!["2"]!!.map { it.episodeNum })
        // urls maps each stream id back to its full original URL, query included.
        assertEquals(listOf("http://h/f.mkv?token=1"), p.vod.map { p.urls[it.streamId] })
        // Scheme, host and port form the base. The parameter name matches in any case, and +
        // decodes to a space. An empty password gives null.
        assertEquals(Triple("http://h:8080", "a b", "c"), M3uSource.panelCredentials("http://h:8080/get.php?USERNAME=a+b&password=c"))
        assertNull(M3uSource.panelCredentials("http://h/get.php?username=a&password="))
    }

    @Test fun `channel groups keep one channel per base name with its signals`() {
        val list = listOf(ch(1, "ESPN HD"), ch(2, "ESPN [2]"), ch(3, "ESPN 4K"), ch(4, "Ação FHD"), ch(5, "Acao SD"), ch(6, "Globo"))
        val g = ChannelGroups.group(list)
        // Names group by base name, ignoring quality tags and accents. Each group shows its first
        // member's name and number but the best-ranked signal's stream id, e.g. stream 3 (4K) for
        // the first group.
        assertEquals(listOf("ESPN", "Ação", "Globo"), g.map { it.name })
        assertEquals(listOf(3, 4, 6), g.map { it.streamId })
        assertEquals(listOf(1, 4, 6), g.map { it.num })
        val v = ChannelGroups.variants(g[0])
        // Variants run from best to worst. A member with no quality tag is named by its position,
        // so index 2 becomes Sinal 3.
        assertEquals(listOf(3, 1, 2), v.map { it.streamId })
        assertEquals(listOf("4K", "HD", "Sinal 3"), v.mapIndexed { i, c -> ChannelGroups.signalName(c, i) })
        assertEquals("HD (alternativo)", ChannelGroups.signalName(ch(7, "ESPN HD Alt"), 0))
        // 2160p needs 25 Mbps, 1080i needs 8, and a name with no tag needs 4.
        assertEquals(listOf(25.0, 8.0, 4.0), listOf("X 2160p", "X 1080i", "X").map { ChannelGroups.neededMbps(ChannelGroups.rank(it)) })
        val unique = listOf(ch(1, "A"), ch(2, "B"))
        // When no names repeat, the same list instance comes back rather than a copy.
        assertTrue(ChannelGroups.group(unique) === unique)
    }

    @Test fun `content rules and title cleanup`() {
        // Matching ignores case. "Avisos / Suporte" counts as an info channel, while "Canal
        // Avisos" does not.
        assertTrue(ContentRules.isAdultCategory("ADULTOS"))
        assertTrue(ContentRules.isAdultName("Canal XXX"))
        assertFalse(ContentRules.isAdultName("Hotel Transilvânia"))
        assertTrue(ContentRules.isInfoChannel("Avisos / Suporte"))
        assertFalse(ContentRules.isInfoChannel("Canal Avisos"))
        assertEquals("acao", ContentRules.norm("AÇÃO"))
        // display drops a year in parentheses, bracketed tags and LEG. It keeps a bare year and
        // does not empty a title that is only a tag.
        assertEquals("Matrix", TitleClean.display("Matrix (1999) [4K] LEG"))
        assertEquals("Filme 2023", TitleClean.display("Filme 2023"))
        assertEquals("HD", TitleClean.display("HD"))
        // tag prefers Dual over Leg and reads [LG] as Legendado. category keeps the part after
        // '|', and epg drops the text after " - ".
        assertEquals("Dual", TitleClean.tag("Filme Dual Leg 4K"))
        assertEquals("Legendado", TitleClean.tag("Filme [LG]"))
        assertNull(TitleClean.tag("Filme"))
        assertEquals("Ação", TitleClean.category("Filmes | Ação"))
        assertEquals("Jornal", TitleClean.epg("Jornal - Seu servidor favorito"))
        assertTrue(validImage("http://img.example/a.png"))
        assertFalse(validImage("http://img/null"))
    }

    @Test fun `live sections hide adult channels, keep info channels last and search everything`() {
        // A fresh account key, with parental control off, keeps earlier favourites and locks out
        // of these lists.
        Library.loadFor("live-rules")
        Parental.setEnabled(false)
        val s = LiveState()
        val all = listOf(ch(1, "Avisos do servidor"), ch(2, "ESPN"), ch(3, "Canal X", "9"), ch(4, "Sexy Hot"), ch(5, "Globo", "2"))
        s.sections = listOf(Section(Category("all", "Todos"), all),
            Section(Category("1", "Esportes"), all.take(2)), Section(Category("9", "Adultos"), all.slice(2..2)))
        Library.toggleFav("live:2")
        // Once live:2 is a favourite, Favoritos comes first, and Adultos is still listed as a
        // section.
        assertEquals(listOf("Favoritos", "Todos", "Esportes", "Adultos"), s.all.map { it.category.name })
        assertEquals(listOf(2, 5, 1), s.all[1].items.map { it.streamId })
        assertEquals(listOf(2), s.all[0].items.map { it.streamId })
        assertEquals(listOf(2, 5, 1), s.channels.map { it.streamId })
        // Search ignores accents. The search "2" matches channel number 2, not channel 5's
        // category id "2".
        s.search = "glóbo"
        assertEquals(listOf(5), s.channels.map { it.streamId })
        s.search = "2"
        assertEquals(listOf(2), s.channels.map { it.streamId })
        assertEquals("Adultos", s.categoryName("9"))
    }
}
