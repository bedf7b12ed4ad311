/*
 * Keeps live TV screen state as Compose snapshot state. The raw sections feed the derived all
 * list, which prepends Favoritos, strips adult channels and hides parentally hidden categories.
 * The channels value then picks from all by the selected index or by the search text. Both derived
 * values recompute whenever the state they read changes.
 */
package com.up10.megatv.ui

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.up10.megatv.data.Category
import com.up10.megatv.data.ContentRules
import com.up10.megatv.data.Library
import com.up10.megatv.data.LiveStream
import com.up10.megatv.data.Parental
import com.up10.megatv.data.Program
import com.up10.megatv.data.Section

/** Estado de TV en vivo */
class LiveState {
    /**
     * Index 0 must be the all-channels section, and later entries are per-category sections.
     */
    var sections by mutableStateOf<List<Section<LiveStream>>>(emptyList())
    var loading  by mutableStateOf(true)
    var error    by mutableStateOf<String?>(null)
    /**
     * Indexes into all, which has one more entry than sections.
     */
    var selected by mutableIntStateOf(1)         // 0=Favoritos 1=Todos…
    var search   by mutableStateOf("")
    var tuned    by mutableStateOf<LiveStream?>(null)
    val epg = mutableStateMapOf<Int, List<Program>>()
    var replay by mutableIntStateOf(0)
    /** Secciones visibles: Favoritos, Todos (sin canales adultos por categoría
     *  o por nombre, los informativos al final) y las demás categorías no ocultas. */
    val all by derivedStateOf {
        if (sections.isEmpty()) return@derivedStateOf emptyList()
        val adultCats = sections.filter { ContentRules.isAdultCategory(it.category.name) }
            .mapTo(HashSet()) { it.category.id }
        // Drops channels whose category or name is adult; sortedBy is stable, so non-info channels
        // keep their order ahead of info ones.
        val todos = sections[0].items.filter { it.categoryId !in adultCats && !ContentRules.isAdultName(it.name) }
            .sortedBy { if (ContentRules.isInfoChannel(it.name)) 1 else 0 }
        // A key such as live:42 yields 42, and other prefixes or non-numeric ids are dropped.
        val favIds = Library.favorites.keys
            .mapNotNull { if (it.startsWith("live:")) it.substring(5).toIntOrNull() else null }
            .toHashSet()
        // Control parental: se lee la versión para recomponer al cambiar el bloqueo
        Parental.version
        // oculta las categorías ocultas y, dentro de «Todos», lo que su categoría bloquea
        val visibleItems = todos.filter { !Parental.blocks("live", it.categoryId) }
        val fav  = Section(Category("fav", "Favoritos"), visibleItems.filter { favIds.contains(it.streamId) })
        val todosV = Section(sections[0].category, visibleItems)
        listOf(fav, todosV) +
            sections.drop(1).filter { !Parental.hidden("live", it.category.id) }
    }
    var askPin   by mutableStateOf<Int?>(null)

    val channels by derivedStateOf {
        val q = ContentRules.norm(search.trim())
        val sel = all.getOrNull(selected)
        // With no query, the selected section is shown unless parental control blocks its
        // category.
        if (q.isEmpty()) if (sel != null && Parental.blocks("live", sel.category.id)) emptyList()
                         else sel?.items ?: emptyList()
        else all.getOrNull(1)?.items
            ?.filter { ContentRules.norm(it.name).contains(q) || it.num?.toString() == q }
            ?.take(300) ?: emptyList()
    }
    /**
     * Skips the all-channels section, and an unknown or null id gives an empty string.
     */
    fun categoryName(id: String?): String =
        sections.drop(1).firstOrNull { it.category.id == id }?.category?.name.orEmpty()
}
