package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/** An account whose items are synced, named on the server as [account] (user@domain). */
data class SyncAccount(val type: EAccountType, val account: String) {
    constructor(data: AccountData) :
        this(data.accountType, "${data.getStr(EAccountSetting.UserName)}@${data.getStr(EAccountSetting.Domain)}")
}
