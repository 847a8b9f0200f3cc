/*
 * Holds an object setting as a JSON tree and maps it to and from plain objects by reflection.
 * assign reads each admitted field of the given object through a value of the field's SettingType
 * and stores its serialized JSON under the field's name. convert reverses this: each matching
 * member is parsed into a fresh value and converted to the field's type. deserialize and write
 * pass the tree through unchanged.
 */
package com.lanvino.common.controller.settings.core.types

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * An object value: a JSON object whose members fill the fields of a class of the same names, each
 * read as the type its @SettingTypeId names or, without one, as its String, Boolean, Int, Long,
 * Float or enum field type. Members without such a field are kept.
 */
class SettingObject(type: SettingType) : AbstractSettingValue(type) {

    private var json = JsonObject()

    override fun deserialize(reader: JsonReader) {
        json = JsonParser.parseReader(reader).asJsonObject
    }

    override fun write(writer: JsonWriter) {
        Gson().toJson(json, writer)
    }

    override fun assign(value: Any?) {
        // The tree is rebuilt from empty, so a null value leaves {} and earlier members are
        // dropped.
        json = JsonObject()
        if (value == null) return
        for (field in typedFields(value.javaClass)) {
            val fieldValue = fieldType(field).instance
            fieldValue.assign(field.get(value))
            json.add(field.name, JsonParser.parseString(fieldValue.serialize()))
        }
    }

    override fun convert(target: Any?, cls: Class<*>): Any? {
        // The tree is deep-copied so that the caller cannot change the held tree.
        if (cls == Any::class.java) return json.deepCopy()
        // Without a target, cls needs a no-argument constructor, or newInstance throws.
        val obj = target ?: cls.getDeclaredConstructor().newInstance()
        for (field in typedFields(cls)) {
            // A field with no member of its name keeps the value the constructor or target gave
            // it.
            val member = json.get(field.name) ?: continue
            val fieldValue = fieldType(field).instance
            fieldValue.deserialize(member.toString())
            field.set(obj, fieldValue.convert(null, field.type))
        }
        return obj
    }

    private fun typedFields(cls: Class<*>): List<Field> = cls.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && (it.isAnnotationPresent(SettingTypeId::class.java) || plainType(it) != null) }
        .onEach { it.isAccessible = true }

    private fun fieldType(field: Field): SettingType {
        // An annotated field's id wins over its field type; an unannotated field always has a
        // plainType here, since typedFields admitted it only then.
        val typeId = field.getAnnotation(SettingTypeId::class.java)?.value ?: return plainType(field)!!
        return SettingType.getType(typeId) ?: throw IllegalArgumentException("Unknown setting type $typeId of ${field.name}")
    }

    /**
     * javaObjectType maps a primitive int field and an Integer field alike to Integer, so both
     * match.
     */
    private fun plainType(field: Field): SettingType? = when (field.type.kotlin.javaObjectType) {
        String::class.java -> SettingType.String()
        Boolean::class.javaObjectType -> SettingType.Boolean()
        Int::class.javaObjectType -> SettingType.Integer()
        Long::class.javaObjectType -> SettingType.Long()
        Float::class.javaObjectType -> SettingType.Float()
        else -> if (field.type.isEnum) SettingType.Enum(field.type) else null
    }
}
