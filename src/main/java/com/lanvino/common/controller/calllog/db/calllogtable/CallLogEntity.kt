package com.lanvino.common.controller.calllog.db.calllogtable

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph

/** One call in the call log (table call_log). */
data class CallLogEntity(
    var id: Long = 0,
    /** The settings owner the entry belongs to; every query is for one owner. */
    var provisioningUser: String = "",
    /** The remote party: user part or phone number, its domain ("" for a plain number) and display name. */
    var number: String = "",
    var remoteDomain: String = "",
    var remoteDisplayName: String = "",
    /** The local account the call was on, as user@domain. */
    var accountDomain: String = "",
    var callType: CallType = CallType.INCOMING,
    /** Start of the call, epoch ms. */
    var date: Long = System.currentTimeMillis(),
    var durationSeconds: Int = 0,
    var unread: Boolean = false,
    /** The call's recording, a file in the app's external files folder; "" when none. */
    var recordFileName: String = "",
    /** The BroadWorks call log id of an entry loaded from BroadWorks. */
    var externalId: String = "",
    /** The sync server's id and revision of the entry; 0 until synced. */
    var serverId: Long = 0,
    var syncRevision: Long = 0,
    /** Deleted here, kept until the sync server confirms the deletion. */
    var deleted: Boolean = false,
) {
    /** The remote party as a contact holds it: its number, with the domain when that is not the account's own. */
    val numberForContacts: String
        get() = if (remoteDomain.isEmpty() || remoteDomain.equals(accountDomain.substringAfter('@'), ignoreCase = true)) number
        else "$number@$remoteDomain"

    private val numberWithDomain: String get() = if (remoteDomain.isEmpty()) number else "$number@$remoteDomain"

    /** The identifier (Account.identifier) of the SIP account the call was on. */
    fun getLogicalAccountId(): String = "${EAccountType.Sip}:$accountDomain"

    /** The name the other side gave; without one its number, with the domain where ShowUriDomain is on. */
    fun getRemoteDefaultDisplayName(settings: ISettingsReader<ESetting>, @Suppress("UNUSED_PARAMETER") context: Context): String =
        remoteDisplayName.ifBlank { if (settings.getBool(ESetting.ShowUriDomain)) numberWithDomain else number }

    /** The name of the contact holding the number (when CallerIdContactsMatching is on); failing that, number@domain. */
    fun getContactNameOnFailNumberWithDomain(settings: Settings, @Suppress("UNUSED_PARAMETER") context: Context): String =
        (if (settings.getBool(ESetting.CallerIdContactsMatching)) BriaGraph.findContactByNumber(numberForContacts)?.displayName else null)
            ?: numberWithDomain

    /** True when [other] is for another remote party than this entry (compared as a comparator's "not equal"). */
    fun compareNumber(other: CallLogEntity, @Suppress("UNUSED_PARAMETER") context: Context): Boolean =
        !other.numberForContacts.equals(numberForContacts, ignoreCase = true)
}
