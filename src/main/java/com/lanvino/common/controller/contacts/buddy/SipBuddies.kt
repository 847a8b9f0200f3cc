/*
 * Keeps an in-memory map of SIP buddies, one collection per participant key, rebuilt from the
 * contacts database's extension records. A rebuild happens whenever IM/presence enablement,
 * contacts-read permission, the name formatter, the contact manager or the database changes. When
 * the feature is off or permission is missing, the map is emptied instead. Presence updates from
 * the presence controller are written into the matching buddies, and list and presence changes are
 * each sent to both the classic observers and a Flowable. shutdown detaches the presence observer
 * and stops further reloads.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.FormattedContactNames
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactManager
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.messagingandpresence.MessagingAndPresence
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.rx2.asFlowable

class SipBuddies(private val messagingAndPresence: MessagingAndPresence,
                 private val presenceController: SipBuddyPresenceController,
                 private val contactsManager: ContactManager,
                 private val contactsDB: ContactsDB,
                 private val sipBuddyNameFormatterHolder: SipBuddyNameFormatterHolder,
                 private val permissionsObservable: PermissionsObservable,
                 private val getContactById: (String)-> Contact?)
{
    /**
     * Several extension records can share one key, so each key holds a collection. The loader
     * fills these with CopyOnWriteArrayList, so readers iterate without locking while writers
     * synchronize on the map.
     */
    private val mSipBuddyMap = ConcurrentHashMap<SipChatParticipantKey, MutableCollection<SipBuddy>>()
    private val mObservable = SyncObservableDelegate<IObserver>()

    /**
     * The field keeps a strong reference to the observer passed to attachWeakObserver. Presence is
     * written under the map lock, but observers are called after the lock is released. A key with
     * no entry is ignored.
     */
    private val mPresenceCtrlObserver = object : SipBuddyPresenceController.IObserver {
        override fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence) {
            val buddies = synchronized(mSipBuddyMap) {
                mSipBuddyMap[sipChatParticipantKey]?.onEach { it.presence = presence }
            }
            buddies?.forEach {
                mObservable.notifyObservers { observer -> observer.onBuddyPresenceChanged(it) }
                buddyPresenceChangedRxProcessor.onNext(it)
            }
        }
    }

    /**
     * Serialized so onNext can be called from both the loader thread and presence callback
     * threads.
     */
    private val buddyListUpdatedRxProcessor: FlowableProcessor<GenericSignal> = PublishProcessor.create<GenericSignal>().toSerialized()
    val buddyListUpdatedFlowable: Flowable<GenericSignal>
        get() = buddyListUpdatedRxProcessor

    private val buddyPresenceChangedRxProcessor: FlowableProcessor<SipBuddy> = PublishProcessor.create<SipBuddy>().toSerialized()
    val buddyPresenceChangedFlowable: Flowable<SipBuddy>
        get() = buddyPresenceChangedRxProcessor

    /**
     * Each access builds a new chain. startWith sits after debounce, so the current snapshot is
     * emitted at once. After that, bursts are collapsed: three signals 2 ms apart give one
     * snapshot 10 ms after the last one.
     */
    val buddiesFlowable: Flowable<Collection<SipBuddy>>
        get() = buddyListUpdatedFlowable
            .mergeWith(buddyPresenceChangedFlowable.map { GenericSignal })
            .debounce(10, TimeUnit.MILLISECONDS, Schedulers.computation())
            .startWith(GenericSignal)
            .map{ this.allBuddies }


    private val loadSipBuddiesDisposable: Disposable

    init {
        presenceController.observable.attachWeakObserver(mPresenceCtrlObserver)

        // combineLatest waits for every source to emit once; the startWith signals keep the two
        // change streams from holding back the first load. Their values are ignored below, because
        // they only trigger a reload. onBackpressureLatest and the 100 ms debounce reduce a burst
        // of changes to a single load.
        loadSipBuddiesDisposable = combineLatest(
            messagingAndPresence.isEnabledStateFlow.asFlowable(),
            permissionsObservable.readContacts,
            sipBuddyNameFormatterHolder.flowable,
            // start with a signal so the first computation runs
            contactsManager.observable.toFlowable(BackpressureStrategy.LATEST).startWith(GenericSignal),
            contactsDB.flowableChanges.startWith(GenericSignal)
        ).onBackpressureLatest()
        .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
        .observeOn(Schedulers.computation())
        .subscribe ({ (imPresenceEnabled, readContactsPermissionGranted, sipBuddyNameFormatter, _, _) ->
            loadSipBuddiesFromDB(imPresenceEnabled, readContactsPermissionGranted, sipBuddyNameFormatter)
        }, {
            // An error, including one thrown by the load itself, ends the subscription, so no
            // reload happens after this.
            Log.fail(TAG, it)
        })
    }


    /**
     * The Flowables are not completed here, so their subscribers stay subscribed but receive no
     * further signals from reloads or presence.
     */
    fun shutdown()
    {
        presenceController.observable.detachObserver(mPresenceCtrlObserver)
        loadSipBuddiesDisposable.dispose()
    }

    val observable: IObservable<IObserver>
    get()  = mObservable

    /**
     * Builds a new list on each access, with a buddy counted once for each entry in its key's
     * collection.
     */
    val allBuddies: Collection<SipBuddy>
        get() = mSipBuddyMap.values.flatten()

    /**
     * Sorts ascending by the natural order of status and takes the last one, so the highest status
     * wins. Ties go to the later element, because the sort is stable. Returns null for an unknown
     * key.
     */
    fun getBuddy(key: SipChatParticipantKey): SipBuddy? {
        return mSipBuddyMap[key]
            ?.sortedBy { it.presence.status }
            ?.lastOrNull()
    }

    /**
     * Iteration order of a ConcurrentHashMap is unspecified, so if ids repeat, which buddy is
     * returned is not fixed.
     */
    fun getSipBuddyByContactId(contactId: String): SipBuddy? {
        if (contactId.isEmpty())
            return null
        return allBuddies.firstOrNull {
            it.contact.id == contactId
        }
    }

    /**
     * This is a prefix test: "100" matches a key formatted as "100@…" and also one formatted as
     * "1001@…".
     */
    fun findByRemoteAddress(remoteAddress: String?): SipBuddy? {
        if (remoteAddress.isNullOrEmpty())
            return null
        return allBuddies.firstOrNull {
            it.key.formattedAsEmailAddress.startsWith(remoteAddress)
        }
    }

    /**
     * Drops the whole entry for the key, including any other buddies that share it.
     */
    fun removeBuddy(sipBuddy: SipBuddy?) {
        if (sipBuddy == null)
        {
            Log.bug(TAG, "Sip buddy is null.")
            return
        }

        presenceController.cancelAllSipSubscriptions(sipBuddy.key)
        mSipBuddyMap.remove(sipBuddy.key)
        contactsDB.deleteExtension(sipBuddy.contact.id)
        mObservable.notifyObservers { observer -> observer.onBuddyRemoved(sipBuddy) }
        buddyListUpdatedRxProcessor.onNext(GenericSignal)
    }

    interface IObserver {
        fun onBuddyListUpdated()
        fun onBuddyRemoved(buddy: SipBuddy)
        fun onBuddyPresenceChanged(buddy: SipBuddy)
    }

    /**
     * Turns each extension record into a buddy, swaps the result into the map, then updates
     * subscriptions and notifies observers.
     */
    private fun loadSipBuddiesFromDB(imPresenceEnabled: Boolean, readContactsPermissionGranted: Boolean, sipBuddyNameFormatter: SipBuddyNameFormatter) {
        Log.d(TAG, "loadSipBuddiesFromDB called")
        if (imPresenceEnabled && readContactsPermissionGranted) {
            contactsDB.getAllExtensionsData()
                .map {
                    // Records whose domain and number cannot form a key, or whose contact id has
                    // no contact, are logged and dropped.
                    val sipParticipantKey = SipChatParticipantKey.tryCreateFromServerAndUsername(Server.tryCreateFromString(it.domain), it.number)
                    if (sipParticipantKey == null) {
                        Log.e(TAG, "Could not parse $it")
                        return@map null
                    }
                    else {
                        val contact = getContactById(it.contactId)
                        if (contact == null)
                        {
                            Log.w(TAG, "Could not find contact for id: ${it.contactId}")
                            return@map null
                        }
                        // keep the presence already known for this key
                        var presence = (mSipBuddyMap[sipParticipantKey]?.filter { it.key == sipParticipantKey }?.map { it.presence }?.firstOrNull())
                        // With no earlier buddy, the presence starts as Unknown with empty text.
                        presence = presence ?: BuddyPresence(EPresenceStatus.Unknown, "")
                        // Names are filled in after construction because the formatter needs the
                        // buddy itself.
                        val sipBuddy = SipBuddy(sipParticipantKey, FormattedContactNames("","",""), presence, contact)
                        sipBuddy.formattedNames = FormattedContactNames(
                            sipBuddyNameFormatter.formatNameForDisplay(sipBuddy).toString(),
                            sipBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(sipBuddy),
                            sipBuddyNameFormatter.formatNameForSorting(sipBuddy).toString())
                        return@map sipBuddy
                    }
                }
                .filterNotNull()
                .run {
                    synchronized(mSipBuddyMap) {
                        // Each surviving key gets a new collection; keys missing from the rebuilt
                        // map are removed, and all others are overwritten.
                        val rebuilt = HashMap<SipChatParticipantKey, MutableCollection<SipBuddy>>()
                        forEach {
                            // Presence is copied again here, inside the lock, so a presence update
                            // that arrived while records were being mapped is kept.
                            mSipBuddyMap[it.key]?.firstOrNull()?.let { old -> it.presence = old.presence }
                            rebuilt.getOrPut(it.key) {  CopyOnWriteArrayList() }.add(it)
                        }
                        mSipBuddyMap.keys.retainAll(rebuilt.keys)
                        mSipBuddyMap.putAll(rebuilt)
                    }
                    // Runs outside the lock with the key set as it stands after the swap.
                    presenceController.updateSipSubscriptions(mSipBuddyMap.keys)
                    mObservable.notifyObservers { observer -> observer.onBuddyListUpdated() }
                    buddyListUpdatedRxProcessor.onNext(GenericSignal)

                }
        } else {
            Log.d(TAG, "imPresenceEnabled: $imPresenceEnabled, readContactsPermissionGranted: $readContactsPermissionGranted")
            mSipBuddyMap.clear()
            mObservable.notifyObservers { observer -> observer.onBuddyListUpdated() }
            buddyListUpdatedRxProcessor.onNext(GenericSignal)
        }
    }

    companion object {
        const val TAG = "SipBuddies"
    }

}
