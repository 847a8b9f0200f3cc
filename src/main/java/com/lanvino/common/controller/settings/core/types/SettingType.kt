package com.lanvino.common.controller.settings.core.types

/**
 * The type of a setting value, named by a type id: "BOOL", "STR", "ESTR" (a secret string),
 * "INT", "LONG", "FLOAT", "ENUM<class name>", "ARR<element type id>", "OBJ" (an object whose
 * fields carry @SettingTypeId), "ACCTEMPL" (an account template) and "VISMAP" (GUI visibilities).
 * Two types are equal when their ids are.
 */
abstract class SettingType protected constructor(val typeId: kotlin.String, val baseType: EBaseType) {

    /** A new, unassigned value of this type. */
    abstract val instance: AbstractSettingValue

    override fun equals(other: Any?) = other is SettingType && other.typeId == typeId

    override fun hashCode() = typeId.hashCode()

    override fun toString() = typeId

    enum class EBaseType { BOOL, STR, ESTR, INT, LONG, FLOAT, ENUM, ARR, OBJ, ACCTEMPL, VISMAP }

    class Boolean : SettingType("BOOL", EBaseType.BOOL) {
        override val instance: AbstractSettingValue get() = SettingScalar(this)
    }

    class String : SettingType("STR", EBaseType.STR) {
        override val instance: AbstractSettingValue get() = SettingScalar(this)
    }

    class EncryptedString : SettingType("ESTR", EBaseType.ESTR) {
        override val instance: AbstractSettingValue get() = SettingEncryptedString(this)
    }

    class Integer : SettingType("INT", EBaseType.INT) {
        override val instance: AbstractSettingValue get() = SettingScalar(this)
    }

    class Long : SettingType("LONG", EBaseType.LONG) {
        override val instance: AbstractSettingValue get() = SettingScalar(this)
    }

    class Float : SettingType("FLOAT", EBaseType.FLOAT) {
        override val instance: AbstractSettingValue get() = SettingScalar(this)
    }

    /** The value is the constant's name; the enum class is given where it is read. */
    class Enum(className: kotlin.String) : SettingType("ENUM<$className>", EBaseType.ENUM) {
        constructor(cls: Class<*>) : this(cls.name)

        override val instance: AbstractSettingValue get() = SettingScalar(this)
    }

    class ArrayOf(val elementType: SettingType) : SettingType("ARR<${elementType.typeId}>", EBaseType.ARR) {
        override val instance: AbstractSettingValue get() = SettingArray(this)
    }

    class Obj : SettingType("OBJ", EBaseType.OBJ) {
        override val instance: AbstractSettingValue get() = SettingObject(this)
    }

    class AccountTemplate : SettingType("ACCTEMPL", EBaseType.ACCTEMPL) {
        override val instance: AbstractSettingValue get() = SettingAccountTemplate(this)
    }

    class VisibilitiesMap : SettingType("VISMAP", EBaseType.VISMAP) {
        override val instance: AbstractSettingValue get() = SettingVisibilitiesMap(this)
    }

    companion object {
        /** The type with that id, or null when the id names none. */
        @JvmStatic
        fun getType(typeId: kotlin.String?): SettingType? {
            if (typeId == null) return null
            if (typeId.endsWith(">")) {
                val inner = typeId.substringAfter('<').dropLast(1)
                return when (typeId.substringBefore('<')) {
                    "ENUM" -> Enum(inner)
                    "ARR" -> getType(inner)?.let { ArrayOf(it) }
                    else -> null
                }
            }
            return when (typeId) {
                "BOOL" -> Boolean()
                "STR" -> String()
                "ESTR" -> EncryptedString()
                "INT" -> Integer()
                "LONG" -> Long()
                "FLOAT" -> Float()
                "OBJ" -> Obj()
                "ACCTEMPL" -> AccountTemplate()
                "VISMAP" -> VisibilitiesMap()
                else -> null
            }
        }
    }
}
