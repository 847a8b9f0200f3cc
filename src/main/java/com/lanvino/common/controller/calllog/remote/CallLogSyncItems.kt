package com.lanvino.common.controller.calllog.remote

import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.remotesync.CallHistoryBits
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.settings.branding.EAccountType

// Call log entries as the sync server holds them. The call type goes in the state's type bits (1 incoming,
// 2 outgoing, 3 missed, 4 completed elsewhere); a conference is an outgoing call with feature bits 1 (joined)
// or 2 (hosted).

private val SDK_CALL_TYPES = listOf(CallType.INCOMING, CallType.OUTGOING, CallType.MISSED, CallType.COMPLETED_ELSEWHERE)

fun toSdkCallType(type: CallType): Int = when (type) {
    CallType.CONFERENCE, CallType.CONFERENCE_HOSTED -> toSdkCallType(CallType.OUTGOING)
    else -> SDK_CALL_TYPES.indexOf(type) + 1
}

fun utilizationStateFromCallType(entity: CallLogEntity) = when (entity.callType) {
    CallType.CONFERENCE -> 1
    CallType.CONFERENCE_HOSTED -> 2
    else -> 0
}

/** The call type of a server item's [state]. */
fun fromSdkCallType(state: Int) = when (CallHistoryBits.getCallFeatureUtilization(state)) {
    1 -> CallType.CONFERENCE
    2 -> CallType.CONFERENCE_HOSTED
    else -> SDK_CALL_TYPES.getOrElse(CallHistoryBits.getCallHistoryType(state) - 1) { CallType.INCOMING }
}

/** The sync account of the entry: the conference account for conferences, else the account the call was on. */
fun CallLogEntity.getSyncAccount(accounts: IAccounts): SyncAccount = when (callType) {
    CallType.CONFERENCE, CallType.CONFERENCE_HOSTED -> SyncAccount(EAccountType.Sip, "conference@vccs")
    else -> accounts.getAccount { it.type == EAccountType.Sip && it.userAtDomain == accountDomain }?.let { SyncAccount(it.data) }
        ?: SyncAccount(EAccountType.Sip, accountDomain)
}

/** The entry as a server item; [clientCreatedTime][RemoteSyncItem.clientCreatedTime] is in server time. */
fun CallLogEntity.toRemoteSyncItem(
    historyBitsHelper: CallHistoryBits,
    timestampDelta: Long,
    accounts: IAccounts,
    @Suppress("UNUSED_PARAMETER") deviceInfo: Remotesync.ClientDeviceInfo // the SDK's items carry no device
) = RemoteSyncItem(
    clientId = id.toString(),
    account = getSyncAccount(accounts).account,
    state = historyBitsHelper.setCallFeatureUtilizationBitsHelper(utilizationStateFromCallType(this),
        historyBitsHelper.setCallHistoryTypeBitsHelper(toSdkCallType(callType), 0)),
    itemRead = !unread,
    itemDeleted = deleted,
    callDuration = durationSeconds,
    clientCreatedTime = date + timestampDelta,
    remoteAddress = if (remoteDomain.isEmpty()) number else "$number@$remoteDomain",
    displayName = remoteDisplayName)
