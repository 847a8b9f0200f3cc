package com.lanvino.common.controller.collaboration.utils

/**
 * The chat of a conference: the app's XMPP account it runs on and the user name there. [chatRoomJid] is the
 * conference's chat room once the chat has joined it ("" before).
 */
class CollabXmppChatInfo(val accountId: Int, val username: String) {
    var chatRoomJid: String = ""
}
