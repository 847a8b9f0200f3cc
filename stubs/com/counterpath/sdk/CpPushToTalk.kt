// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk

import com.counterpath.sdk.handler.CpPushToTalkHandler
import com.counterpath.sdk.pb.PushToTalk.PttIdentity
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The push-to-talk service of one account: its endpoint is the account's address (registration is not needed).
 * Channel sessions reach every other started service of the phone, one-to-one sessions the started service whose
 * account address is the recipient's user name.
 */
class CpPushToTalkApi internal constructor(val account: SipAccount) {
    private val phone = account.phone
    internal val handlers = CopyOnWriteArrayList<CpPushToTalkHandler>()
    internal val sessions = ArrayList<CpPushToTalk>()
    @Volatile var isServiceStarted = false
        private set

    fun addHandler(handler: CpPushToTalkHandler) { handlers.add(handler) }
    fun removeHandler(handler: CpPushToTalkHandler) { handlers.remove(handler) }

    fun startService() = synchronized(phone.lock) { isServiceStarted = true }

    /** Ends the sessions of this service. */
    fun stopService() = synchronized(phone.lock) {
        isServiceStarted = false
        sessions.toList().forEach { it.end() }
    }

    /** A new outgoing session; its handle is 0 (unusable) while the service is not started. */
    fun createSession(): CpPushToTalk =
        synchronized(phone.lock) { CpPushToTalk(this, if (isServiceStarted) phone.newHandle() else 0, null) }

    /** Answers with the addresses of the phone's other started services. */
    fun queryEndpointList() = synchronized(phone.lock) {
        val event = PushToTalkEvents.PttQueryEndpointsResponseEvent(
            phone.accounts.map { it.pttApi }.filter { it !== this && it.isServiceStarted }.map { it.account.address })
        phone.post { handlers.forEach { it.onPttQueryEndpointsResponse(this, event) } }
    }

    internal fun emit(call: (CpPushToTalkHandler) -> Unit) = phone.post { handlers.forEach(call) }

    companion object {
        @JvmStatic fun get(account: SipAccount): CpPushToTalkApi = account.pttApi
    }
}

/**
 * One push-to-talk session (states 0 idle, 1 initiated, 2 active, 3 talking, 4 ending). Outgoing: setChannel or
 * addRecipient, start() (initiated; the receivers get an incoming call), active once a one-to-one peer accepts or at
 * once for a channel, startTalkSpurt()/endTalkSpurt() (talking/active, the connected receivers follow), end() (ending,
 * idle, ends the receivers too). A one-to-one call nobody can take gives error 5 then idle; when the last one-to-one
 * receiver rejects or leaves, the caller ends. Incoming: accept() (active), reject() (idle), end() (leaves).
 * Events carry the connected and total receiver counts as of the state change.
 */
class CpPushToTalk internal constructor(
    private val api: CpPushToTalkApi,
    private val handle: Int,
    private val caller: CpPushToTalk?
) {
    private val phone = api.account.phone
    private var channel = ""
    private val recipients = ArrayList<PttIdentity.Nano>()
    private val receivers = ArrayList<CpPushToTalk>()
    private var state = IDLE

    fun handle(): Int = handle

    fun setChannel(channelId: String) = synchronized(phone.lock) { channel = channelId }

    fun addRecipient(identity: PttIdentity.Nano) = synchronized(phone.lock) { recipients.add(identity) }

    fun start(): Boolean = synchronized(phone.lock) {
        if (handle == 0 || caller != null || state != IDLE) return false
        api.sessions.add(this)
        change(INITIATED)
        val targets = if (channel.isNotEmpty()) phone.accounts.map { it.pttApi }.filter { it !== api && it.isServiceStarted }
        else recipients.mapNotNull { r ->
            val address = r.userName.removePrefix("sip:").removePrefix("xmpp:")
            phone.accounts.firstOrNull { it.address.equals(address, true) && it.pttApi.isServiceStarted && it.pttApi !== api }?.pttApi
        }.distinct()
        val me = PttIdentity.Nano(0, api.account.address, api.account.settings.displayName)
        for (target in targets) {
            val incoming = CpPushToTalk(target, phone.newHandle(), this)
            incoming.channel = channel
            incoming.state = INITIATED
            target.sessions.add(incoming)
            receivers.add(incoming)
            val event = PushToTalkEvents.PttIncomingCallEvent(PushToTalkEvents.PttIncomingCallEvent.Nano(channel, me, INITIATED))
            target.emit { it.onPttIncomingCall(incoming, event) }
        }
        when {
            channel.isNotEmpty() -> change(ACTIVE)
            receivers.isEmpty() -> {
                val error = PushToTalkEvents.PttSessionErrorEvent(OFFER_RESPONSE_TIMEOUT, channel)
                api.emit { it.onPttSessionError(this, error) }
                finish()
            }
        }
        true
    }

    fun accept(): Boolean = synchronized(phone.lock) {
        val caller = caller ?: return false
        if (state != INITIATED) return false
        change(if (caller.state == TALKING) TALKING else ACTIVE)
        if (caller.state == INITIATED) caller.change(ACTIVE)
        true
    }

    fun reject(): Boolean = synchronized(phone.lock) {
        val caller = caller ?: return false
        if (state != INITIATED) return false
        change(IDLE)
        leave(caller)
        true
    }

    fun end(): Boolean = synchronized(phone.lock) {
        if (state == IDLE || state == ENDING) return false
        val caller = caller
        if (caller == null) {
            change(ENDING)
            receivers.toList().forEach { it.finish() }
            receivers.clear()
            change(IDLE)
            api.sessions.remove(this)
        } else {
            finish()
            leave(caller)
        }
        true
    }

    fun startTalkSpurt(): Boolean = spurt(ACTIVE, TALKING)
    fun endTalkSpurt(): Boolean = spurt(TALKING, ACTIVE)

    private fun spurt(from: Int, to: Int): Boolean = synchronized(phone.lock) {
        if (caller != null || state != from) return false
        change(to)
        receivers.filter { it.state == from }.forEach { it.change(to) }
        true
    }

    /** Ending then idle, without touching the other side. */
    private fun finish() {
        if (state != INITIATED || caller == null) change(ENDING)
        change(IDLE)
        api.sessions.remove(this)
    }

    /** This receiver is gone; a one-to-one caller without receivers ends. */
    private fun leave(caller: CpPushToTalk) {
        api.sessions.remove(this)
        caller.receivers.remove(this)
        if (caller.channel.isEmpty() && caller.receivers.isEmpty() && caller.state != IDLE) caller.finish()
    }

    private fun change(new: Int) {
        val connected = if (caller != null) (if (new == ACTIVE || new == TALKING) 1 else 0)
        else receivers.count { it.state == ACTIVE || it.state == TALKING }
        val total = if (caller != null) 1 else receivers.size
        val event = PushToTalkEvents.PttSessionStateChangedEvent(new, state, connected, total, channel)
        state = new
        api.emit { it.onPttSessionStateChanged(this, event) }
    }

    override fun toString() = "CpPushToTalk($handle, ${api.account.address}, $state)"

    private companion object {
        const val IDLE = 0
        const val INITIATED = 1
        const val ACTIVE = 2
        const val TALKING = 3
        const val ENDING = 4
        const val OFFER_RESPONSE_TIMEOUT = 5
    }
}
