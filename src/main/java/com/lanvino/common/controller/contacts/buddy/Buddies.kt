/*
 * Merges the SIP and XMPP buddy sets into one view. allBuddies joins the two collections, and
 * getBuddyByNewKey picks which set to search from the key's account type. Two forwarding observers
 * relay each set's list, removal and presence notices to this class's single observable. The
 * forwarders are attached in init, so observers registered here see changes from both sets.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.im.Participant

/** All buddies: the SIP buddies of the contacts and the XMPP buddies of the rosters, with one observable. */
class Buddies(private val sipBuddies: SipBuddies, private val xmppBuddies: XmppBuddies) {
    interface IObserver {
        fun onBuddyRemoved(buddy: Buddy)
        fun onBuddyPresenceChanged(buddy: Buddy)
        fun onBuddyListUpdated()
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver> get() = mObservable

    /**
     * Builds a new list on each read: SIP buddies first, then XMPP.
     */
    val allBuddies: Collection<Buddy> get() = sipBuddies.allBuddies + xmppBuddies.allBuddies

    /** The buddy of a buddy key; a SIP buddy by its address, whatever account the key names. */
    fun getBuddyByNewKey(key: String): Buddy? {
        // Participant parses the key, and its type decides which set is searched.
        val participant = Participant(key)
        return when (participant.type) {
            // XMPP buddies match on the whole key, ignoring case. Other types match SIP buddies by
            // address, also ignoring case. When several share the address, the one with the
            // greatest presence status is returned; no match gives null.
            EAccountType.Xmpp -> xmppBuddies.allBuddies.firstOrNull { it.buddyKey.equals(key, ignoreCase = true) }
            else -> sipBuddies.allBuddies.filter { it.key.formattedAsEmailAddress.equals(participant.remoteAddress, ignoreCase = true) }
                .maxByOrNull { it.presence.status }
        }
    }

    /**
     * Kept in fields because they are attached weakly. The fields keep them alive as long as this
     * object lives.
     */
    private val sipObserver = object : SipBuddies.IObserver {
        override fun onBuddyListUpdated() = mObservable.notifyObservers { it.onBuddyListUpdated() }
        override fun onBuddyRemoved(buddy: SipBuddy) = mObservable.notifyObservers { it.onBuddyRemoved(buddy) }
        override fun onBuddyPresenceChanged(buddy: SipBuddy) = mObservable.notifyObservers { it.onBuddyPresenceChanged(buddy) }
    }

    private val xmppObserver = object : XmppBuddies.IObserver {
        override fun onBuddyListUpdated() = mObservable.notifyObservers { it.onBuddyListUpdated() }
        override fun onBuddyRemoved(buddy: XmppBuddy) = mObservable.notifyObservers { it.onBuddyRemoved(buddy) }
        override fun onBuddyPresenceChanged(buddy: XmppBuddy) = mObservable.notifyObservers { it.onBuddyPresenceChanged(buddy) }
    }

    init {
        sipBuddies.observable.attachWeakObserver(sipObserver)
        xmppBuddies.observable.attachWeakObserver(xmppObserver)
    }
}
