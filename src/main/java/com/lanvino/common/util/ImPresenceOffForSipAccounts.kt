/*
 * Keeps IM presence switched off on SIP accounts while the global ImPresence setting is off. At
 * construction it attaches a weak observer for that one setting. On each change, if the setting is
 * off, it assigns false to IsIMPresence on every SIP account that has it on.
 */
package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import java.util.EnumSet

class ImPresenceOffForSipAccounts(settings: Settings, accounts: IAccounts) {

    private val settingsObserver: ISettingsObserver = ISettingsObserver {
        if (!settings.getBool(ESetting.ImPresence)) {
            accounts.getAccounts(AccountsFilter.SIP).forEach{
                if (it.getBool(EAccountSetting.IsIMPresence)) {
                    // The safe call skips accounts whose settings map has no IsIMPresence entry.
                    it.data.accountSettings[EAccountSetting.IsIMPresence]?.assign(false)
                }
            }
        }
    }

    fun ensureStarted(){

    }

    init {
        settings.attachWeakObserver(
            settingsObserver,
            EnumSet.of(ESetting.ImPresence)
        )
    }
}
