package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.pushtotalk.PttConversations.PttSession

/** The remote party's address for a two-way call; empty when there is none to call. */
class PttContactData(val sipUri: String)

/**
 * A SIP peer is called at its address, an XMPP peer at the softphone of its buddy's card; a channel with no one talking
 * has no one to call. (The caller's contact lookup names no address: the SIP address is the peer's own.)
 */
fun PttSession.getPttContactData(xmppBuddies: XmppBuddies, findContactByNumber: (String) -> FindContactResult?): PttContactData {
    val identity = remoteIdentity ?: return PttContactData("")
    val sipUri = when (identity.type) {
        PttIdentity.Type.Sip -> identity.username
        PttIdentity.Type.Xmpp -> xmppBuddies.allBuddies.firstOrNull { it.key.jid.rawValue.equals(identity.username, true) }?.vCard?.softphone
    }
    return PttContactData(sipUri.orEmpty())
}
