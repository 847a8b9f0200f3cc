package com.lanvino.common.controller.contacts.local

import com.lanvino.common.ui.Avatar

/** Who a number belongs to. */
sealed class FindContactResult {
    abstract val displayName: String

    /** The contact's picture; address-book rows carry none. */
    open val avatar: Avatar get() = Avatar.None

    /** A contact of the address book. */
    class LocalContact(val contact: Contact) : FindContactResult() {
        override val displayName: String get() = contact.displayName
    }
}
