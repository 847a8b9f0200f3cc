package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/** The account filters in use. Temporary accounts pass only ALL_USER_AT_DOMAIN. */
object AccountsFilter {
    @JvmField val SIP = IAccountsFilter { !it.isTemporary && it.type == EAccountType.Sip }
    @JvmField val XMPP = IAccountsFilter { !it.isTemporary && it.type == EAccountType.Xmpp }
    @JvmField val ENABLED_SIP = IAccountsFilter { SIP.accept(it) && it.isEnabled }
    /** Enabled and registered. */
    @JvmField val ACTIVE_SIP = IAccountsFilter { SIP.accept(it) && it.isActive }
    /** Active accounts that send SMS: SMS API accounts, and SIP accounts with IsSMS. */
    @JvmField val ACTIVE_SMS = IAccountsFilter {
        !it.isTemporary && it.isActive && (it.type == EAccountType.SmsApi || it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsSMS))
    }

    /** The account of [type] whose address is [userAtDomain] (user@domain, case ignored). */
    class USER_AT_DOMAIN(private val userAtDomain: String, private val type: EAccountType) : IAccountsFilter {
        override fun accept(account: Account) = !account.isTemporary && ALL_USER_AT_DOMAIN(userAtDomain, type).accept(account)
    }

    /** As USER_AT_DOMAIN, temporary accounts included. */
    class ALL_USER_AT_DOMAIN(private val userAtDomain: String, private val type: EAccountType) : IAccountsFilter {
        override fun accept(account: Account) = account.type == type && account.userAtDomain.equals(userAtDomain, ignoreCase = true)
    }
}
