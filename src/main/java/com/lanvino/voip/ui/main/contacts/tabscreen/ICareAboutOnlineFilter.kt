package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.buddy.BuddyAvailability

/** A tab screen that lists all buddies or only those online, as the contacts screen's spinner picks. */
interface ICareAboutOnlineFilter {
    var buddyAvailability: BuddyAvailability
}
