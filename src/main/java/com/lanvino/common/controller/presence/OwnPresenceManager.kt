/*
 * Holds the user's own presence and pushes it to the servers. changePresence stores the new value
 * first, then publishes it over each active account. The registration observer re-publishes the
 * stored value whenever an account reaches Registered, so an account that was down during a change
 * catches up later. XMPP publishing does not depend on the IM presence setting.
 */
package com.lanvino.common.controller.presence

import com.counterpath.sdk.SipPresenceApi
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The user's own presence (Available at start). A change is published at once through every registered account
 * (SIP accounts only with IM and presence on), and to each account again when it registers.
 */
class OwnPresenceManager(private val accounts: IAccounts) {
    /**
     * Created with a default value, so presence's !! cannot fail.
     */
    private val subject = BehaviorSubject.createDefault(OwnPresence(EPresenceStatus.Available, ""))

    val presence: OwnPresence
        get() = subject.value!!

    /** The current presence, then each change. */
    val presenceObservable: Observable<OwnPresence>
        get() = subject.hide()

    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            if (state == ERegistrationState.Registered) publish(account, presence)
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    init {
        // Attached in init and not detached by this class, so re-publishing on registration lasts
        // as long as accounts keeps this observer.
        accounts.attachStateObserver(stateObserver)
    }

    fun changePresence(status: EPresenceStatus, note: String) {
        val changed = OwnPresence(status, note)
        subject.onNext(changed)
        // Accounts that are not active are skipped now; they receive the stored presence when they
        // register.
        accounts.accounts.filter { it.isActive }.forEach { publish(it, changed) }
    }

    private fun publish(account: Account, presence: OwnPresence) {
        if (account.getBool(EAccountSetting.IsIMPresence)) {
            account.sdkSipAccount?.let { SipPresenceApi.get(it).publish(presence.status.toSip(), presence.realPresenceNote) }
        }
        // Sent whenever the account has an SDK XMPP account, whatever IsIMPresence says.
        account.sdkXmppAccount?.publishPresence(presence.status.toXmpp(), presence.realPresenceNote)
    }
}
