/*
 * Reads a setting's value as a Boolean, String or Int.
 */
package com.lanvino.common.controller.settings

interface ISettingsReader<T> {
    fun getBool(setting: T): Boolean
    fun getStr(setting: T): String
    fun getInt(setting: T): Int
}
