package com.up10.megatv.data

/** A category together with its items. */
data class Section<T>(val category: Category, val items: List<T>)
