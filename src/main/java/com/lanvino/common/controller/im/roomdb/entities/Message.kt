package com.lanvino.common.controller.im.roomdb.entities

/** One message of a chat room ([chatId]); [remoteAddress] is the sender's JID, or the own one for outgoing. */
data class Message(
    val id: Long = 0,
    val chatId: Long,
    val remoteAddress: String,
    var text: String,
    val externalId: String,
    var status: Int,
    var readState: MessageReadState,
    val time: Long = System.currentTimeMillis(),
    /** The message's downloaded file; "" when none. */
    var filePath: String = "",
)
