package com.lanvino.common.controller.settings

/**
 * Whose value a setting is. An Application setting has one value on the device; a User setting
 * has one value per settings owner (Settings.owner, the signed-in user, "" when none).
 */
enum class ESettingOwner {
    Application,
    User
}
