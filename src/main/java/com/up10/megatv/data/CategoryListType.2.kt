/*
 * Subclassing TypeToken keeps the full List<Category> type for Gson deserialization.
 */
package com.up10.megatv.data

import com.google.gson.reflect.TypeToken

internal class CategoryListType : TypeToken<List<Category>>()
