/*
 * Turns the contact manager's change observable into a Flowable; with LATEST, a slow subscriber
 * skips queued signals and receives only the newest.
 */
package com.lanvino.common.androidcontacts

import com.lanvino.common.controller.contacts.local.ContactManager
import com.lanvino.common.rx.GenericSignal
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/** A signal each time the address book changes. */
class AndroidContactsChangeNotifier(contactManager: ContactManager) {
    val flowable: Flowable<GenericSignal> = contactManager.observable.toFlowable(BackpressureStrategy.LATEST)
}
