package com.lanvino.common.controller.settings.core.storage

/** Where a stored setting value came from. */
enum class ESettingDataOrigin {
    /** Set in the app, by the user or by the app's own code. */
    User
}
