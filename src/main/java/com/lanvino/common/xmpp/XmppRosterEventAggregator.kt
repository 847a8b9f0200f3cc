/*
 * Fans roster events from the XMPP SDK out to registered observers, with one forwarding method per
 * event kind. Each method passes the account identifier, SDK handle and message through unchanged.
 * Callers register through observable, and an event source calls the on* methods. Error events
 * also take a second path: they are reduced to an account-and-text pair and published on a
 * separate Rx stream before observers are called.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.pb.Xmpproster.RosterItem
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class XmppRosterEventAggregator {
    private val mObservable: SyncObservableDelegate<IObserver> = SyncObservableDelegate()
    /**
     * Serialized so that onNext calls arriving from different threads are delivered one at a time.
     * As a PublishSubject it stores nothing, so a subscriber only sees errors raised after it
     * subscribes.
     */
    private val mXmppRosterErrorEventSubject: Subject<RosterError> = PublishSubject.create<RosterError>().toSerialized()

    fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, msg: XmppRosterEvents.XmppRosterUpdateEvent) {
        mObservable.notifyObservers { it.onXmppRosterUpdateEvent(accountIdentifier, sdk, msg) }
    }

    fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, msg: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
        mObservable.notifyObservers { it.onXmppRosterSubscriptionRequestEvent(accountIdentifier, sdk, msg) }
    }

    fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, msg: XmppRosterEvents.XmppRosterPresenceEvent) {
        mObservable.notifyObservers { it.onXmppRosterPresenceEvent(accountIdentifier, sdk, msg) }
    }

    fun onRosterStateFromProxyChannel(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<RosterItem>) {
        mObservable.notifyObservers { it.onRosterStateFromProxyChannel(accountIdentifier, sdk, rosterItems) }
    }

    fun onXmppRosterErrorEvent(accountIdentifier: String, sdk: XmppSdk, msg: XmppRosterEvents.XmppRosterErrorEvent) {
        val errorText = msg.errorText
        // Emitted before the observer callbacks run, so stream subscribers see each error ahead of
        // IObserver implementations.
        mXmppRosterErrorEventSubject.onNext(RosterError(accountIdentifier, errorText))
        mObservable.notifyObservers { it.onXmppRosterErrorEvent(accountIdentifier, sdk, msg) }
    }

    val observable: IObservable<IObserver>
        get() = mObservable

    /**
     * Typed as a plain Observable, so consumers can subscribe but cannot push errors of their own.
     */
    val xmppRosterErrorEventObservable: Observable<RosterError>
        get() = mXmppRosterErrorEventSubject

    data class RosterError(val accountIdentifier: String, val errorText: String)

    interface IObserver {
        fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterUpdateEvent)
        fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterSubscriptionRequestEvent)
        fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterPresenceEvent)
        fun onRosterStateFromProxyChannel(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<RosterItem>)
        fun onXmppRosterErrorEvent(accountIdentifier: String, sdk: XmppSdk, msg: XmppRosterEvents.XmppRosterErrorEvent)
    }
}
