package com.lanvino.common.pushtotalk

import com.counterpath.sdk.pb.PushToTalk.PttIdentity as SdkPttIdentity
import com.lanvino.common.controller.contacts.buddy.XmppBuddies

/** A PTT peer: a SIP address or an XMPP JID, and the name it goes by. */
data class PttIdentity(val type: Type, val username: String, val displayName: String) {
    /** SDK identity types: Sip 0, Xmpp 1. */
    enum class Type { Sip, Xmpp }

    val resolvedNameForDisplay: String
        get() = displayName.ifEmpty { username }

    fun toSdkIdentity() = SdkPttIdentity(type.ordinal, username, displayName)

    companion object {
        /** An XMPP caller without a name takes the name of the buddy with that JID. */
        fun fromSdkIdentity(sdkIdentity: SdkPttIdentity, xmppBuddies: XmppBuddies): PttIdentity {
            val type = Type.entries.getOrElse(sdkIdentity.identityType) { Type.Sip }
            val name = sdkIdentity.displayName.ifEmpty {
                if (type != Type.Xmpp) "" else xmppBuddies.allBuddies
                    .firstOrNull { it.key.jid.rawValue.equals(sdkIdentity.userName, true) }?.formattedNames?.nameForDisplay.orEmpty()
            }
            return PttIdentity(type, sdkIdentity.userName, name)
        }
    }
}
