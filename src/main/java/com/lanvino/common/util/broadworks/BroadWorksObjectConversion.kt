package com.lanvino.common.util.broadworks

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.Enterprise
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Turns XSI documents into the app's objects. */
object BroadWorksObjectConversion {

    /**
     * The call log entries of the BroadWorks [account], keyed by their id. Null logs (a failed load) throw. An entry's
     * id is its call time in ms, moved up past ids already taken, so newer calls have higher ids.
     */
    fun toCallLogEntityMap(logs: EnhancedCallLogs?, account: Account): ConcurrentHashMap<Long, CallLogEntity> {
        val entries = logs!!.placed.map { entity(CallType.OUTGOING, it.dialedNumber, it.connectedName, it.startTime, it.callLogId) } +
                logs.received.map { entity(CallType.INCOMING, it.callingPresentationNumber, it.callingPresentationName, it.startTime, it.callLogId) } +
                logs.missed.map { entity(CallType.MISSED, it.callingPresentationNumber, it.callingPresentationName, it.startTime, it.callLogId) }
        return toMap(entries, account)
    }

    /** As for the enhanced logs, from the basic ones. */
    fun toCallLogEntityMap(logs: CallLogs?, account: Account): ConcurrentHashMap<Long, CallLogEntity> {
        val entries = logs!!.placed.map { entity(CallType.OUTGOING, it.phoneNumber, it.name, it.time, it.callLogId) } +
                logs.received.map { entity(CallType.INCOMING, it.phoneNumber, it.name, it.time, it.callLogId) } +
                logs.missed.map { entity(CallType.MISSED, it.phoneNumber, it.name, it.time, it.callLogId) }
        return toMap(entries, account)
    }

    fun toDataObjects(enterprise: Enterprise): Collection<BroadworksContact> =
        enterprise.enterpriseDirectory?.broadworksContactList ?: emptyList()

    private fun entity(type: CallType, number: String, name: String, time: String, callLogId: String) = CallLogEntity(
        number = number, remoteDisplayName = name, callType = type, externalId = callLogId,
        // XSI times are ISO 8601 with milliseconds and offset, e.g. 2024-05-02T14:03:09.123+02:00.
        date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(time)!!.time)

    private fun toMap(entries: List<CallLogEntity>, account: Account) = ConcurrentHashMap<Long, CallLogEntity>().apply {
        entries.sortedBy { it.date }.forEach { entry ->
            entry.accountDomain = account.userAtDomain
            entry.id = generateSequence(entry.date) { it + 1 }.first { !containsKey(it) }
            put(entry.id, entry)
        }
    }
}
