package com.lanvino.common.controller.im.roomdb.entities

import com.lanvino.common.controller.im.v2.Jid

/**
 * A multi-user chat of the owner: a chat room (type CHAT_ROOM, kind ChatRoom, or Collab for a conference's room) or
 * a group chat (type PCR_GROUPCHAT, kind GroupChat). [chatKey] is the room's JID, [accountId] the XMPP account's
 * user@domain; [members], [owners] and [invited] are buddy keys.
 */
data class ChatRoom(
    val id: Long = 0,
    val accountId: String,
    val chatKey: Jid,
    val type: Int,
    val kind: Kind,
    val state: ChatRoomState = ChatRoomState.ACTIVE,
    val name: String? = null,
    val topic: String? = null,
    val isUserOwner: Boolean? = null,
    val members: List<String> = emptyList(),
    val owners: List<String> = emptyList(),
    val invited: List<String> = emptyList(),
    val creationTime: Long = 0,
    val publicRoom: Boolean = false,
    val modTime: Long = System.currentTimeMillis(),
) {
    enum class Kind { ChatRoom, GroupChat, Collab }

    val isOffline: Boolean get() = state != ChatRoomState.ACTIVE

    val isGroupChat: Boolean get() = kind == Kind.GroupChat
}
