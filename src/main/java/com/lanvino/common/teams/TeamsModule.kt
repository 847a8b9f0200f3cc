/*
 * Answers two questions from settings and accounts: whether the Teams feature is switched on, and
 * whether a buddy's owning account is marked Hardwired.
 */
package com.lanvino.common.teams

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** Teams: the roster of a hardwired (provided) XMPP account is the user's team. */
class TeamsModule(private val settings: Settings, private val accounts: IAccounts) {
    val featureEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureTeams)

    /**
     * False for a null buddy, and when no account matches the buddy's account identifier, since
     * the safe call then yields null and null == true is false.
     */
    fun isBuddyFromTeam(buddy: XmppBuddy?): Boolean =
        buddy != null && accounts.getAccount(buddy.key.accountIdentifier)?.getBool(EAccountSetting.Hardwired) == true
}
