/*
 * Holds one guide entry's time span and derives its progress and live state.
 */
package com.up10.megatv.data

data class Program(val title: String, val description: String, val startMs: Long, val endMs: Long, val image: String? = null) {
    /**
     * For example, start 1000, end 3000 and now 1500 give 0.25, while an empty or reversed span
     * gives 0.
     */
    fun progress(now: Long = System.currentTimeMillis()): Float =
        if (endMs <= startMs) 0f else ((now - startMs).toFloat() / (endMs - startMs)).coerceIn(0f, 1f)
    fun isLive(now: Long = System.currentTimeMillis()) = now in startMs until endMs
}
