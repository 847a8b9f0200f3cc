package com.lanvino.common.controller.settings.core.utils

import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import com.lanvino.common.controller.settings.core.types.SettingArray

/** Typed reads of the values getSettingValue gives. */
abstract class AbstractSettingsReader<T> : ISettingsReader<T> {

    abstract fun getSettingValue(setting: T): AbstractSettingValue

    /** The value that a stored value falls back to where it no longer fits its setting. */
    protected open fun getDefaultValue(setting: T): AbstractSettingValue? = null

    override fun getBool(setting: T) = getSettingValue(setting).convert(null, Boolean::class.javaObjectType) as Boolean

    override fun getStr(setting: T) = getSettingValue(setting).convert(null, String::class.java) as String

    override fun getInt(setting: T) = getSettingValue(setting).convert(null, Int::class.javaObjectType) as Int

    fun getLong(setting: T) = getSettingValue(setting).convert(null, Long::class.javaObjectType) as Long

    fun getFloat(setting: T) = getSettingValue(setting).convert(null, Float::class.javaObjectType) as Float

    @Suppress("UNCHECKED_CAST")
    fun <E : Enum<E>> getEnum(setting: T, cls: Class<E>): E =
        (getSettingValue(setting).convert(null, cls) ?: getDefaultValue(setting)?.convert(null, cls)) as E

    /** The elements of an array setting, each as an object of class cls. */
    @Suppress("UNCHECKED_CAST")
    fun <E> getList(setting: T, cls: Class<E>): List<E>? =
        (getSettingValue(setting) as? SettingArray)?.elements?.map { it.convert(null, cls) as E }

    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun <K, V> getMap(setting: T, keyCls: Class<K>, valueCls: Class<V>): MutableMap<K, V>? =
        getSettingValue(setting).convert(null, Map::class.java) as MutableMap<K, V>?
}
