/*
 * Runs a fake IPTV panel on MockWebServer. A dispatcher answers each request from the mutable
 * answers map, the constructor's credentials and the current status. Tests fill answers, often
 * through catalog(), and hand url to the client. They can flip down or status between calls,
 * because both are read on every request.
 */
package com.up10.megatv.data

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A panel on mockwebserver: player_api.php answers by action, other paths by path. */
class Panel(private val user: String = "u", private val pass: String = "p", var status: String = "Active") {
    val answers = HashMap<String, String>()
    var down = false
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // While down is set, every path fails with HTTP 500, login included.
                if (down) return MockResponse().setResponseCode(500)
                val url = request.requestUrl!!
                if (url.encodedPath != "/player_api.php")
                    // Other paths are served verbatim from answers keyed by path, or get a 404.
                    return answers[url.encodedPath]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
                if (url.queryParameter("username") != user || url.queryParameter("password") != pass)
                    // Wrong credentials get a JSON reply with auth 0 instead of an HTTP error.
                    return MockResponse().setBody("""{"user_info":{"auth":0}}""")
                // With no action the request is a login, and the reply carries auth 1 and the
                // current status. An action missing from answers gets an empty array.
                val action = url.queryParameter("action")
                    ?: return MockResponse().setBody("""{"user_info":{"auth":1,"status":"$status"},"server_info":{"timezone":"America/Sao_Paulo"}}""")
                return MockResponse().setBody(answers[action] ?: "[]")
            }
        }
        start()
    }
    /**
     * The base address drops its trailing slash, so callers can append paths that start with '/'.
     */
    val url: String get() = server.url("/").toString().trimEnd('/')

    /**
     * Two live channels share one EPG id, and the third has no EPG id and sits in category 9.
     * Série B names category 99, which no series category defines.
     */
    fun catalog() = apply {
        answers["get_live_categories"] = """[{"category_id":"1","category_name":"Esportes"},{"category_id":"9","category_name":"Adultos"}]"""
        answers["get_live_streams"] = """[
            {"num":1,"name":"ESPN HD","stream_id":11,"epg_channel_id":"espn","category_id":"1"},
            {"num":2,"name":"ESPN FHD","stream_id":12,"epg_channel_id":"espn","category_id":"1"},
            {"num":3,"name":"Canal X","stream_id":13,"category_id":"9"}]"""
        answers["get_vod_categories"] = """[{"category_id":"5","category_name":"Ação"}]"""
        answers["get_vod_streams"] = """[{"num":1,"name":"Filme A","stream_id":21,"category_id":"5","container_extension":"mkv","rating":7.5,"added":"1700000000"}]"""
        answers["get_series_categories"] = """[{"category_id":"7","category_name":"Drama"}]"""
        answers["get_series"] = """[{"num":1,"name":"Série A","series_id":31,"category_id":"7"},{"num":2,"name":"Série B","series_id":32,"category_id":"99"}]"""
    }
}
