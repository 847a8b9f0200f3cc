package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.remotesync.CallHistoryBits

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
