/*
 * Counts accounts by type into one im_accounts event, with an int count and a "true"/"false"
 * string flag per type. It then derives the has_im_account user property from the SIP and XMPP
 * counts.
 */
package com.lanvino.common.analytics

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * Sends analytics with events and number of accounts that have XMPP, SIP IM and SMS API
 */
fun sendMessagingAccountsAnalytics(accounts: IAccounts) {
    val bundle = Bundle()
    val sipImCount = accounts
        .accounts
        .count {
            // SIP accounts count only when IsIMPresence is on; XMPP and SMS API accounts count by
            // type alone.
            it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence)
        }
    bundle.putInt("im_accounts_sip", sipImCount)
    bundle.putString("im_accounts_has_sip", if (sipImCount > 0) "true" else "false")
    val xmppCount = accounts.accounts.count { it.type == EAccountType.Xmpp }
    bundle.putInt("im_accounts_xmpp", xmppCount)
    bundle.putString("im_accounts_has_xmpp", if (xmppCount > 0) "true" else "false")
    val smsApi = accounts.accounts.count { it.type == EAccountType.SmsApi }
    bundle.putInt("im_accounts_sms_api", smsApi)
    bundle.putString("im_accounts_has_sms_api", if (smsApi > 0) "true" else "false")
    Analytics.send("im_accounts", bundle)
    Analytics.setUserProperty(
        "has_im_account",
        when {
            // SMS API accounts never affect the property; for example, 2 SIP and 0 XMPP gives sip,
            // and 1 of each gives both.
            sipImCount > 0 && xmppCount > 0 -> "both"
            xmppCount > 0 -> "xmpp"
            sipImCount > 0 -> "sip"
            else -> "none"
        }
    )
}
