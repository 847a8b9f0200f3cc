package com.lanvino.common.controller.contacts.local

/** Who a number belongs to. */
sealed class FindContactResult {
    abstract val displayName: String

    /** A contact of the address book. */
    class LocalContact(val contact: Contact) : FindContactResult() {
        override val displayName: String get() = contact.displayName
    }
}
