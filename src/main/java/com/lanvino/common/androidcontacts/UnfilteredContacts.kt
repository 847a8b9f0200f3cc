/*
 * Reads the id, display name and photo URI of every contact from the contacts provider, but only
 * when both the feature and the user setting are on. It formats each name through the formatter,
 * sorts by the sorting name, and builds the id map and index sections from that order.
 */
package com.lanvino.common.androidcontacts

import android.content.ContentResolver
import android.provider.ContactsContract
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.internal.views.indexer.Sections

/** Every address-book contact, sorted by the formatter; none while the address book is switched off in the settings. */
fun getUnfilteredContacts(contentResolver: ContentResolver, formatter: ContactNameFormatter, settings: ISettingsReader<ESetting>): SortedAndroidContacts {
    val contacts = mutableListOf<AndroidContact>()
    if (settings.getBool(ESetting.FeatureNativeContacts) && settings.getBool(ESetting.NativeContactsEnabled)) {
        contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI), null, null, null)?.use {
            while (it.moveToNext()) {
                // A null display name becomes empty text, so the formatter always gets a string.
                val contact = Contact(it.getString(0), it.getString(1) ?: "", photoUri = it.getString(2))
                contacts += AndroidContact(contact.id, formatter.formatNameForDisplayAndSignifySortOrder(contact),
                    formatter.formatNameForSorting(contact).toString(), contact.photoUri)
            }
        }
    }
    // The map and the Sections are built from the sorted list, so the sections follow the list's
    // order. When the address book is off, or the query returns null, all three are empty.
    contacts.sortBy { it.nameForSorting }
    return SortedAndroidContacts(contacts, contacts.associateBy { it.contactId }, Sections(contacts.map { it.nameForSorting }))
}
