package com.lanvino.common.controller.im

import com.lanvino.common.xmpp.BareJid

/** A SIP server, host[:port]. */
data class Server(val host: String, val port: Int?) {
    override fun toString() = if (port == null) host else "$host:$port"

    companion object {
        /** Null for a blank string or a bad port. */
        fun tryCreateFromString(server: String?): Server? {
            val text = server?.trim()?.lowercase()
            if (text.isNullOrEmpty() || text.any(Char::isWhitespace) || '@' in text) return null
            val port = if (':' in text) text.substringAfter(':').toIntOrNull() ?: return null else null
            return Server(text.substringBefore(':'), port)
        }
    }
}

/** A SIP chat party: a user at a server. */
data class SipChatParticipantKey(val server: Server, val username: String) {
    val formattedAsEmailAddress: String get() = "$username@$server"

    companion object {
        fun tryCreateFromServerAndUsername(server: Server?, username: String?): SipChatParticipantKey? =
            if (server == null || username.isNullOrBlank()) null else SipChatParticipantKey(server, username.trim())
    }
}

/** An XMPP chat party as seen from one account (Account.identifier). */
data class XmppChatParticipantKey(val accountIdentifier: String, val jid: BareJid)
