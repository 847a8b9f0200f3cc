package com.lanvino.common.controller.settings.core.types

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/** A list of values of the element type its SettingType.ArrayOf names; a JSON array. */
class SettingArray(type: SettingType.ArrayOf) : AbstractSettingValue(type) {

    var elements: Array<AbstractSettingValue> = emptyArray()

    private val elementType = type.elementType

    override fun deserialize(reader: JsonReader) {
        val list = ArrayList<AbstractSettingValue>()
        reader.beginArray()
        while (reader.hasNext()) {
            list.add(elementType.instance.also { it.deserialize(reader) })
        }
        reader.endArray()
        elements = list.toTypedArray()
    }

    override fun write(writer: JsonWriter) {
        writer.beginArray()
        elements.forEach { it.write(writer) }
        writer.endArray()
    }

    override fun assign(value: Any?) {
        val items = (value as? Array<*>)?.asList() ?: (value as Iterable<*>?) ?: emptyList<Any?>()
        elements = items.map { item -> elementType.instance.also { it.assign(item) } }.toTypedArray()
    }

    /** A list of the elements, each converted as its own value does for cls. */
    override fun convert(target: Any?, cls: Class<*>): Any? = elements.map { it.convert(null, Any::class.java) }
}
