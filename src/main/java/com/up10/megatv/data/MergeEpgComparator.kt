/*
 * Orders programs by ascending start time, earliest first, using compareValues.
 */
package com.up10.megatv.data

private class MergeEpgComparator : Comparator<Program> { override fun compare(a: Program, b: Program) = compareValues(a.startMs, b.startMs) }
