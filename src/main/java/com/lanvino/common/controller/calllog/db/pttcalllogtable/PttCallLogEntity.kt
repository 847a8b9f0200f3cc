package com.lanvino.common.controller.calllog.db.pttcalllogtable

/** One push-to-talk session in the log (table ptt_call_log). */
data class PttCallLogEntity(
    /** The provisioning user the entry belongs to (the owner). */
    val ppnAdded: String,
    val sessionType: PttSessionType,
    val callType: PttCallType,
    /** The remote "sip:"/"xmpp:" address of a one-to-one session, else the channel. */
    val sipUriOrChannel: String,
    val displayName: String,
    val date: Long = System.currentTimeMillis(),
    /** A missed session counts as unseen until the log is seen. */
    var seen: Boolean = false,
    var id: Long = 0,
)

enum class PttSessionType { ONE_TO_ONE, ONE_TO_MANY }

enum class PttCallType { INCOMING, OUTGOING, MISSED }
