// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk

import com.counterpath.sdk.handler.SipMessageWaitingIndicationHandler
import com.counterpath.sdk.pb.Mwi
import com.counterpath.sdk.pb.Mwi.MwiEvents
import java.util.concurrent.CopyOnWriteArrayList

/** Message-waiting subscriptions of one account, reporting the counts set with [SipAccount.setMessageWaiting]. */
class SipMwiApi internal constructor(val account: SipAccount) {
    private val handlers = CopyOnWriteArrayList<SipMessageWaitingIndicationHandler>()
    private val active = ArrayList<SipMwiSubscription>()

    fun addHandler(handler: SipMessageWaitingIndicationHandler) { handlers.add(handler) }
    fun removeHandler(handler: SipMessageWaitingIndicationHandler) { handlers.remove(handler) }

    fun createSubscription(): SipMwiSubscription = SipMwiSubscription(this, account.phone.newHandle())

    /** New subscription event, then active with the current counts, or terminated when the account is not registered. */
    internal fun start(s: SipMwiSubscription) { synchronized(account.phone.lock) {
        if (s in active) return
        emit { it.onNewMWISubscriptionEvent(s, MwiEvents.NewMWISubscriptionEvent()) }
        if (account.state != SipAccount.State.Registered) return terminate(s)
        active.add(s)
        val event = MwiEvents.MWISubscriptionStateChangedEvent(MwiEvents.MWISubscriptionStateChangedEvent.STATE_ACTIVE)
        emit { it.onMWISubscriptionStateChangedEvent(s, event) }
        status(s)
    } }

    internal fun end(s: SipMwiSubscription) = synchronized(account.phone.lock) { if (active.remove(s)) terminate(s) }

    internal fun reportAll() = active.forEach { status(it) }

    internal fun terminateAll() { active.toList().forEach { end(it) } }

    private fun status(s: SipMwiSubscription) {
        val event = MwiEvents.IncomingMWIStatusEvent().apply {
            hasMessages = account.newMessages > 0
            addItems(Mwi.MessageWaitingItem().apply {
                newMessageCount = account.newMessages
                oldMessageCount = account.oldMessages
            })
        }
        emit { it.onIncomingMWIStatusEvent(s, event) }
    }

    private fun terminate(s: SipMwiSubscription) {
        val event = MwiEvents.MWISubscriptionStateChangedEvent(MwiEvents.MWISubscriptionStateChangedEvent.STATE_TERMINATED)
        emit { it.onMWISubscriptionStateChangedEvent(s, event) }
        emit { it.onMWISubscriptionEndedEvent(s, MwiEvents.MWISubscriptionEndedEvent()) }
    }

    private fun emit(call: (SipMessageWaitingIndicationHandler) -> Unit) = account.phone.post { handlers.forEach(call) }

    companion object {
        @JvmStatic fun get(account: SipAccount): SipMwiApi = account.mwiApi
    }
}

/** A subscription made without an API (api null) does nothing. */
class SipMwiSubscription(private val api: SipMwiApi?, private val handle: Int) {
    fun handle(): Int = handle
    fun start() { api?.start(this) }
    fun end() { api?.end(this) }
    override fun toString() = "SipMwiSubscription($handle)"
}
