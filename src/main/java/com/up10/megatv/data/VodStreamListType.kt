/*
 * Subclassing TypeToken keeps the full List<VodStream> type for Gson deserialization.
 */
package com.up10.megatv.data

import com.google.gson.reflect.TypeToken

internal class VodStreamListType : TypeToken<List<VodStream>>()
