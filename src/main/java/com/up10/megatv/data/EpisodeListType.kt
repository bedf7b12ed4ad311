/*
 * Subclassing keeps the List<Episode> type visible to Gson at runtime.
 */
package com.up10.megatv.data

import com.google.gson.reflect.TypeToken

class EpisodeListType : TypeToken<List<Episode>>()
