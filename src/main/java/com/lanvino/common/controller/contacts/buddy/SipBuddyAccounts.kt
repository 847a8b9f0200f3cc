package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.settings.EAccountSetting

/** Which account reaches SIP buddies of a server: a registered SIP account of that domain with IM and presence on. */
class SipBuddyAccounts(private val accounts: IAccounts) {
    class Result(val account: Account?) {
        val hasValue: Boolean get() = account != null
    }

    fun findRegisteredAccountForServer(server: Server): Result = Result(accounts.getAccount {
        AccountsFilter.ACTIVE_SIP.accept(it) && it.getBool(EAccountSetting.IsIMPresence) &&
            Server.tryCreateFromString(it.getStr(EAccountSetting.Domain))?.host == server.host
    })
}
