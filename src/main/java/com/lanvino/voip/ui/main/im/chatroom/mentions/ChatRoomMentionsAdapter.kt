package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl

/** Mentions in a chat room: the room's buddies, shown with [presentable] in [spanForeColor]. */
class ChatRoomMentionsAdapter(
    private val xmppBuddies: XmppBuddies,
    private val presentable: ImListAdapterMentionsHelper,
    private val chatRepo: ChatRepoImpl,
    private val chatRoomApi: ChatRoomApiImpl,
    private val spanForeColor: Int,
)
