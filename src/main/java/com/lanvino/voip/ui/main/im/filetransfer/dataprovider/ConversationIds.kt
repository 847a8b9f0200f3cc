package com.lanvino.voip.ui.main.im.filetransfer.dataprovider

import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/** The id of the conversation shown: the one-on-one conversation if any, else the chat room; null for none. */
fun getConversationId(imConversationData: ImConversationData?, chatRoom: ChatRoom?): ConversationId? =
    imConversationData?.let { ConversationId.OneOnOneId(it.id) } ?: chatRoom?.let { ConversationId.ChatRoomId(it.id) }
