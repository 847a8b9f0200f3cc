package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.contacts.ldap.LdapContact
import com.lanvino.common.controller.contacts.local.Contact

/**
 * The screen showing one contact. Only the bundles that open it are written: which contact, of which source
 * ([KEY_SOURCE]); the address book and Genband name it by id ([KEY_CONTACT_ID]), an LDAP entry travels whole.
 */
class ContactDisplayScreen {
    enum class Source { Android, Ldap, Genband }

    companion object {
        const val KEY_SOURCE = "ContactDisplayScreen.SOURCE"
        const val KEY_CONTACT_ID = "CONTACT_ID"
        const val KEY_LDAP_CONTACT = "ContactDisplayScreen.LDAP_CONTACT"

        fun bundleForAndroidContact(contact: Contact) = bundleForAndroidContact(contact.id)

        fun bundleForAndroidContact(contactId: String) = bundle(Source.Android).apply { putString(KEY_CONTACT_ID, contactId) }

        fun bundleForLdapContact(ldapContact: LdapContact) = bundle(Source.Ldap).apply { putSerializable(KEY_LDAP_CONTACT, ldapContact) }

        fun bundleForGenbandContact(uniqueIdentifier: String) = bundle(Source.Genband).apply { putString(KEY_CONTACT_ID, uniqueIdentifier) }

        private fun bundle(source: Source) = Bundle().apply { putSerializable(KEY_SOURCE, source) }
    }
}
