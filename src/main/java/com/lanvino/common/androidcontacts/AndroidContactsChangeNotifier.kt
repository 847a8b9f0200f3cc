package com.lanvino.common.androidcontacts

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import com.lanvino.common.rx.GenericSignal
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/** Tells of each change of the Android contacts: a content observer on them while anyone listens. */
class AndroidContactsChangeNotifier(contentResolver: ContentResolver) {
    val flowable: Flowable<GenericSignal> = Flowable.create<GenericSignal>({ emitter ->
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = emitter.onNext(GenericSignal)
        }
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer)
        emitter.setCancellable { contentResolver.unregisterContentObserver(observer) }
    }, BackpressureStrategy.LATEST).share()
}
