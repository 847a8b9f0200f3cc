package com.lanvino.common.controller.contacts.buddy

import io.reactivex.Flowable

/** Names a SIP buddy by its contact, or by its address when the contact has no name. */
class SipBuddyNameFormatter {
    fun formatNameForDisplay(buddy: SipBuddy): CharSequence = buddy.contact.displayName.ifBlank { buddy.key.formattedAsEmailAddress }

    fun formatNameForDisplayAndSignifySortOrder(buddy: SipBuddy): CharSequence = formatNameForDisplay(buddy)

    fun formatNameForSorting(buddy: SipBuddy): CharSequence = formatNameForDisplay(buddy).toString().lowercase()
}

/** The formatter SIP buddies are named with. */
class SipBuddyNameFormatterHolder {
    val flowable: Flowable<SipBuddyNameFormatter> = Flowable.just(SipBuddyNameFormatter())
}
