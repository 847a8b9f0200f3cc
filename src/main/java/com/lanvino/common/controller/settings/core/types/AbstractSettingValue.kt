package com.lanvino.common.controller.settings.core.types

import com.lanvino.common.controller.settings.core.utils.SettingsJsonEncoder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/** A typed setting value, stored as JSON text. */
abstract class AbstractSettingValue(val type: SettingType) {

    fun serialize(): String = SettingsJsonEncoder.write { write(it) }

    /** Reads the value from JSON text; throws if the text does not hold a value of this type. */
    fun deserialize(data: String) = deserialize(SettingsJsonEncoder.reader(data))

    abstract fun deserialize(reader: JsonReader)

    abstract fun write(writer: JsonWriter)

    /** Takes the value from a plain object (Boolean, Number, String, enum, list, map, ...). */
    abstract fun assign(value: Any?)

    /** The value as an object of class cls; target, where given, is filled instead of a new one. */
    abstract fun convert(target: Any?, cls: Class<*>): Any?

    fun copy(): AbstractSettingValue = type.instance.also { it.deserialize(serialize()) }
}
