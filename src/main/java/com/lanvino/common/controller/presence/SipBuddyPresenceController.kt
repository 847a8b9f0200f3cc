/*
 * Keeps a wanted set of SIP buddy keys and a map of the SDK SIP account each key is actually
 * subscribed through. updateSipSubscriptions and account state changes both end in
 * subscribePending. It subscribes each wanted key that is not yet subscribed and whose server has
 * a registered account, and leaves the rest for a later state change. Incoming presence events are
 * matched back to a key by SDK account and case-insensitive address; observers are then notified
 * outside the lock. Every access to keys, subscribed or handled holds the instance's monitor.
 */
package com.lanvino.common.controller.presence

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipPresenceApi
import com.counterpath.sdk.handler.SipPresenceHandler
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate

/**
 * Watches the presence of SIP buddies: each key is subscribed through the account that reaches its server
 * (SipBuddyAccounts), as soon as there is one; keys left out of an update are unsubscribed.
 */
class SipBuddyPresenceController(private val accounts: IAccounts, private val sipBuddyAccounts: SipBuddyAccounts) {
    interface IObserver {
        fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()
    /**
     * Wanted keys. A key stays here while its account is unregistered, so it is subscribed again
     * once an account for its server registers.
     */
    private var keys: Set<SipChatParticipantKey> = emptySet()
    /** The SDK account each key is subscribed through. */
    private val subscribed = HashMap<SipChatParticipantKey, SipAccount>()
    /**
     * SDK accounts that already carry handler, so each gets it once however many keys use it.
     */
    private val handled = HashSet<SipAccount>()

    val observable: IObservable<IObserver> get() = mObservable

    private val handler = object : SipPresenceHandler {
        override fun onPresence(api: SipPresenceApi, event: SipPresenceApi.PresenceEvent) {
            val key = synchronized(this@SipBuddyPresenceController) {
                subscribed.entries.firstOrNull { it.value === api.account && it.key.formattedAsEmailAddress.equals(event.address, true) }?.key
            } ?: return
            val presence = BuddyPresence(EPresenceStatus.fromSip(event.status), event.note)
            mObservable.notifyObservers { it.onRemoteSipEndPresenceChanged(key, presence) }
        }
    }

    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) = synchronized(this@SipBuddyPresenceController) {
            // Drops only the keys of this account, and only when it is not Registered. They stay
            // in keys, so subscribePending can place them again, possibly through another account.
            subscribed.entries.removeIf { it.value === account.sdkSipAccount && state != ERegistrationState.Registered }
            subscribePending()
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    init {
        accounts.attachStateObserver(stateObserver)
    }

    @Synchronized
    fun updateSipSubscriptions(keys: Set<SipChatParticipantKey>) {
        (subscribed.keys - keys).forEach { cancelAllSipSubscriptions(it) }
        // Set after unsubscribing removed keys. For example, with subscribed {a,b} and new keys
        // {b,c}: a is unsubscribed, b is left as is, and c is subscribed if its server has a
        // registered account.
        this.keys = keys.toSet()
        subscribePending()
    }

    @Synchronized
    fun cancelAllSipSubscriptions(key: SipChatParticipantKey) {
        // Unsubscribes through the SDK account used to subscribe; a key that was never subscribed
        // is only dropped from keys.
        subscribed.remove(key)?.let { SipPresenceApi.get(it).unsubscribe(key.formattedAsEmailAddress) }
        keys = keys - key
    }

    private fun subscribePending() = (keys - subscribed.keys).forEach { key ->
        val sdk = sipBuddyAccounts.findRegisteredAccountForServer(key.server).account?.sdkSipAccount ?: return@forEach
        val api = SipPresenceApi.get(sdk)
        if (handled.add(sdk)) api.addHandler(handler)
        // Records the SDK account that onPresence matches events against and
        // cancelAllSipSubscriptions unsubscribes through.
        subscribed[key] = sdk
        api.subscribe(key.formattedAsEmailAddress)
    }
}
