/*
 * Passes Gson the full List<Category> type for parsing live categories.
 */
package com.up10.megatv.data

import com.google.gson.reflect.TypeToken

class CategoryListType : TypeToken<List<Category>>()
