/*
 * Filmes and Séries: one screen for both tabs. Rows per section (plus Favoritos and, for movies,
 * Continuar assistindo), search, a section as a grid, and the detail of a movie (info, play, trailer)
 * or a series (seasons and episodes). Posters load through Repo.http.
 */
package com.up10.megatv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.up10.megatv.data.Category
import com.up10.megatv.data.ContentRules
import com.up10.megatv.data.Episode
import com.up10.megatv.data.Library
import com.up10.megatv.data.Parental
import com.up10.megatv.data.Repo
import com.up10.megatv.data.Section
import com.up10.megatv.data.SeriesInfoResponse
import com.up10.megatv.data.TitleClean
import com.up10.megatv.data.VodInfo
import com.up10.megatv.data.fetchVodInfo
import com.up10.megatv.data.loadSeriesInfo
import com.up10.megatv.data.loadSeriesSections
import com.up10.megatv.data.movieSections
import com.up10.megatv.data.validImage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Cache of downloaded images keyed by URL, shared by every NetImage. When it holds more than 400
 * entries it is cleared entirely before the next image is added.
 */
private val images = ConcurrentHashMap<String, ImageBitmap>()

/** Imagem baixada por Repo.http; sem imagem, ou se falhar, um bloco sólido. */
@Composable
fun NetImage(url: String?, modifier: Modifier) {
    // Starts from the cached bitmap when there is one, so a cached poster draws at once. The
    // producer restarts when url changes.
    val img by produceState(url?.let(images::get), url) {
        // Nothing is fetched when the image is already cached, when url is null, or when
        // validImage rejects the URL.
        if (value != null || url == null || !validImage(url)) return@produceState
        // Downloads and decodes with Skia on the IO dispatcher. A network error, a missing body or
        // bad image data gives null, so the placeholder stays and nothing is cached.
        value = withContext(Dispatchers.IO) {
            runCatching {
                Repo.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    org.jetbrains.skia.Image.makeFromEncoded(r.body!!.bytes()).toComposeImageBitmap()
                }
            }.getOrNull()
        }?.also { if (images.size > 400) images.clear(); images[url] = it }
    }
    // The image and the placeholder box get the same rounded clip and card colour, so missing
    // posters keep the layout.
    val m = modifier.clip(RoundedCornerShape(6.dp)).background(C.Card)
    img?.let { Image(it, null, m, contentScale = ContentScale.Crop) } ?: Box(m)
}

/**
 * One screen for movies and series, chosen by state.kind. Only one view is drawn, in this order:
 * loading or error, then detail, then a section grid, then the rows. attempt is a retry counter
 * reset when state changes.
 */
@Composable
fun VodScreen(state: VodState, onPlay: (PlayRequest) -> Unit) {
    var attempt by remember(state) { mutableIntStateOf(0) }
    LaunchedEffect(state, attempt) {
        // Sections that are already loaded are kept. Coming back to the tab does not fetch again,
        // and a retry only loads while the list is still empty.
        if (state.sections.isNotEmpty()) return@LaunchedEffect
        state.loading = true; state.error = null
        runCatching {
            // Movies get keys "vod:<streamId>" and series get "series:<seriesId>". Images failing
            // validImage are dropped, and a missing or non-numeric date becomes 0.
            if (state.kind == "vod") movieSections().map { s ->
                Section(s.category, s.items.map { VodItem("vod:${it.streamId}", TitleClean.display(it.name), it.icon?.takeIf(::validImage),
                    it.rating, it.added?.toLongOrNull() ?: 0L, it.categoryId, movie = it) })
            } else loadSeriesSections().map { s ->
                Section(s.category, s.items.map { VodItem("series:${it.seriesId}", TitleClean.display(it.name), it.cover?.takeIf(::validImage),
                    it.rating, it.lastModified?.toLongOrNull() ?: 0L, it.categoryId, series = it) })
            }
        }.onSuccess { state.sections = it }.onFailure { state.error = it.message ?: "Falha ao carregar a lista" }
        // Runs after success or failure, so the retry view or the rows replace the spinner.
        state.loading = false
    }
    // When a locked row asks for a PIN, the dialog opens and askPin is reset to null right away. A
    // correct PIN opens that section as a grid. The reset re-runs the effect with null, which does
    // nothing.
    LaunchedEffect(state.askPin) { state.askPin?.let { s -> askPin { state.grid = s }; state.askPin = null } }
    val error = state.error
    val detail = state.detail
    val grid = state.grid
    when {
        // Retrying only increments attempt, which re-runs the loading effect above.
        state.loading || error != null -> LoadingOrError(error) { attempt++ }
        detail != null -> Detail(state, detail, onPlay)
        grid != null -> Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppButton("Voltar", Btn.GHOST) { state.grid = null }
                Heading(TitleClean.category(grid.category.name))
            }
            LazyVerticalGrid(GridCells.Adaptive(140.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A card opens the detail. Detail takes priority over grid, and its Voltar clears
                // only detail, so the user returns to this grid.
                items(grid.items) { Card(it) { state.detail = it } }
            }
        }
        else -> Rows(state, onPlay)
    }
}

@Composable
private fun Rows(state: VodState, onPlay: (PlayRequest) -> Unit) {
    // Reading the value makes the rows recompose when parental settings change.
    Parental.version
    // Sections after the first are dropped when their category is hidden. The first section's
    // items are filtered one by one by their category. all feeds both search and Favoritos.
    val visible = state.sections.drop(1).filter { !Parental.hidden(state.kind, it.category.id) }
    val all = state.sections.firstOrNull()?.items.orEmpty().filter { !Parental.blocks(state.kind, it.categoryId) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Matches the normalised query as a substring of each normalised title in all, so
            // blocked categories never appear in results. The results open as a grid with category
            // id "search". A query that is blank after trimming does nothing.
            val search = {
                val q = ContentRules.norm(state.search.trim())
                if (q.isNotEmpty()) state.grid = Section(Category("search", "Busca: ${state.search.trim()}"), all.filter { ContentRules.norm(it.title).contains(q) })
            }
            Field(state.search, { state.search = it }, if (state.kind == "vod") "Buscar filme" else "Buscar série", Modifier.width(360.dp), onDone = search)
            AppButton("Buscar", enabled = state.search.isNotBlank(), onClick = search)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (state.kind == "vod") {
                // Continuar assistindo appears only on the movie tab and only when Library has
                // entries.
                val cont = Library.continueList()
                if (cont.isNotEmpty()) item {
                    Heading("Continuar assistindo")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(cont) { w ->
                            Column(Modifier.width(140.dp).activate {
                                // Resumes at the saved position and passes the series id stored
                                // with the entry.
                                onPlay(PlayRequest(w.title, w.url, false, w.key, w.image, w.posMs, w.seriesId))
                            }) {
                                NetImage(w.image, Modifier.size(140.dp, 200.dp))
                                Text(w.title, color = C.Text, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Text("${clock(w.posMs)} de ${clock(w.durMs)}", color = C.TextDim, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
            val favs = all.filter { Library.isFav(it.key) }
            // Rows appear in this order: Favoritos when any exist, then the first section holding
            // the filtered all, then the visible sections. Each row's category id is its list key.
            val rows = (if (favs.isNotEmpty()) listOf(Section(Category("fav", "Favoritos"), favs)) else emptyList()) +
                listOfNotNull(state.sections.firstOrNull()?.let { Section(it.category, all) }) + visible
            items(rows, key = { it.category.id }) { sec ->
                val locked = Parental.blocks(state.kind, sec.category.id)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (locked) Icon(Icons.Filled.Lock, "bloqueada", Modifier.size(18.dp), tint = C.Gold)
                    Heading(TitleClean.category(sec.category.name))
                    Text("${sec.items.size}", color = C.TextDim, fontSize = 12.sp)
                    AppButton(if (locked) "Desbloquear" else "Ver tudo", Btn.GHOST) { if (locked) state.askPin = sec else state.grid = sec }
                }
                if (!locked) LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A row shows at most 30 items. Ver tudo opens the whole section as a grid.
                    items(sec.items.take(30)) { Card(it) { state.detail = it } }
                }
            }
        }
    }
}

@Composable
private fun Card(item: VodItem, onOpen: () -> Unit) {
    Column(Modifier.width(140.dp).activate(onOpen)) {
        Box {
            NetImage(item.image, Modifier.size(140.dp, 200.dp))
            // The tag is taken from the raw catalogue name, falling back to the cleaned title for
            // items without one.
            TitleClean.tag(item.series?.name ?: item.movie?.name ?: item.title)?.let {
                Text(it, Modifier.padding(6.dp).background(C.Accent2, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp),
                    color = C.Ink, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text(item.title, color = C.Text, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The rating is hidden when it is blank or exactly "0".
        item.rating?.takeIf { it.isNotBlank() && it != "0" }?.let { Text("★ $it", color = C.Gold, fontSize = 11.sp) }
    }
}

/**
 * Movies load VodInfo and series load their seasons. Each is fetched when item changes and is null
 * until it arrives.
 */
@Composable
private fun Detail(state: VodState, item: VodItem, onPlay: (PlayRequest) -> Unit) {
    val movie = item.movie
    val info by produceState<VodInfo?>(null, item) { value = movie?.let { withContext(Dispatchers.IO) { fetchVodInfo(it.streamId) } } }
    val series by produceState<SeriesInfoResponse?>(null, item) {
        // A failed series load stays null, and the spinner below keeps its place.
        value = item.series?.let { s -> runCatching { withContext(Dispatchers.IO) { loadSeriesInfo(s.seriesId) } }.getOrNull() }
    }
    Row(Modifier.fillMaxSize().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Any open trailer is closed before leaving the detail.
            AppButton("Voltar", Btn.GHOST) { Trailer.close(); state.detail = null }
            NetImage(item.image ?: info?.image, Modifier.size(220.dp, 320.dp))
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(item.title, color = C.Text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            val plot = info?.plot ?: item.series?.plot
            // Joins genre, duration and rating, skipping nulls and blanks. For genre "Drama", no
            // duration and rating "7.5", this shows "Drama  ·  ★ 7.5". When nothing is left, no
            // line is drawn.
            listOfNotNull(info?.genre ?: item.series?.genre, info?.duration, (info?.rating ?: item.rating)?.let { "★ $it" })
                .filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { Text(it.joinToString("  ·  "), color = C.TextDim) }
            plot?.let { Text(it, color = C.Text) }
            val fav = Library.isFav(item.key)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A saved position above 0 shows Continuar and starts from there. Otherwise
                // playback starts at 0.
                if (movie != null) AppButton(if ((Library.watching[item.key]?.posMs ?: 0) > 0) "Continuar" else "Assistir") {
                    onPlay(PlayRequest(item.title, Repo.movieUrl(movie), false, item.key, item.image, Library.watching[item.key]?.posMs ?: 0L))
                }
                val trailer = info?.youtubeTrailer ?: item.series?.youtubeTrailer
                if (!trailer.isNullOrBlank()) {
                    // While any trailer is open, only the close button is shown.
                    if (Trailer.open != null) AppButton("Fechar trailer", Btn.SECONDARY) { Trailer.close() }
                    else AppButton("Trailer", Btn.SECONDARY) { Trailer.play(trailer, item.title) }
                }
                AppButton(if (fav) "★ Favorito" else "☆ Favoritar", Btn.GHOST) { Library.toggleFav(item.key) }
            }
            item.series?.let { s -> series?.let { Seasons(s.seriesId, item, it, onPlay) } ?: CircularProgressIndicator(color = C.Accent) }
        }
    }
}

@Composable
private fun Seasons(seriesId: Int, item: VodItem, info: SeriesInfoResponse, onPlay: (PlayRequest) -> Unit) {
    // Seasons follow the map's key order, and the first is selected by default. remember(info)
    // picks it again when new info arrives.
    val seasons = info.episodes.orEmpty().keys.toList()
    var season by remember(info) { mutableStateOf(seasons.firstOrNull()) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        seasons.forEach { AppButton("Temporada $it", if (it == season) Btn.PRIMARY else Btn.GHOST) { season = it } }
    }
    // With no season selected, or an unknown one, the episode list is empty.
    info.episodes?.get(season).orEmpty().forEach { e: Episode ->
        val key = "ep:${e.id}"
        // Without a title this falls back to "Episódio" plus the number, or to "Episódio " with
        // nothing after it when the number is also missing.
        val title = TitleClean.epg(e.title ?: "Episódio ${e.episodeNum ?: ""}")
        Row(
            Modifier.fillMaxWidth().background(C.Surface, RoundedCornerShape(6.dp)).activate {
                // The episode image is used when present, otherwise the series image. The series
                // id goes with the request.
                onPlay(PlayRequest(title, Repo.episodeUrl(e), false, key, e.info?.getBestImage() ?: item.image,
                    Library.watching[key]?.posMs ?: 0L, seriesId))
            }.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            NetImage(e.info?.getBestImage() ?: item.image, Modifier.size(96.dp, 56.dp))
            Column(Modifier.weight(1f)) {
                Text("${e.episodeNum ?: ""}. $title", color = C.Text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                e.info?.plot?.let { Text(it, color = C.TextDim, fontSize = 12.sp, maxLines = 2) }
            }
            Text("▶", color = C.Accent, modifier = Modifier.height(24.dp))
        }
    }
}
