/*
 * Holds the active account and fetches everything from the server's player_api.php over HTTP,
 * turning JSON into model objects through one shared Gson that has custom adapters. login,
 * loginM3u and restore set the account through saveSession or onAccount. These store it in
 * Store.settings and reload the per-account Library and ExternalEpg state. Every URL builder reads
 * the current account, so catalog, info, EPG and playback calls need one set first. Catalog lists
 * pass through two caches: an in-memory map guarded by one mutex per key, and a disk snapshot per
 * server and user that counts as fresh for six hours and is the fallback when a fetch fails. EPG
 * comes from the server's short listing, is base64-decoded, merged with the external guide and
 * remembered per channel for offline display.
 */
package com.up10.megatv.data

import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object Repo {
    /**
     * The interceptor adds a fixed User-Agent to every request, replacing any the caller set;
     * connecting gives up after 15 s, reading after 90 s.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("User-Agent", "MegaTV-Windows/1.2.2").build())
        }
        .build()

    // EpisodeInfo, VodInfo e SeriesItem passam por um adaptador proprio;
    // SeriesInfoResponse aceita "episodes" como objeto (temporada -> lista) ou como array.
    val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(object : TypeAdapterFactory {
            // Returning null for every other type leaves Gson on its normal adapters;
            // getDelegateAdapter skips this factory, so the wrapped delegate is the adapter Gson
            // would otherwise have used, with no recursion back into here.
            override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
                if (type.rawType != EpisodeInfo::class.java && type.rawType != VodInfo::class.java && type.rawType != SeriesItem::class.java) return null
                return SkipArrayAdapter(gson.getDelegateAdapter(this, type) as TypeAdapter<Any?>) as TypeAdapter<T>
            }
        })
        .registerTypeAdapter(SeriesInfoResponse::class.java, JsonDeserializer { json, _, ctx ->
            val o = json.asJsonObject
            // "info" is read only when it is a JSON object; null, arrays or strings leave info
            // null instead of failing the whole response.
            val info = o.get("info")?.takeIf { it.isJsonObject }
                ?.let { ctx.deserialize<SeriesItem>(it, SeriesItem::class.java) }
            // The anonymous TypeToken keeps List<Episode> at runtime, so ctx.deserialize builds
            // Episode elements.
            val epType = object : TypeToken<List<Episode>>() {}.type
            // A linked map keeps seasons in the order they appear in the JSON.
            val eps = linkedMapOf<String, List<Episode>>()
            val el = o.get("episodes")
            if (el != null && !el.isJsonNull) {
                // In the object form each key is a season and only array values are kept, e.g.
                // {"1":[...],"2":null} yields just season "1".
                if (el.isJsonObject) {
                    el.asJsonObject.entrySet().forEach { (k, v) ->
                        if (v.isJsonArray) eps[k] = ctx.deserialize(v, epType)
                    }
                } else if (el.isJsonArray) {
                    // "episodes" como array: a temporada vem do primeiro episodio ou da posicao
                    el.asJsonArray.forEachIndexed { i, v ->
                        if (v.isJsonArray) {
                            val list = ctx.deserialize<List<Episode>>(v, epType)
                            // Example: an inner array at index 1 whose first episode has season 3
                            // is keyed "3"; an empty inner array at the same index is keyed "2". A
                            // repeated season key overwrites the earlier list.
                            val season = (list.firstOrNull()?.season ?: (i + 1)).toString()
                            eps[season] = list
                        }
                    }
                }
                // qualquer outra coisa (string, numero...) e ignorada
            }
            // A missing or null "episodes" gives an empty map, never null.
            SeriesInfoResponse(info, eps)
        })
        .create()

    /**
     * Compose state backs account, so UI that reads it recomposes when login, switching or logout
     * changes it.
     */
    private val accountState = mutableStateOf<Account?>(null)
    var account: Account?
        get() = accountState.value
        internal set(value) { accountState.value = value }

    /**
     * Volatile because login and verify write these on the IO dispatcher while other threads read
     * them.
     */
    @Volatile
    var userInfo: UserInfo? = null
        internal set

    @Volatile
    var serverTz: String? = null
        internal set

    private val u: String get() = account?.user ?: ""
    private val p: String get() = account?.pass ?: ""
    val isM3u: Boolean get() = account?.m3u == true
    /**
     * For M3U accounts this holds the playlist link, since loginM3u stores the link as server.
     */
    internal val base: String get() = account?.server ?: ""

    /** Deixa o endereco "bonito": garante o esquema e tira barras e partes
     *  colladas por engano -> "http://servidor.com:8080" */
    fun normalizeUrl(raw: String): String {
        var s = raw.trim().trimEnd('/')
        if (!s.startsWith("http://", true) && !s.startsWith("https://", true)) s = "http://$s"
        return s.removeSuffix("/player_api.php").removeSuffix("/get.php")
    }

    /**
     * Builds "<server>/player_api.php?username=..&password=..[&action=..][&extra..]" with
     * percent-encoded values, e.g. api("get_vod_info", "vod_id" to "42"). Throws if the server
     * address does not parse as an HTTP URL.
     */
    internal fun api(action: String? = null, vararg extra: Pair<String, String>): String {
        val b = "$base/player_api.php".toHttpUrlOrNull()?.newBuilder()
            ?: throw IllegalStateException("Endereço do servidor inválido")
        b.addQueryParameter("username", u).addQueryParameter("password", p)
        if (action != null) b.addQueryParameter("action", action)
        for ((k, v) in extra) b.addQueryParameter(k, v)
        return b.build().toString()
    }

    /**
     * A blocking call on the calling thread. A non-2xx status, a missing body or a body that
     * parses to null all throw IllegalStateException with a message meant for the user; use closes
     * the response on every path.
     */
    internal fun <T> get(url: String, type: Type): T {
        val resp = http.newCall(Request.Builder().url(url).build()).execute()
        resp.use {
            if (!it.isSuccessful) throw IllegalStateException("O servidor respondeu ${it.code}")
            val body = it.body ?: throw IllegalStateException("Resposta vazia do servidor")
            return gson.fromJson<T>(body.charStream(), type)
                ?: throw IllegalStateException("Resposta vazia do servidor")
        }
    }

    // ===== conta / sessao =====

    /** Faz login numa conta Xtream. Lanca excecao legivel se negar. */
    suspend fun login(server: String, user: String, pass: String) {
        // The credentials are checked against the normalized address before anything is stored, so
        // a failed login leaves the current session as it was.
        withContext(Dispatchers.IO) {
            val addr = normalizeUrl(server)
            val url = "$addr/player_api.php".toHttpUrlOrNull()?.newBuilder()
                ?.addQueryParameter("username", user)
                ?.addQueryParameter("password", pass)
                ?.build()?.toString()
                ?: throw IllegalStateException("Endereço do servidor inválido")
            val res = get<JsonObject>(url, JsonObject::class.java)
            val info = res.get("user_info")?.takeIf { it.isJsonObject }?.asJsonObject
            // Accepted only when user_info.auth reads as "1"; a missing user_info, a non-primitive
            // auth or any other value means wrong credentials.
            if (info == null || info.get("auth")?.takeIf { it.isJsonPrimitive }?.asString != "1") {
                throw IllegalStateException("Usuário ou senha incorretos")
            }
            userInfo = gson.fromJson(info, UserInfo::class.java)
            // serverTz stays null when server_info or its timezone is missing.
            serverTz = res.get("server_info")?.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("timezone")?.takeIf { it.isJsonPrimitive }?.asString
            // The memory caches are cleared so tabs reload for the new account; disk snapshots are
            // keyed by server and user and are kept.
            clearMemory()
            saveSession(Account(server = addr, user = user, pass = pass, m3u = false, name = null))
        }
    }

    /** Entra numa conta M3U/M3U8. */
    suspend fun loginM3u(link: String) {
        withContext(Dispatchers.IO) {
            val url = link.trim()
            // load runs before any state changes, so if it throws the current session remains.
            M3uSource.load(http, url, AppDirs.cache, true)
            userInfo = null
            clearMemory()
            saveSession(Account(server = url, user = "", pass = "", m3u = true, name = null))
        }
    }

    /** Restaura a sessao salva (se houver). True se havia login no aparelho. */
    fun restore(): Boolean {
        // Returns false with nothing changed when no account is saved; no server call is made
        // here, and checking the account is left to verify.
        val a = Store.settings.getJson<Account>("account", Account::class.java) ?: return false
        account = a
        onAccount(a)
        return true
    }

    // ===== lista de contas (trocar conta / varios servidores) =====

    fun accounts(): List<Account> {
        // rename and remove save this merged view, so they also write an unsaved current account
        // into the stored list.
        val list = Store.settings.getJson<List<Account>>("accounts", accType) ?: emptyList()
        // a conta atual entra na lista exibida se ainda nao estiver salva nela
        val cur = account
        return if (cur != null && list.none { it.id == cur.id }) list + cur else list
    }
    private fun saveAccounts(l: List<Account>) = Store.settings.putJson("accounts", l)

    fun renameAccount(a: Account, name: String) {
        // The name is trimmed and cut to 30 characters, both in the stored list and in the live
        // session.
        saveAccounts(accounts().map { if (it.id == a.id) it.copy(name = name.trim().take(30)) else it })
        if (account?.id == a.id) { account = account?.copy(name = name.trim().take(30)); Store.settings.putJson("account", account) }
    }

    fun removeAccount(a: Account) {
        // If a is the current account, accounts() still shows it while it remains the session.
        saveAccounts(accounts().filterNot { it.id == a.id })
    }

    /** Troca de conta: faz login na escolhida e mantem o nome dela. */
    suspend fun switchTo(a: Account) {
        // saveSession already takes the stored name; renaming afterwards reapplies the name
        // carried by the chosen entry.
        withContext(Dispatchers.IO) { if (a.m3u) loginM3uLink(a.server) else loginPanel(a.server, a.user, a.pass) }
        a.name?.let { renameAccount(a, it) }
    }

    /**
     * Runs on every account change made by restore and saveSession, so the per-account Library and
     * external EPG state follow the account's id.
     */
    private fun onAccount(a: Account) {
        Library.loadFor(a.id)
        ExternalEpg.resetFor(a.id)
    }

    /** Confere se a sessao salva ainda vale (e carrega os dados da conta).
     *  True so se a verificacao rodou e o servidor negou -> volta ao login. */
    suspend fun verify(): Boolean = withContext(Dispatchers.IO) {
        // Returns false with no account, for M3U, or when the request fails in any way, so only an
        // explicit denial sends the user back to login.
        if (account == null || isM3u) return@withContext false
        val res = runCatching { get<JsonObject>(api(), JsonObject::class.java) }.getOrNull()
            ?: return@withContext false
        val info = res.get("user_info")?.takeIf { it.isJsonObject }?.asJsonObject
        // The server answered, but auth is not "1": the saved session is no longer valid.
        if (info == null || info.get("auth")?.takeIf { it.isJsonPrimitive }?.asString != "1") return@withContext true
        userInfo = gson.fromJson(info, UserInfo::class.java)
        serverTz = res.get("server_info")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("timezone")?.takeIf { it.isJsonPrimitive }?.asString
        false
    }

    /**
     * Only the active session is cleared; the saved accounts list, recent servers and disk
     * snapshots stay.
     */
    fun logout() {
        account = null; userInfo = null
        Store.settings.putJson("account", null)
        clearMemory()
    }

    internal fun saveSession(a0: Account) {
        // nome: herda o da conta ja salva; se nao houver, usa o que veio
        val name = accounts().firstOrNull { it.id == a0.id }?.name ?: a0.name
        // Example: logging in again to an account saved as "Casa" keeps "Casa" even though a0.name
        // is null.
        val a = a0.copy(name = name)
        account = a
        Store.settings.putJson("account", a)
        // Any entry with the same id is replaced and the account is appended at the end.
        // accounts() has already added the previous session if it was unsaved, so switching keeps
        // that one in the list too.
        saveAccounts(accounts().filterNot { it.id == a.id } + a)
        onAccount(a)
        // Recent server addresses: a repeated one moves to the end and only the last 8 are kept;
        // M3U links are not recorded.
        if (!a.m3u) Store.settings.putJson("servers", (savedServers().filter { it != a.server } + a.server).takeLast(8))
    }

    /**
     * Most recent last; an empty list when nothing is saved.
     */
    fun savedServers(): List<String> = Store.settings.getJson("servers", object : TypeToken<List<String>>() {}.type) ?: emptyList()

    // ===== cache em memoria (evita baixar de novo ao trocar de aba) =====
    internal fun clearMemory() {
        // mem is locked the same way cached locks it; epgCache and vodInfoCache are concurrent
        // maps and need no lock. VOD info is keyed by id alone, so another account must not see it.
        synchronized(mem) { mem.clear() }
        epgCache.clear(); vodInfoCache.clear()
    }

    /** Agrupa itens por categoria: "Todos" na frente, depois cada categoria com
     *  itens e, no fim, "Outros" com os itens de categoria desconhecida. */
    internal fun <T> group(cats: List<Category>, items: List<T>, catOf: (T) -> String?): List<Section<T>> {
        val byCat = items.groupBy { catOf(it) ?: "" }
        val known = cats.map { it.id }.toSet()
        val orphans = items.filter { catOf(it) !in known }
        // The "all" section always comes first and holds every item, orphans included, even when
        // items is empty.
        return listOf(Section(Category("all", "Todos"), items)) +
            cats.mapNotNull { c -> byCat[c.id]?.let { Section(c, it) } } +
            (if (orphans.isNotEmpty()) listOf(Section(Category("other", "Outros"), orphans)) else emptyList())
    }

    // ===== catalogo em disco (vale por 6 h) =====
    private data class Snapshot<T>(val savedAt: Long, val cats: List<Category>, val items: List<T>)

    /**
     * Named "<hex hash of server|user>_<kind>.json", so each account and tab gets its own file.
     */
    private fun snapFile(kind: String) = java.io.File(
        AppDirs.cache, "${Integer.toHexString((base + "|" + u).hashCode())}_$kind.json"
    )

    /** Usa a lista salva em disco se tiver menos de 6 h; senao busca de novo e,
     *  se a busca falhar, volta pra lista salva. */
    internal suspend fun <T> catalog(kind: String, cls: Class<T>, fetch: suspend () -> Pair<List<Category>, List<T>>): Pair<List<Category>, List<T>> {
        val f = snapFile(kind)
        /**
         * Snapshot's type is built from cls at runtime because T is erased.
         */
        val type = TypeToken.getParameterized(Snapshot::class.java, cls).type
        /**
         * A file that is missing, unreadable or malformed counts as having no snapshot.
         */
        val saved: Snapshot<T>? = if (f.exists()) runCatching {
            f.bufferedReader().use { gson.fromJson<Snapshot<T>>(it, type) }
        }.getOrNull() else null

        val now = System.currentTimeMillis()
        // atualiza se for antigo (6 h ou mais) ou se nao houver lista salva
        val stale = saved == null || saved.items.isEmpty() || now - saved.savedAt >= 6 * 60 * 60 * 1000L
        /**
         * Example: a snapshot saved 5 h 59 min ago is used as is; at 6 h, or with no items, it is
         * fetched again.
         */
        if (!stale) return saved!!.cats to saved.items

        /**
         * When fetching fails, a non-empty old snapshot is used even if stale; otherwise the error
         * reaches the caller.
         */
        val fresh = try {
            fetch()
        } catch (e: Throwable) {
            // sem rede: usa a lista antiga em vez de mostrar erro
            if (saved != null && saved.items.isNotEmpty()) return saved.cats to saved.items
            throw e
        }
        /**
         * A failed write is ignored and the fresh lists are still returned.
         */
        runCatching { f.bufferedWriter().use { gson.toJson(Snapshot(System.currentTimeMillis(), fresh.first, fresh.second), type, it) } }
        return fresh
    }

    /**
     * Holds the grouped sections under "live", "vod" and "series"; clearMemory empties it.
     */
    private val mem = HashMap<String, Any>()
    // Um Mutex por chave: pedidos simultaneos da mesma lista esperam o primeiro
    // e usam o resultado dele em vez de buscar de novo.
    private val locks = java.util.concurrent.ConcurrentHashMap<String, Mutex>()
    /**
     * Check and load both run under the key's mutex: a second concurrent caller waits, then finds
     * the value in mem. If load throws, nothing is stored and the next call tries again.
     */
    private suspend fun <T> cached(key: String, load: suspend () -> T): T {
        val lock = locks.getOrPut(key) { Mutex() }
        return lock.withLock {
            // mem is also locked here because clearMemory touches it without taking any key's
            // mutex.
            synchronized(mem) { @Suppress("UNCHECKED_CAST") (mem[key] as T?) }
                ?: load().also { synchronized(mem) { mem[key] = it as Any } }
        }
    }

    private val accType: Type = object : TypeToken<List<Account>>() {}.type

    /**
     * reified so the TypeToken captures the real element type.
     */
    private inline fun <reified T> listType(): Type = object : TypeToken<List<T>>() {}.type

    /**
     * Categories and then streams are fetched one after the other; the raw lists come from the
     * six-hour snapshot, and only the grouped result goes into memory. A null category becomes
     * "0", which falls under a category "0" if the server lists one, and otherwise under Outros.
     */
    suspend fun liveSections(): List<Section<LiveStream>> = cached("live") {
        val (cats, items) = catalog("live", LiveStream::class.java) {
            val c = get<List<Category>>(api("get_live_categories"), listType<Category>())
            val i = get<List<LiveStream>>(api("get_live_streams"), listType<LiveStream>())
            c to i
        }
        group(cats, items) { it.categoryId ?: "0" }
    }

    suspend fun movieSections(): List<Section<VodStream>> = cached("vod") {
        val (cats, items) = catalog("vod", VodStream::class.java) {
            val c = get<List<Category>>(api("get_vod_categories"), listType<Category>())
            val i = get<List<VodStream>>(api("get_vod_streams"), listType<VodStream>())
            c to i
        }
        group(cats, items) { it.categoryId ?: "0" }
    }

    suspend fun seriesSections(): List<Section<SeriesItem>> = cached("series") {
        val (cats, items) = catalog("series", SeriesItem::class.java) {
            val c = get<List<Category>>(api("get_series_categories"), listType<Category>())
            val i = get<List<SeriesItem>>(api("get_series"), listType<SeriesItem>())
            c to i
        }
        group(cats, items) { it.categoryId ?: "0" }
    }

    /** Limpa os catalogos pra TODAS as abas recarregarem agora (atualizar). */
    fun refreshAll() {
        // Removes the snapshots only for the current server and user, since snapFile reads the
        // active account; the EPG and VOD info caches are cleared too.
        clearMemory()
        for (k in listOf("live", "vod", "series")) runCatching { snapFile(k).delete() }
    }

    suspend fun vodInfo(id: Int): VodInfo = withContext(Dispatchers.IO) {
        // VOD info is kept per id in memory until clearMemory; repeated calls for the same id skip
        // the network.
        vodInfoCache[id] ?: get<VodInfo>(api("get_vod_info", "vod_id" to id.toString()), VodInfo::class.java)
            .also { vodInfoCache[id] = it }
    }

    suspend fun seriesInfo(id: Int): SeriesInfoResponse = withContext(Dispatchers.IO) {
        // Series info is not cached; each call goes to the server.
        get<SeriesInfoResponse>(api("get_series_info", "series_id" to id.toString()), SeriesInfoResponse::class.java)
    }

    internal val vodInfoCache = java.util.concurrent.ConcurrentHashMap<Int, VodInfo>()
    /**
     * Maps a stream id to the read time and its programs; cachedEpg returns only the programs.
     */
    internal val epgCache = java.util.concurrent.ConcurrentHashMap<Int, Pair<Long, List<Program>>>()

    suspend fun epg(streamId: Int): List<Program> = withContext(Dispatchers.IO) {
        // Stores the merged result for cachedEpg, replacing any earlier entry for the channel.
        mergeEpg(streamId, serverEpgOnly(streamId)).also { epgCache[streamId] = System.currentTimeMillis() to it }
    }

    /** So a grade que o SERVIDOR da (sem mesclar com a externa). */
    suspend fun serverEpgOnly(streamId: Int): List<Program> =
        withContext(Dispatchers.IO) {
            // M3U accounts have no server guide.
            if (isM3u) return@withContext emptyList()
            val res = get<JsonObject>(api("get_short_epg", "stream_id" to streamId.toString()), JsonObject::class.java)
            val listings = res.get("epg_listings")?.takeIf { it.isJsonArray }
                ?.let { gson.fromJson<List<EpgListing>>(it, listType<EpgListing>()) } ?: emptyList()
            // Listings without parseable start and stop times are dropped.
            listings.mapNotNull { decodeProgram(it) }
        }

    /** Grade do servidor + a externa, preenchendo o que ele nao tem. */
    internal fun mergeEpg(streamId: Int, server0: List<Program>): List<Program> {
        val now = System.currentTimeMillis()
        // mantem o que terminou ha menos de 6 h
        val ext = ExternalEpg.programsFor(streamId, server0)?.filter { it.endMs > now - 21_600_000 } ?: emptyList()
        // corrige o deslocamento do servidor (em minutos)
        val shift = ExternalEpg.serverShiftMin(streamId)
        // The shift is subtracted: with shift 60, a program at 20:00–21:00 becomes 19:00–20:00.
        val server = if (shift == 0) server0 else server0.map {
            it.copy(startMs = it.startMs - shift * 60_000L, endMs = it.endMs - shift * 60_000L)
        }
        if (ext.isEmpty()) return server
        if (server.isEmpty()) return ext
        // prevalece a do servidor: a externa so entra onde nao cruza nenhum programa dele
        val merged = server.toMutableList()
        for (p in ext) {
            // Intervals overlap only when each starts before the other ends: with server
            // 19:00–20:00, external 19:30–20:30 is dropped and 20:00–21:00 is kept. External
            // programs are checked only against the server's, not against each other.
            val overlaps = server.any { p.startMs < it.endMs && it.startMs < p.endMs }
            if (!overlaps) merged += p
        }
        return merged.sortedBy { it.startMs }
    }

    /** Esquece a grade ja lida. */
    fun clearEpg() { epgCache.clear() }

    /** Grade SEM rede: so o que ja foi lido desse canal.
     *  null enquanto nao leu nada desse canal. */
    fun cachedEpg(streamId: Int): List<Program>? = epgCache[streamId]?.second

    private fun b64(v: String?): String {
        if (v.isNullOrBlank()) return ""
        // The MIME decoder ignores line breaks; if decoding throws, the raw text is returned
        // unchanged.
        return runCatching { String(java.util.Base64.getMimeDecoder().decode(v), Charsets.UTF_8) }.getOrDefault(v)
    }

    internal fun decodeProgram(l: EpgListing): Program? {
        // Timestamps are Unix seconds as strings; a missing or non-numeric one drops the listing,
        // and both are multiplied by 1000 to get milliseconds.
        val s = l.startTs?.toLongOrNull() ?: return null
        val e = l.stopTs?.toLongOrNull() ?: return null
        // A title that is blank after cleanup becomes "Sem título".
        return Program(TitleClean.epg(b64(l.title).trim()).ifBlank { "Sem título" }, b64(l.description).trim(), s * 1000, e * 1000)
    }

    // ===== urls de reproducao =====
    /** URL de um canal. `hls=true` entrega HLS (.m3u8); o padrao e `.ts`. */
    fun liveUrl(s: LiveStream, hls: Boolean = false): String =
        if (isM3u) M3uSource.url(s.streamId) ?: ""
        else "$base/live/$u/$p/${s.streamId}.${if (hls) "m3u8" else "ts"}"
    /**
     * Credentials go into the path as they are; for M3U the URL is looked up by stream id, and an
     * unknown id gives an empty string. Movies default to mp4.
     */
    fun movieUrl(v: VodStream): String =
        if (isM3u) M3uSource.url(v.streamId) ?: ""
        else "$base/movie/$u/$p/${v.streamId}.${v.extension ?: "mp4"}"
    /**
     * Episode ids are strings; for M3U, an id that is not numeric gives an empty string.
     */
    fun episodeUrl(e: Episode): String =
        if (isM3u) e.id.toIntOrNull()?.let { M3uSource.url(it) } ?: ""
        else "$base/series/$u/$p/${e.id}.${e.extension ?: "mp4"}"

}
