/*
 * Requests categories and streams concurrently; if either fails, coroutineScope cancels the other
 * and rethrows.
 */
package com.up10.megatv.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun fetchCategoriesAndStreams(): Pair<List<Category>, List<VodStream>> = coroutineScope {
    val c = async { fetchCategories() }; val s = async { fetchVodStreams() }
    c.await() to s.await()
}
