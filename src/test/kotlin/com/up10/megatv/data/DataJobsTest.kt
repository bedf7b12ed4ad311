/*
 * Tests the data layer through the same functions the screens call. Repo holds one global current
 * account, so each test logs in before it reads anything, and the order of calls inside a test
 * matters: a login replaces what the earlier steps set. Panel fixtures answer by path or action
 * from their answers map, and the playlists are built from p.url so every link points back at the
 * same server.
 */
package com.up10.megatv.data

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The data jobs, through the functions the screens call, against a panel on mockwebserver. */
class DataJobsTest {
    /**
     * One live channel, one movie and two episodes of the same show. The episodes are listed E02
     * before E01, so the series test can check that they come back sorted.
     */
    private fun playlist(p: Panel) = """#EXTM3U url-tvg="${p.url}/guide.xml"
#EXTINF:-1 tvg-id="globo" tvg-logo="http://logo.example/g.png" group-title="Abertos",Globo HD
${p.url}/live/a/b/1.ts
#EXTINF:-1 group-title="Filmes",Filme M3U (2020) LEG
${p.url}/movie/a/b/2.mp4
#EXTINF:-1 group-title="Séries Drama",Show S01E02
${p.url}/series/a/b/3.mkv
#EXTINF:-1 group-title="Séries Drama",Show S01E01
${p.url}/series/a/b/4.mkv
"""

    /**
     * The login trims " u " to "u" and drops the trailing "/" from the server. Both refusals throw
     * IllegalStateException with a readable message and leave the previous account in place.
     */
    @Test fun `panel login accepts, refuses a wrong password and an account that is not Active`() = runBlocking<Unit> {
        val p = Panel()
        loginPanel(p.url + "/", " u ", "p")
        assertEquals(p.url, Repo.account?.server)
        assertEquals("u", Repo.account?.user)
        assertEquals("Active", Repo.userInfo?.status)
        assertEquals("America/Sao_Paulo", Repo.serverTz)
        assertTrue(Repo.accounts().any { it.id == Repo.account!!.id })
        assertTrue(p.url in Repo.savedServers())
        val before = Repo.account
        assertEquals("Usuário ou senha inválidos", assertThrows<IllegalStateException> { runBlocking { loginPanel(p.url, "u", "x") } }.message)
        assertEquals(before, Repo.account)
        val q = Panel(status = "Expired")
        assertEquals("Conta Expired. Fale com seu provedor.", assertThrows<IllegalStateException> { runBlocking { loginPanel(q.url, "u", "p") } }.message)
        assertEquals(before, Repo.account)
    }

    /**
     * The get.php link carries a username and password, so it is logged in as a panel account
     * (isM3u false) instead of being read as a playlist. The empty "#EXTM3U" list throws and keeps
     * the earlier M3U account.
     */
    @Test fun `M3U login takes a plain playlist, a panel link, and refuses an empty list`() = runBlocking<Unit> {
        val p = Panel().catalog()
        p.answers["/list.m3u"] = playlist(p)
        p.answers["/empty.m3u"] = "#EXTM3U\n"
        loginM3uLink(" ${p.url}/list.m3u ")
        assertTrue(Repo.isM3u)
        assertEquals("${p.url}/list.m3u", Repo.base)
        val m3u = Repo.account
        assertThrows<IllegalStateException> { runBlocking { loginM3uLink("${p.url}/empty.m3u") } }
        assertEquals(m3u, Repo.account)
        loginM3uLink("${p.url}/get.php?username=u&password=p&type=m3u_plus")
        assertFalse(Repo.isM3u)
        assertEquals(p.url, Repo.account?.server)
    }

    /**
     * There are three outcomes: true for an Active account, false once the panel reports Banned,
     * and null when the server no longer answers at all.
     */
    @Test fun `verifyAccount tells accepted, refused and no answer apart`() = runBlocking<Unit> {
        val p = Panel()
        loginPanel(p.url, "u", "p")
        assertEquals(true, verifyAccount())
        p.status = "Banned"
        assertEquals(false, verifyAccount())
        p.server.shutdown()
        assertNull(verifyAccount())
    }

    @Test fun `sections for a panel account, and from the snapshot when the panel is down`() = runBlocking<Unit> {
        val p = Panel().catalog()
        loginPanel(p.url, "u", "p")
        val live = liveSections()
        assertEquals(listOf("Todos", "Esportes", "Adultos"), live.map { it.category.name })
        assertEquals(3, live[0].items.size)
        val movies = movieSections()
        assertEquals("mkv", movies[1].items.single().extension)
        assertEquals("7.5", movies[1].items.single().rating)
        val series = loadSeriesSections()
        assertEquals(listOf("Todos", "Drama", "Outros"), series.map { it.category.name })
        p.down = true
        assertEquals(live, liveSections())
        Repo.refreshAll()
        assertThrows<IllegalStateException> { runBlocking { liveSections() } }
    }

    /**
     * For M3U, group-title becomes the category, "Séries Drama" turns into "Drama", and "Show
     * S01E02" is grouped under the show "Show" with season "1". Episodes come sorted 1, 2, so
     * eps[0] is the 4.mkv entry, and an M3U movie has no vod info.
     */
    @Test fun `sections, series info and playback URLs for an M3U account`() = runBlocking<Unit> {
        val p = Panel()
        p.answers["/list.m3u"] = playlist(p)
        loginM3uLink("${p.url}/list.m3u")
        val live = liveSections()
        assertEquals("Globo HD", live[0].items.single().name)
        assertEquals("${p.url}/live/a/b/1.ts", Repo.liveUrl(live[0].items.single()))
        val movie = movieSections()[1].items.single()
        assertEquals("Filmes", movieSections()[1].category.name)
        assertEquals("${p.url}/movie/a/b/2.mp4", Repo.movieUrl(movie))
        val show = loadSeriesSections()[1].items.single()
        assertEquals("Show", show.name)
        val eps = loadSeriesInfo(show.seriesId).episodes!!["1"]!!
        assertEquals(listOf(1, 2), eps.map { it.episodeNum })
        assertEquals("${p.url}/series/a/b/4.mkv", Repo.episodeUrl(eps[0]))
        assertNull(fetchVodInfo(movie.streamId))
    }

    /**
     * An "info" array instead of an object gives null vod info. In the object form, season "2" is
     * null and is dropped, and the episode's empty info array reads as null. In the array form,
     * keys come out "3" from the episode's own season field and "2" for the empty second list.
     */
    @Test fun `panel playback URLs, vod info and series info in both episode forms`() = runBlocking<Unit> {
        val p = Panel().catalog()
        p.answers["get_vod_info"] = """{"info":[],"movie_data":{"stream_id":21}}"""
        loginPanel(p.url, "u", "p")
        val movie = movieSections()[0].items.single()
        assertEquals("${p.url}/movie/u/p/21.mkv", Repo.movieUrl(movie))
        assertEquals("${p.url}/live/u/p/11.ts", Repo.liveUrl(liveSections()[0].items[0]))
        assertNull(fetchVodInfo(21))
        p.answers["get_vod_info"] = """{"info":{"plot":"Enredo","genre":"Ação","duration":"01:30:00","rating":"8","youtube_trailer":"abc"}}"""
        assertEquals("abc", fetchVodInfo(22)?.youtubeTrailer)
        val q = Panel()
        q.answers["get_vod_info"] = """{"info":{"youtube_trailer":"outro"}}"""
        loginPanel(q.url, "u", "p")
        assertEquals("outro", fetchVodInfo(22)?.youtubeTrailer)
        loginPanel(p.url, "u", "p")
        p.answers["get_series_info"] = """{"info":{"name":"Série A","series_id":31},"episodes":{"1":[{"id":"501","episode_num":1,"container_extension":"mp4","info":[]}],"2":null}}"""
        val obj = loadSeriesInfo(31)
        assertEquals(listOf("1"), obj.episodes!!.keys.toList())
        assertNull(obj.episodes!!["1"]!![0].info)
        assertEquals("${p.url}/series/u/p/501.mp4", Repo.episodeUrl(obj.episodes!!["1"]!![0]))
        p.answers["get_series_info"] = """{"info":[],"episodes":[[{"id":"601","season":3}],[]]}"""
        val arr = loadSeriesInfo(31)
        assertNull(arr.info)
        assertEquals(listOf("3", "2"), arr.episodes!!.keys.toList())
    }

    /**
     * Titles and descriptions are base64. The listing with start "x" is dropped, the rest are
     * sorted by start (100 before 200), seconds become milliseconds (200 to 200_000), and the
     * title keeps only the text before " - ".
     */
    @Test fun `short EPG decodes base64 and drops listings without times`() = runBlocking<Unit> {
        val p = Panel()
        fun b64(s: String) = java.util.Base64.getEncoder().encodeToString(s.toByteArray())
        p.answers["get_short_epg"] = """{"epg_listings":[
            {"title":"${b64("Jornal - Seu servidor favorito")}","description":"${b64("Notícias")}","start_timestamp":"200","stop_timestamp":"300"},
            {"title":"${b64("Antes")}","start_timestamp":"100","stop_timestamp":"200"},
            {"title":"${b64("Sem hora")}","start_timestamp":"x","stop_timestamp":"1"}]}"""
        loginPanel(p.url, "u", "p")
        val progs = loadServerEpgOnly(11)
        assertEquals(listOf("Antes", "Jornal"), progs.map { it.title })
        assertEquals(Program("Jornal", "Notícias", 200_000, 300_000), progs[1])
    }

    /**
     * Renaming trims "  Casa  " to "Casa", and label shows that name after switching back. After
     * logout nothing can be restored, and verifyAccount answers false when there is no account.
     */
    @Test fun `accounts switch, rename, remove and log out`() = runBlocking<Unit> {
        val a = Panel(); val b = Panel(user = "v")
        loginPanel(a.url, "u", "p")
        val accA = Repo.account!!
        Repo.renameAccount(accA, "  Casa  ")
        assertEquals("Casa", Repo.account?.name)
        loginPanel(b.url, "v", "p")
        val accB = Repo.account!!
        Repo.switchTo(Repo.accounts().first { it.id == accA.id })
        assertEquals(accA.id, Repo.account?.id)
        assertEquals("Casa", Repo.account?.label)
        Repo.removeAccount(accB)
        assertTrue(Repo.accounts().none { it.id == accB.id })
        Repo.logout()
        assertNull(Repo.account)
        assertFalse(Repo.restore())
        assertEquals(false, verifyAccount())
    }
}
