/*
 * Keeps the roster buddies of every XMPP account in a concurrent map keyed by account and bare
 * JID, plus each account's own vCard. Four sources attached in init update them: roster events,
 * vCard events, account changes and registration state. Changes go out two ways: to IObserver
 * through the observable, and as a signal into a serialized processor that buddiesFlowable
 * debounces into snapshots. A new roster entry triggers a vCard fetch, whose answer later arrives
 * through the vCard observer. A change of roster name or groups replaces the buddy object, while
 * presence and vCard are set on the existing one.
 */
package com.lanvino.common.controller.contacts.buddy

import com.counterpath.sdk.pb.Xmpproster.RosterItem
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The XMPP buddies: the roster entries of each XMPP account, with the presence and vCard the server reports for
 * them, and each account's own vCard (its "self info"). Follows the roster and vCard events; the buddies of an
 * account that stops being registered read Unknown, those of a removed account go.
 */
class XmppBuddies(
    private val accounts: IAccounts,
    rosterAggregator: XmppRosterEventAggregator,
    vCardAggregator: XmppVCardEventAggregator
) {
    interface IObserver {
        fun onBuddyListUpdated()
        fun onBuddyRemoved(buddy: XmppBuddy)
        fun onBuddyPresenceChanged(buddy: XmppBuddy)
    }

    /**
     * Keyed by account and bare JID, so the same JID on two accounts is two buddies.
     */
    private val buddies = ConcurrentHashMap<XmppChatParticipantKey, XmppBuddy>()
    /**
     * One entry per account identifier, replaced by each fetch of that account's own vCard.
     */
    private val selves = ConcurrentHashMap<String, XmppBuddy>()
    private val mObservable = SyncObservableDelegate<IObserver>()
    /**
     * toSerialized lets signals come from different threads without racing in onNext. Only the
     * fact of a signal matters, not its value.
     */
    private val changes = PublishProcessor.create<GenericSignal>().toSerialized()

    val observable: IObservable<IObserver> get() = mObservable

    /**
     * A copy, so callers can iterate it while events change the map.
     */
    val allBuddies: Collection<XmppBuddy> get() = buddies.values.toList()

    /** The own vCards of the accounts. */
    val selfInfos: List<XmppBuddy> get() = selves.values.toList()

    /** All buddies now, and after each burst of changes (10 ms). */
    val buddiesFlowable: Flowable<Collection<XmppBuddy>>
        get() = changes.debounce(10, TimeUnit.MILLISECONDS, Schedulers.computation()).startWith(GenericSignal).map { allBuddies }

    fun getBuddy(key: XmppChatParticipantKey): XmppBuddy? = buddies[key]

    /**
     * Returns the first buddy whose display name matches exactly. With duplicates, which one wins
     * depends on the map's iteration order.
     */
    fun getXmppBuddyByDisplayName(displayName: String): XmppBuddy? = buddies.values.firstOrNull { it.formattedNames.nameForDisplay == displayName }

    fun getSelfInfoFor(account: Account): XmppBuddy? = selves[account.identifier]

    /**
     * The account's own address, with the port removed and lowercased, for comparison with a JID's
     * raw value. Empty when the account is not found.
     */
    private fun userAtDomain(accountIdentifier: String) =
        accounts.getAccount(accountIdentifier)?.let { ImpsUtils.removePortFromDomain(it.userAtDomain).lowercase() }.orEmpty()

    private val rosterObserver = object : XmppRosterEventAggregator.IObserver {
        override fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterUpdateEvent) {
            // A full update replaces the roster. A partial one removes entries first, then adds or
            // changes entries, and reports the list once.
            if (evt.fullUpdate) roster(accountIdentifier, sdk, evt.items) else {
                // Removed addresses that do not parse as bare JIDs are skipped.
                evt.removed.mapNotNull { BareJid.from(it) }.forEach { remove(XmppChatParticipantKey(accountIdentifier, it)) }
                evt.items.forEach { add(accountIdentifier, sdk, it) }
                listUpdated()
            }
        }

        override fun onRosterStateFromProxyChannel(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<RosterItem>) =
            roster(accountIdentifier, sdk, rosterItems)

        override fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterPresenceEvent) {
            // Presence for a JID that is not in the roster is dropped.
            val buddy = BareJid.from(evt.address)?.let { buddies[XmppChatParticipantKey(accountIdentifier, it)] } ?: return
            buddy.presence = BuddyPresence(EPresenceStatus.fromXmpp(evt.status), evt.statusText)
            presenceChanged(buddy)
        }

        override fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) =
            Log.i(TAG, "$accountIdentifier: ${evt.address} asks to see the presence")

        override fun onXmppRosterErrorEvent(accountIdentifier: String, sdk: XmppSdk, msg: XmppRosterEvents.XmppRosterErrorEvent) =
            Log.w(TAG, "$accountIdentifier: roster error ${msg.errorText}")
    }

    private val vCardObserver = object : XmppVCardEventAggregator.IObserver {
        override fun onVCardFetched(accountIdentifier: String, evt: XmppVCardEvents.VCardFetchedEvent) {
            val jid = BareJid.from(evt.jid) ?: return
            val vCard = XmppBuddy.VCard(evt.formattedName, evt.nickname, evt.softphone, evt.phones, evt.photo)
            val key = XmppChatParticipantKey(accountIdentifier, jid)
            // The account's own JID goes to selves as a new object with Unknown presence and no
            // roster name. Any other JID only updates a buddy already in the roster.
            if (jid.rawValue == userAtDomain(accountIdentifier)) {
                selves[accountIdentifier] = XmppBuddy(key, jid.rawValue, "", BuddyPresence(EPresenceStatus.Unknown, ""), vCard)
                listUpdated()
            } else {
                val buddy = buddies[key] ?: return
                // Set in place, unlike roster changes, so anyone holding this object sees the new
                // vCard.
                buddy.vCard = vCard
                buddy.updateNames()
                listUpdated()
            }
        }
    }

    private val accountsObserver = IAccountsChangeObserver { changes: AccountsChangeInfo ->
        changes.removedAccounts.forEach { account ->
            selves.remove(account.identifier)
            // Each removed buddy is reported, and one list update follows after all removed
            // accounts are handled.
            buddies.keys.filter { it.accountIdentifier == account.identifier }.forEach { remove(it) }
        }
        if (changes.hasRemovedAccounts()) listUpdated()
    }

    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            // Any state other than Registered marks the account's buddies Unknown. Buddies already
            // Unknown are skipped, so each gets at most one presence notice per change.
            if (state == ERegistrationState.Registered) return
            buddies.values.filter { it.key.accountIdentifier == account.identifier && it.presence.status != EPresenceStatus.Unknown }.forEach {
                it.presence = BuddyPresence(EPresenceStatus.Unknown, "")
                presenceChanged(it)
            }
        }

        // Channel state changes are ignored.
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    init {
        // The observer fields keep the weakly attached observers alive as long as this object
        // lives.
        rosterAggregator.observable.attachWeakObserver(rosterObserver)
        vCardAggregator.observable.attachWeakObserver(vCardObserver)
        accounts.attachChangeObserver(accountsObserver)
        accounts.attachStateObserver(stateObserver)
    }

    /** The whole roster: entries no longer in it go. */
    private fun roster(accountIdentifier: String, sdk: XmppSdk, items: List<RosterItem>) {
        // Entries whose address does not parse are neither kept nor added. Example: a full roster
        // of a and b, for an account holding a and c, removes c, leaves a as it is if its name and
        // groups match, and adds b.
        val keep = items.mapNotNull { BareJid.from(it.address) }.toSet()
        buddies.keys.filter { it.accountIdentifier == accountIdentifier && it.jid !in keep }.forEach { remove(it) }
        items.forEach { add(accountIdentifier, sdk, it) }
        listUpdated()
    }

    /** Adds (or renames or regroups) the entry; a new buddy's vCard is asked for. */
    private fun add(accountIdentifier: String, sdk: XmppSdk, item: RosterItem) {
        val key = XmppChatParticipantKey(accountIdentifier, BareJid.from(item.address) ?: return)
        val known = buddies[key]
        // An entry whose name and groups are unchanged keeps its object, so no vCard fetch
        // happens.
        if (known?.rosterName == item.displayName && known.groups == item.groups) return
        // The new object carries over the presence and vCard. A caller still holding the old
        // object won't see later updates to it.
        buddies[key] = XmppBuddy(key, userAtDomain(accountIdentifier), item.displayName,
            known?.presence ?: BuddyPresence(EPresenceStatus.Unknown, ""), known?.vCard ?: XmppBuddy.VCard(), item.groups)
        // Only a new buddy fetches its vCard; the answer comes back through onVCardFetched.
        if (known == null) sdk.vCard.fetchVCard(key.jid.rawValue)
    }

    private fun remove(key: XmppChatParticipantKey) {
        // Nothing is reported for a key that was not present.
        val buddy = buddies.remove(key) ?: return
        mObservable.notifyObservers { it.onBuddyRemoved(buddy) }
    }

    /**
     * Observers are told first, then the flowable is signalled; listUpdated keeps the same order.
     */
    private fun presenceChanged(buddy: XmppBuddy) {
        mObservable.notifyObservers { it.onBuddyPresenceChanged(buddy) }
        changes.onNext(GenericSignal)
    }

    private fun listUpdated() {
        mObservable.notifyObservers { it.onBuddyListUpdated() }
        changes.onNext(GenericSignal)
    }

    private companion object {
        const val TAG = "XmppBuddies"
    }
}
