/*
 * Rejects image URLs that are missing, non-http, too short or placeholder-like.
 */
package com.up10.megatv.data

fun validImage(url: String?): Boolean =
    url != null && url.startsWith("http", true) &&
        !url.endsWith("null", true) && !url.endsWith("/", true) && url.length > 12
