/*
 * Passes Gson the full List<LiveStream> type for parsing live streams.
 */
package com.up10.megatv.data

import com.google.gson.reflect.TypeToken

class LiveStreamListType : TypeToken<List<LiveStream>>()
