/*
 * Relays each fetched-vCard event, tagged with its account identifier, to the observers registered
 * through observable. The SDK message is passed on unchanged, and nothing is kept between events.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents

class XmppVCardEventAggregator {
    private val mObservable: SyncObservableDelegate<IObserver> = SyncObservableDelegate()

    fun onVCardFetched(accountIdentifier: String, msg: XmppVCardEvents.VCardFetchedEvent) {
        mObservable.notifyObservers { it.onVCardFetched(accountIdentifier, msg) }
    }

    val observable: IObservable<IObserver>
        get() = mObservable

    interface IObserver {
        fun onVCardFetched(accountIdentifier: String, evt: XmppVCardEvents.VCardFetchedEvent)
    }
}
