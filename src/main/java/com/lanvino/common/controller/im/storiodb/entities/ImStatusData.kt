package com.lanvino.common.controller.im.storiodb.entities

/** The status codes of messages (InstantMessageData.status, Message.status). */
object ImStatusData {
    const val INCOMING_UNREAD = 0
    const val INCOMING_READ = 1
    const val OUTGOING_SENT = 2
    const val OUTGOING_FAILED = 3
    const val OUTGOING_DELIVERED = 4
    const val OUTGOING_SENDING = 5
    const val OUTGOING_DISPLAYED = 6

    /** Told locally and never sent (e.g. someone joined a room); not a conversation's last message. */
    const val LOCAL_INFO = 20

    /** An offered file not seen yet; once seen it is offered, then received or rejected. */
    const val INCOMING_FT_UNREAD = 30
    const val INCOMING_FT_OFFERED = 31
    const val INCOMING_FT_RECEIVING = 32
    const val INCOMING_FT_COMPLETE = 33
    const val INCOMING_FT_REJECTED = 34
    const val INCOMING_FT_FAILED = 35
    const val OUTGOING_FT_WAITING = 40
    const val OUTGOING_FT_COMPLETE = 41
    const val OUTGOING_FT_REJECTED = 42
    const val OUTGOING_FT_FAILED = 43

    /** Outgoing statuses that go to the sync server: the network's answer is in. */
    @JvmField val OUTGOING_SYNC_READY_STATE_LIST = listOf(OUTGOING_DELIVERED, OUTGOING_DISPLAYED)

    @JvmField val OUTGOING_ERROR_STATE_LIST = listOf(OUTGOING_FAILED)
}
