package com.lanvino.common.controller.contacts.local

import android.content.Context
import android.database.ContentObserver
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
}
