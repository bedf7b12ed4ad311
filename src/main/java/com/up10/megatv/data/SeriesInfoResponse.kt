/*
 * Series details and string-keyed episode lists; either may be null.
 */
package com.up10.megatv.data

data class SeriesInfoResponse(val info: SeriesItem?, val episodes: Map<String, List<Episode>>?)
