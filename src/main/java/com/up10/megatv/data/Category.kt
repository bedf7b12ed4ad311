/*
 * Gson shape of one category entry, with parentId defaulting to 0 when built in code.
 */
package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("category_id") val id: String,
    @SerializedName("category_name") val name: String,
    @SerializedName("parent_id") val parentId: Int? = 0
)
