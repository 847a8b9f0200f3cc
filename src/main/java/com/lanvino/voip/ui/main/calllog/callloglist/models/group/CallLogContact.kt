package com.lanvino.voip.ui.main.calllog.callloglist.models.group

import android.content.ContentUris
import android.net.Uri
import android.provider.ContactsContract.Contacts
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.ui.Avatar

/** The address-book contact a call log group's party was found as, if any. */
class CallLogContact(private val contact: Contact?) {

    fun matched(): Contact? = contact

    /** The contact's photo; the default picture when there is no contact. */
    val avatar: Avatar
        get() = contact?.id?.toLongOrNull()
            ?.let { Avatar.Uri(Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, it), Contacts.Photo.CONTENT_DIRECTORY)) }
            ?: Avatar.None
}
