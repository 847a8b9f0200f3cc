package com.lanvino.common.controller.contacts.local

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.ldap.LdapContact
import com.lanvino.common.ui.Avatar
import com.lanvino.common.util.genband.FriendDataObject

/** Who a number belongs to. */
sealed class FindContactResult {
    abstract val displayName: String

    /** The contact's picture; address-book rows carry none. */
    open val avatar: Avatar get() = Avatar.None

    /** An XMPP buddy whose vCard lists the number. */
    class Xmpp(val buddy: XmppBuddy) : FindContactResult() {
        override val displayName: String get() = buddy.formattedNames.nameForDisplay
    }

    /** The number is the account's voice mail. */
    class VoiceMail(override val displayName: String) : FindContactResult()

    /** A contact of the address book. */
    class LocalContact(val contact: Contact) : FindContactResult() {
        override val displayName: String get() = contact.displayName
    }

    /** An entry of the LDAP directory. */
    class Ldap(val ldapContact: LdapContact) : FindContactResult() {
        override val displayName: String get() = ldapContact.displayName
    }

    /** A Genband friend. */
    class Genband(val friendDataObject: FriendDataObject) : FindContactResult() {
        override val displayName: String get() = friendDataObject.name
    }
}
