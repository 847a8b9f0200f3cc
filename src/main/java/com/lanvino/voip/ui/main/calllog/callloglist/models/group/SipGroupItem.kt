package com.lanvino.voip.ui.main.calllog.callloglist.models.group

import android.content.Context
import android.text.format.DateUtils
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.voip.R

/** Consecutive calls with one party on one account, newest first ([items] is never empty). */
class SipGroupItem(
    val items: List<CallLogEntity>,
    val contact: CallLogContact,
    /** The party's SIP buddy, whose presence the row shows. */
    val buddy: Buddy?,
    /** The party is the voicemail number of the call's account. */
    val isVoiceMail: Boolean,
    val accountName: String,
    val isCallButtonVisible: Boolean,
) : GroupItem() {
    private val newest: CallLogEntity get() = items.first()

    val numberForContacts: String get() = newest.numberForContacts

    val hasRecordItem: Boolean get() = items.any { it.recordFileName.isNotEmpty() }

    /** The caller withheld the number. */
    val isAnonymous: Boolean
        get() = newest.number.isEmpty() || newest.number.equals(ANONYMOUS, true) || newest.remoteDisplayName.equals(ANONYMOUS, true)

    /**
     * The contact's name, else the name the call gave, else the address: with ShowUriDomain on it keeps its domain, a
     * plain number taking that of the account the call was on.
     */
    fun getName(settings: Settings, accounts: IAccounts): String {
        contact.matched()?.displayName?.takeIf { it.isNotEmpty() }?.let { return it }
        if (newest.remoteDisplayName.isNotEmpty()) return newest.remoteDisplayName
        if (!settings.getBool(ESetting.ShowUriDomain)) return newest.number
        val domain = newest.remoteDomain.ifEmpty {
            accounts.accounts.firstOrNull { it.userAtDomain == newest.accountDomain }?.getStr(EAccountSetting.Domain).orEmpty()
        }
        return if (domain.isEmpty()) newest.number else "${newest.number}@$domain"
    }

    fun getNumberInfo(context: Context): String =
        if (isAnonymous) context.getString(R.string.tAnonymous) else numberForContacts

    /** When the newest call was; the address book on hand gives no number types. */
    fun getNumberTypeAndDate(context: Context): String =
        DateUtils.getRelativeDateTimeString(context, newest.date, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString()

    private companion object {
        const val ANONYMOUS = "Anonymous"
    }
}
