package com.lanvino.common.xmpp

/** An XMPP address without resource, user@domain in lower case. */
data class BareJid private constructor(val rawValue: String) {
    override fun toString() = rawValue

    companion object {
        /** Null unless [jid] is user@domain (a resource is dropped). */
        @JvmStatic fun from(jid: String): BareJid? {
            val bare = jid.trim().removePrefix("xmpp:").substringBefore('/').lowercase()
            val parts = bare.split('@')
            return if (parts.size == 2 && parts.all { it.isNotEmpty() && it.none(Char::isWhitespace) }) BareJid(bare) else null
        }
    }
}
