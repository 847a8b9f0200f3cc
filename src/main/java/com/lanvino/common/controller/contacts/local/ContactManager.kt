package com.lanvino.common.controller.contacts.local

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Observable

/** The Android address book: its contacts by id, and a signal on each change. */
class ContactManager(context: Context) {
    private val resolver = context.contentResolver
    /** A signal on each change of the address book; each subscriber watches it while subscribed. */
    val observable: Observable<GenericSignal> = Observable.create<GenericSignal> { emitter ->
        val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = emitter.onNext(GenericSignal)
        }
        resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver)
        emitter.setCancellable { resolver.unregisterContentObserver(contentObserver) }
    }

    /** Null when there is no such contact (or no access to the address book). */
    fun getContactById(id: String): Contact? = runCatching {
        resolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.CUSTOM_RINGTONE),
            "${ContactsContract.Contacts._ID} = ?", arrayOf(id), null)?.use { if (it.moveToFirst()) Contact(id, it.getString(0) ?: "", it.getString(2) ?: "", photoUri = it.getString(1)) else null }
    }.getOrNull()

    /** The contact's phone numbers, as the address book holds them. */
    fun getPhoneNumbers(id: String): List<String> =
        resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?", arrayOf(id), null)?.use {
            List(it.count) { i -> it.moveToPosition(i); it.getString(0) ?: "" }
        }.orEmpty()

    /** The contact holding the phone number; null when none does (or there is no access to the address book). */
    fun findContactByNumber(number: String): Contact? = runCatching {
        resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
            arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.CUSTOM_RINGTONE,
                ContactsContract.PhoneLookup.PHOTO_URI),
            null, null, null)?.use { if (it.moveToFirst()) Contact(it.getString(0), it.getString(1) ?: "", it.getString(2) ?: "", it.getString(3)) else null }
    }.getOrNull()
}
