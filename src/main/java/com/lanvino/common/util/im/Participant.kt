package com.lanvino.common.util.im

import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph

/** A party of a conversation, from its buddy key (BuddyKeyUtils: "type|account|address"). */
class Participant(val key: String) {
    private val parts = key.split('|')

    val type: EAccountType = EAccountType.entries.firstOrNull { it.name == parts.getOrNull(0) } ?: EAccountType.Sip
    /** The local account's user@domain ("" for a SIP buddy of the contacts). */
    val account: String = parts.getOrNull(1).orEmpty()
    val remoteAddress: String = if (parts.size == 3) parts[2] else key

    /** The number to save a contact with: the address without domain. */
    val numberForContact: String get() = getNickName(remoteAddress)

    val buddy get() = BriaGraph.buddies.getBuddyByNewKey(key)

    /** The buddy's name, else the address's user part. */
    val name: String get() = buddy?.formattedNames?.nameForDisplay ?: getNickName(remoteAddress)

    val isOffline: Boolean get() = buddy?.presence?.status.let { it == EPresenceStatus.Offline || it == EPresenceStatus.AppearOffline }

    companion object {
        /** "bob@example.com" is "bob". */
        fun getNickName(address: String): String = address.substringBefore('@')
    }
}
