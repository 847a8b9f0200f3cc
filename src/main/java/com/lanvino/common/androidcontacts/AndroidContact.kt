package com.lanvino.common.androidcontacts

/** One address-book contact as lists show it. */
data class AndroidContact(val contactId: String, val nameForDisplay: CharSequence, val nameForSorting: String, val avatarUri: String?)
