package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.settings.EAccountSetting

/** A state observer that also hears of settings registration wrote into an account (e.g. voicemail counts). */
interface IAccountObserver : IAccountsStateObserver {
    fun onUpdateRequested(account: Account, updatedSettings: Set<EAccountSetting>)
}
