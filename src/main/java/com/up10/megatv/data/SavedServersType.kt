/*
 * Subclassing TypeToken keeps the List<String> element type for Gson.
 */
package com.up10.megatv.data

import com.google.gson.reflect.TypeToken

class SavedServersType : TypeToken<List<String>>()
