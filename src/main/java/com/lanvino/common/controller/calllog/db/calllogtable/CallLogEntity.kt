package com.lanvino.common.controller.calllog.db.calllogtable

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
    /**
     * The party as it is called back and looked up in the contacts: the number alone when it is on the domain of the
     * account the call was on (or has no domain), else number@domain.
     */
    val numberForContacts: String
        get() = if (remoteDomain.isEmpty() || remoteDomain == accountDomain.substringAfter('@')) number else "$number@$remoteDomain"
}
