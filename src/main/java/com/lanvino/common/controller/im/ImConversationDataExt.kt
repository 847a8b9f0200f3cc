package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType

/** The type of account the conversation runs on: SMS goes through a SIP account. */
fun ImConversationData.getAccountType(): EAccountType = when (kind) {
    ImConversationData.Kind.Sip, ImConversationData.Kind.Sms -> EAccountType.Sip
    ImConversationData.Kind.SmsApi -> EAccountType.SmsApi
    ImConversationData.Kind.Xmpp -> EAccountType.Xmpp
}
