package com.lanvino.common.controller.contacts.local

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The Android address book: its contacts by id, and a signal on each change. */
class ContactManager(context: Context) {
    private val resolver = context.contentResolver
    private val changes = PublishSubject.create<GenericSignal>().toSerialized()

    val observable: Observable<GenericSignal>
        get() = changes.hide()

    private val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = changes.onNext(GenericSignal)
    }

    init {
        resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver)
    }

    /** Null when there is no such contact (or no access to the address book). */
    fun getContactById(id: String): Contact? = runCatching {
        resolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts.DISPLAY_NAME),
            "${ContactsContract.Contacts._ID} = ?", arrayOf(id), null)?.use { if (it.moveToFirst()) Contact(id, it.getString(0) ?: "") else null }
    }.getOrNull()

    /** The contact holding the phone number; null when none does (or there is no access to the address book). */
    fun findContactByNumber(number: String): Contact? = runCatching {
        resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
            arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.CUSTOM_RINGTONE),
            null, null, null)?.use { if (it.moveToFirst()) Contact(it.getString(0), it.getString(1) ?: "", it.getString(2) ?: "") else null }
    }.getOrNull()
}
