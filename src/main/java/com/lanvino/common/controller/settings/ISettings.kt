/*
 * Adds writes, by Int or nullable String, to ISettingsReader's typed reads.
 */
package com.lanvino.common.controller.settings

interface ISettings<T> : ISettingsReader<T> {
    fun set(setting: T, value: Int)
    fun set(setting: T, value: String?)
}
