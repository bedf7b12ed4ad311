/*
 * Fetches the VOD category list through the get_vod_categories API action.
 */
package com.up10.megatv.data

internal suspend fun fetchCategories(): List<Category> = Repo.get(Repo.api("get_vod_categories"), CategoryListType().type)
