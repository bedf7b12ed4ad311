/*
 * Wraps another Gson adapter so that, on read, a JSON array yields null while every other value
 * goes to the delegate.
 */
package com.up10.megatv.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Writes through the delegate; when reading, a JSON array is skipped and read as null,
 *  any other value is read by the delegate. */
class SkipArrayAdapter(private val delegate: TypeAdapter<Any?>) : TypeAdapter<Any?>() {
    override fun write(out: JsonWriter, value: Any?) = delegate.write(out, value)
    override fun read(reader: JsonReader): Any? {
        // skipValue consumes the whole array, nested contents included, before returning.
        if (reader.peek() == JsonToken.BEGIN_ARRAY) { reader.skipValue(); return null }
        return delegate.read(reader)
    }
}
