package com.lanvino.common.controller.im.storiodb.entities

/** The name of the message's status, for the log. */
fun InstantMessageData.getStatusDescription(): String =
    ImStatusData::class.java.declaredFields.firstOrNull { it.type == Int::class.javaPrimitiveType && it.getInt(null) == status }?.name
        ?: "status $status"

/** Unread to read: text becomes INCOMING_READ, an offered file stays offered, now seen. Others stay as they are. */
fun InstantMessageData.markRead() {
    when (status) {
        ImStatusData.INCOMING_UNREAD -> status = ImStatusData.INCOMING_READ
        ImStatusData.INCOMING_FT_UNREAD -> status = ImStatusData.INCOMING_FT_OFFERED
    }
}

/** A file transfer, in or out. */
fun isTransfer(message: InstantMessageData): Boolean = message.status >= ImStatusData.INCOMING_FT_UNREAD
