package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings

/** Changing the own presence (status and note). */
class PresenceChangePresenter {
    enum class EditingIsPossible { No_FeatureMissing, No_AcccountMissing, Yes }

    /** Whether the presence can be changed: the feature must be on and a registered account must publish presence. */
    class EditabilityDecider(private val settings: Settings, private val accounts: IAccounts) {
        fun canChangeAnything() = when {
            !settings.getBool(ESetting.ImPresence) -> EditingIsPossible.No_FeatureMissing
            accounts.accounts.none {
                it.state == ERegistrationState.Registered && (it.type == EAccountType.Xmpp || it.getBool(EAccountSetting.IsIMPresence))
            } -> EditingIsPossible.No_AcccountMissing
            else -> EditingIsPossible.Yes
        }
    }
}
