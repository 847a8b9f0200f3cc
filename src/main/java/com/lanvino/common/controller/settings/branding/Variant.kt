/*
 * Holds one value that is a string, an int or a boolean, or is marked invalid, with the type field
 * naming which slot of the inner VariantValue counts. Setters switch the type and write one slot
 * without clearing the others. The typed getters throw unless the type matches, and the
 * two-argument set parses text into the named kind, falling back to invalid when the text doesn't
 * fit.
 */
package com.lanvino.common.controller.settings.branding

class Variant {
    enum class EVariantType {
        eInvalid,
        eString,
        eInt,
        eBoolean
    }

    class VariantValue {
        var asString: String? = null
        var asInt: Int = 0
        var asBoolean: Boolean = false
    }

    /**
     * Becomes null only through the two-argument set or by copying a null-typed variant. A null
     * type is neither invalid nor any of the three kinds, so isValid is true while every typed
     * getter throws and toString gives "Unknown".
     */
    var type: EVariantType? = EVariantType.eInvalid
        private set
    private var mValue: VariantValue = VariantValue()

    constructor() {
        mValue = VariantValue()
        setInvalid()
    }

    constructor(value: String?) {
        mValue = VariantValue()
        set(value)
    }

    constructor(value: Int) {
        mValue = VariantValue()
        set(value)
    }

    constructor(value: Boolean) {
        mValue = VariantValue()
        set(value)
    }

    constructor(type: EVariantType?, value: String?) {
        mValue = VariantValue()
        set(type, value)
    }

    constructor(that: Variant) {
        mValue = VariantValue()
        set(that)
    }

    fun setInvalid() {
        type = EVariantType.eInvalid
    }

    fun set(value: String?) {
        type = EVariantType.eString
        mValue.asString = value
    }

    fun set(value: Int) {
        type = EVariantType.eInt
        mValue.asInt = value
    }

    fun set(value: Boolean) {
        type = EVariantType.eBoolean
        mValue.asBoolean = value
    }

    /**
     * The type is stored first, so a failed parse afterwards replaces it with eInvalid. Int text
     * is trimmed of spaces and control characters before parsing: " 42 " becomes 42, while "4x" or
     * null becomes invalid. Booleans accept true, yes and 1, or false, no and 0, ignoring case for
     * the words; "maybe" becomes invalid. eInvalid or null only sets the type.
     */
    operator fun set(companionTypeType: EVariantType?, stringValue: String?) {
        type = companionTypeType
        when (companionTypeType) {
            EVariantType.eString -> mValue.asString = stringValue
            EVariantType.eInt -> try {
                mValue.asInt = stringValue!!.trim { it <= ' ' }.toInt()
            } catch (e: Exception) {
                setInvalid()
            }

            EVariantType.eBoolean -> if (stringValue != null) {
                val value = stringValue.trim { it <= ' ' }
                if (value.equals("true", ignoreCase = true)
                    || value.equals("yes", ignoreCase = true)
                    || value == "1"
                ) {
                    mValue.asBoolean = true
                } else if (value.equals("false", ignoreCase = true)
                    || value.equals("no", ignoreCase = true)
                    || value == "0"
                ) {
                    mValue.asBoolean = false
                } else {
                    setInvalid()
                }
            } else {
                setInvalid()
            }

            EVariantType.eInvalid, null -> {}
        }
    }

    /**
     * Copies all three slots, not just the one the type names, so a copy also carries the other
     * slots' leftover values.
     */
    fun set(that: Variant) {
        this.type = that.type
        this.mValue.asString = that.mValue.asString
        this.mValue.asInt = that.mValue.asInt
        this.mValue.asBoolean = that.mValue.asBoolean
    }

    val isInvalid: Boolean
        get() = type == EVariantType.eInvalid

    val isValid: Boolean
        get() = type != EVariantType.eInvalid

    val isString: Boolean
        get() = type == EVariantType.eString

    val isInt: Boolean
        get() = type == EVariantType.eInt

    val isBoolean: Boolean
        get() = type == EVariantType.eBoolean

    val string: String?
        get() {
            if (!this.isString) throw RuntimeException("Variant.getString() Invalid type")
            return mValue.asString
        }

    val `int`: Int
        get() {
            if (!this.isInt) throw RuntimeException("Variant.getInt() Invalid type")
            return mValue.asInt
        }

    val boolean: Boolean
        get() {
            if (!this.isBoolean) throw RuntimeException("Variant.getBoolean() Invalid type")
            return mValue.asBoolean
        }

    override fun toString(): String {
        return when (type) {
            EVariantType.eString -> mValue.asString!!
            EVariantType.eInt -> mValue.asInt.toString()
            EVariantType.eBoolean -> if (mValue.asBoolean) "true" else "false"
            EVariantType.eInvalid -> "Invalid"
            else -> "Unknown"
        }
    }

    /**
     * Compares only the slot that the type names, so leftover values in other slots never matter.
     * Two invalid variants are always equal, two with a null type never are, and two string
     * variants both holding null are equal.
     */
    fun equals(variant: Variant?): Boolean {
        if (variant == null) return false

        if (this.type != variant.type) return false

        return when (this.type) {
            EVariantType.eString -> if (this.mValue.asString == null) (variant.mValue.asString == null) else (this.mValue.asString == variant.mValue.asString)
            EVariantType.eInt -> this.mValue.asInt == variant.mValue.asInt
            EVariantType.eBoolean -> this.mValue.asBoolean == variant.mValue.asBoolean
            EVariantType.eInvalid -> true
            else -> false
        }
    }
}
