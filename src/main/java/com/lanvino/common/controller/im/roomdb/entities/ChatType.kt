package com.lanvino.common.controller.im.roomdb.entities

/** The kinds of conversation, by the type id stored with them. */
enum class ChatType(val typeId: Int) {
    INVALID(0), SIP(1), XMPP(2), SMS(3), SMS_API(4), PCR_GROUPCHAT(5), CHAT_ROOM(6);

    fun isSMS() = this == SMS || this == SMS_API

    fun isIm() = this == SIP || this == XMPP

    companion object {
        /** INVALID for an unknown id. */
        @JvmStatic fun typeFromInt(typeId: Int): ChatType = entries.firstOrNull { it.typeId == typeId } ?: INVALID
    }
}
