package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.FormattedContactNames
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * Someone to chat with, with the presence they publish. [key] is a SIP party (SipChatParticipantKey) or, for other
 * kinds, the buddy key itself.
 */
abstract class Buddy(key: Any, open var formattedNames: FormattedContactNames, open var presence: BuddyPresence) {
    /** The buddy key (see BuddyKeyUtils); a SIP buddy's names no account. */
    val buddyKey: String =
        if (key is SipChatParticipantKey) BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, "", key.formattedAsEmailAddress) else key.toString()
}
