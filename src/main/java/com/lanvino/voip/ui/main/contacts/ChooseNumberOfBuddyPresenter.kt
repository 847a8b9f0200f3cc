package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/** Picks which of a buddy's numbers to call. Only the list of numbers is written. */
class ChooseNumberOfBuddyPresenter {
    companion object {
        /** The vCard's softphone first, then its phone numbers; each once, blanks left out. */
        fun getNumbers(buddy: XmppBuddy): List<String> =
            (listOf(buddy.vCard.softphone) + buddy.vCard.phoneList).filter { it.isNotBlank() }.distinct()
    }
}
