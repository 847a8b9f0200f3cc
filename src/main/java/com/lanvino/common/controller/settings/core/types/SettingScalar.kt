package com.lanvino.common.controller.settings.core.types

import com.lanvino.common.controller.settings.core.types.SettingType.EBaseType
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * A value of one of the plain types (BOOL, STR, ESTR, INT, LONG, FLOAT, ENUM). It is held in the
 * form its type names (an enum as its constant's name) and converted on the way in and out, so a
 * Boolean setting can be read as "true" and an Int setting assigned from "42".
 */
open class SettingScalar(type: SettingType) : AbstractSettingValue(type) {

    protected var data: Any? = coerce(null, type.baseType)

    override fun deserialize(reader: JsonReader) {
        assign(
            when (reader.peek()) {
                JsonToken.BOOLEAN -> reader.nextBoolean()
                JsonToken.NULL -> reader.nextNull().let { null }
                // numbers are read as their text and parsed for the type
                else -> reader.nextString()
            }
        )
    }

    override fun write(writer: JsonWriter) {
        when (val d = data) {
            is Boolean -> writer.value(d)
            is Number -> writer.value(d)
            else -> writer.value(d as String?)
        }
    }

    override fun assign(value: Any?) {
        data = coerce(value, type.baseType)
    }

    override fun convert(target: Any?, cls: Class<*>): Any? {
        val c = cls.kotlin.javaObjectType
        return when {
            c == String::class.java -> coerce(data, EBaseType.STR)
            c == Boolean::class.javaObjectType -> coerce(data, EBaseType.BOOL)
            c == Int::class.javaObjectType -> coerce(data, EBaseType.INT)
            c == Long::class.javaObjectType -> coerce(data, EBaseType.LONG)
            c == Float::class.javaObjectType -> coerce(data, EBaseType.FLOAT)
            c.isEnum -> coerce(data, EBaseType.ENUM).let { name -> c.enumConstants.firstOrNull { (it as Enum<*>).name == name } }
            c == Any::class.java -> data
            else -> throw IllegalArgumentException("A $type value cannot be read as ${cls.name}")
        }
    }

    companion object {
        private fun coerce(value: Any?, base: EBaseType): Any? = when (base) {
            EBaseType.BOOL -> when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                else -> value?.toString()?.trim()?.lowercase() in setOf("true", "yes", "1")
            }
            EBaseType.INT -> when (value) {
                null -> 0
                is Number -> value.toInt()
                is Boolean -> if (value) 1 else 0
                else -> value.toString().trim().toInt()
            }
            EBaseType.LONG -> when (value) {
                null -> 0L
                is Number -> value.toLong()
                is Boolean -> if (value) 1L else 0L
                else -> value.toString().trim().toLong()
            }
            EBaseType.FLOAT -> when (value) {
                null -> 0f
                is Number -> value.toFloat()
                else -> value.toString().trim().toFloat()
            }
            EBaseType.ENUM -> (value as? Enum<*>)?.name ?: value?.toString() ?: ""
            else -> value?.toString() ?: ""
        }
    }
}
