package com.lanvino.common.controller.im

import com.lanvino.common.sip.SipResponseCode

/** Hears that a one-on-one message was not delivered. */
fun interface IChatApiObserver {
    fun onMessageNotDelivered(code: SipResponseCode, error: String?, conversationId: ConversationId.OneOnOneId)
}
