/*
 * A reusable Gson TypeToken subclass for the nullable Any type.
 */
package com.up10.megatv.data

import com.google.gson.reflect.TypeToken

class AnyTypeToken : TypeToken<Any?>()
