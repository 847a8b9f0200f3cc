package com.lanvino.common.controller.settings.core.types

/**
 * A secret string (a password): held and stored like a string, and marked by its type so that
 * logs and screens mask it.
 */
class SettingEncryptedString(type: SettingType) : SettingScalar(type) {
    fun getValue(): String = data as String
}
