/*
 * Builds a shared stream of sorted device contacts that is recomputed whenever the contacts-read
 * permission, the contact name formatter or the contact manager's change signal emits. The three
 * inputs are merged with combineLatest. Each combination is mapped on the computation scheduler
 * into either a full contact list or an empty one. One upstream subscription is shared by all
 * subscribers.
 */
package com.lanvino.common.androidcontacts

import android.content.ContentResolver
import com.lanvino.common.controller.contacts.local.ContactManager
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.GenericSignal
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

class AndroidContactsRepository(
        private val permissionsObservable: PermissionsObservable,
        private val contentResolver: ContentResolver,
        private val contactNameFormatter: Observable<ContactNameFormatter>,
        private val contactsManager: ContactManager,
        private val settings: ISettingsReader<ESetting>
) {

    /**
     * combineLatest emits only after every source has emitted once, so the change signal is seeded
     * with GenericSignal; without it no list would appear until the first contact change.
     * replay(1) hands the latest list to late subscribers, and refCount drops the upstream once
     * the last subscriber leaves.
     */
    val contactsFlowable: Flowable<SortedAndroidContacts> = Flowables
            .combineLatest(
                    permissionsObservable.readContacts,
                    contactNameFormatter.toFlowable(BackpressureStrategy.LATEST),
                    contactsManager.observable.toFlowable(BackpressureStrategy.LATEST).startWith(GenericSignal) // start with something
            )
            .observeOn(Schedulers.computation())
            .map { (contactsPermission, contactNameFormatter: ContactNameFormatter, _) ->

                when(contactsPermission) {
                    true -> {
                        // Each emission rereads all contacts with the newest formatter; the change
                        // signal's own value is ignored.
                        getUnfilteredContacts(contentResolver, contactNameFormatter, settings)
                    }
                    // Without permission, an empty list, map and section set is emitted instead of
                    // an error, so subscribers keep receiving updates.
                    false -> {
                        // idea: we could return a specialized object which indicates that permission is missing and
                        // then use that information in UI to indicate that permission is missing
                        SortedAndroidContacts(listOf(), mapOf(), Sections(listOf()))
                    }
                }
            }.onBackpressureLatest() // share the latest result with all subscribers
            .replay(1)
            .refCount()


}
