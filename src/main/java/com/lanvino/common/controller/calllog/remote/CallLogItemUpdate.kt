package com.lanvino.common.controller.calllog.remote

/** The server's answer for one call log item: [clientId] is the local id, [state] the server's state bits. */
data class CallLogItemUpdate(
    val deleted: Boolean,
    val preexists: Boolean,
    val clientId: Long,
    val serverId: Long,
    val revision: Long,
    val seen: Boolean,
    val state: Int,
    val duration: Int
)
