package com.lanvino.common.controller.im

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * Buddy keys name a chat party: "type|account|address", with the account type, the local account's user@domain
 * ("" for a SIP buddy from the contacts, which any account of its server reaches) and the party's address.
 */
object BuddyKeyUtils {
    fun getNewBuddyKey(type: EAccountType, accountUserAtDomain: String, address: String) = "$type|$accountUserAtDomain|$address"

    fun getNewBuddyKey(buddy: Buddy): String = buddy.buddyKey

    /** The party's address; null when [key] is no buddy key. */
    fun getImAdressFromNewBuddyKey(key: String?): String? = key?.split('|')?.takeIf { it.size == 3 }?.get(2)
}
