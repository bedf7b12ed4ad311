/*
 * Fetches every VOD stream through the get_vod_streams API action.
 */
package com.up10.megatv.data

internal suspend fun fetchVodStreams(): List<VodStream> = Repo.get(Repo.api("get_vod_streams"), VodStreamListType().type)
