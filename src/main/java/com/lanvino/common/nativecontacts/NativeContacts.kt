package com.lanvino.common.nativecontacts

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** Whether the app shows the Android address book: the feature is in the build and the user has it on. */
class NativeContacts(private val settings: Settings) {
    val enabled: Boolean
        get() = settings.getBool(ESetting.FeatureNativeContacts) && settings.getBool(ESetting.NativeContactsEnabled)
}
