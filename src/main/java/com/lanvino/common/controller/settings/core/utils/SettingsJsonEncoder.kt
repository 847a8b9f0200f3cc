package com.lanvino.common.controller.settings.core.utils

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.StringReader
import java.io.StringWriter

/** JSON text of setting values. */
object SettingsJsonEncoder {

    fun reader(data: String) = JsonReader(StringReader(data)).apply { isLenient = true }

    fun write(block: (JsonWriter) -> Unit): String {
        val out = StringWriter()
        JsonWriter(out).use {
            it.isLenient = true
            block(it)
        }
        return out.toString()
    }

    /** The text of a JSON string ("\"a\\\"b\"" gives a"b); other text is returned as it is, null as "". */
    @JvmStatic
    fun unquote(data: String?): String {
        if (data == null) return ""
        if (!data.trimStart().startsWith("\"")) return data
        return try {
            reader(data).nextString()
        } catch (e: Exception) {
            data
        }
    }
}
