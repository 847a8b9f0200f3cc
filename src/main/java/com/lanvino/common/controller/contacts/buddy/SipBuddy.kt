/*
 * Pairs a participant key with its contact, plus mutable display names and presence. Key, names
 * and presence are also passed up to Buddy.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.FormattedContactNames
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence

data class SipBuddy(
    val key: SipChatParticipantKey,
    override var formattedNames: FormattedContactNames,
    override var presence: BuddyPresence,
    val contact: Contact
): Buddy(key = key, formattedNames = formattedNames, presence = presence)
{}
