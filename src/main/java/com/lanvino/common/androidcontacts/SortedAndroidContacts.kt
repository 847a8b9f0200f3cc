package com.lanvino.common.androidcontacts

import com.lanvino.common.customelements.internal.views.indexer.Sections

/** The address book sorted by name, each contact also by its id, and the A–Z sections of the sorted list. */
data class SortedAndroidContacts(val contactsList: List<AndroidContact>, val contactsById: Map<String, AndroidContact>, val sections: Sections)
