// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk

import com.counterpath.sdk.handler.SipConversationHandler
import com.counterpath.sdk.handler.SipInstantMessageHandler
import com.counterpath.sdk.handler.SipPresenceHandler
import com.counterpath.sdk.pb.Conversation
import java.util.concurrent.CopyOnWriteArrayList

/** Calls of one account. */
class SipConversationApi internal constructor(val account: SipAccount) {
    internal val handlers = CopyOnWriteArrayList<SipConversationHandler>()

    fun addHandler(handler: SipConversationHandler) { handlers.add(handler) }
    fun removeHandler(handler: SipConversationHandler) { handlers.remove(handler) }

    /** An outgoing call to [remoteAddress] ("bob", "sip:bob@example.com"); [SipConversation.start] places it. */
    fun createConversation(remoteAddress: String): SipConversation =
        SipConversation(account, account.normalize(remoteAddress), false, "")

    companion object {
        @JvmStatic fun get(account: SipAccount): SipConversationApi = account.conversationApi
    }
}

/**
 * One call. Outgoing: Idle, start() Dialing, then RemoteRinging while the callee's account rings, or Ended (404 when
 * no registered account or service holds the address, 503 when the caller is not registered). Incoming: LocalRinging
 * until accept() (both sides Connected) or reject() (both Ended, 603). Held while either side holds. end() on either
 * side ends both (200); [StateChangedEvent.byRemote] tells which side it came from. Operations that do not fit the
 * state return false.
 */
class SipConversation internal constructor(
    val account: SipAccount,
    val remoteAddress: String,
    val isIncoming: Boolean,
    val remoteDisplayName: String
) {
    enum class State { Idle, Dialing, RemoteRinging, LocalRinging, Connected, Held, Ended }

    data class StateChangedEvent(
        val state: State, val previousState: State,
        val localHold: Boolean, val remoteHold: Boolean, val muted: Boolean,
        val endCode: Int, val byRemote: Boolean
    )

    private val phone = account.phone
    private val handle = phone.newHandle()
    @Volatile var state = State.Idle
        private set
    @Volatile var localHold = false
        private set
    @Volatile var remoteHold = false
        private set
    @Volatile var isMuted = false
        private set
    private var peer: SipConversation? = null
    private var service: CallService? = null
    private var endCode = 0
    private var byRemote = false
    private var mediaMs = 0L
    private var mediaSince = 0L

    fun handle(): Int = handle

    fun start(): Boolean = synchronized(phone.lock) {
        if (isIncoming || state != State.Idle) return false
        account.calls.add(this)
        change(State.Dialing)
        val callee = phone.registered(remoteAddress)
        val service = phone.services[remoteAddress.lowercase()]
        when {
            account.state != SipAccount.State.Registered -> finish(503, false)
            callee != null -> {
                val other = SipConversation(callee, account.address, true, account.settings.displayName)
                peer = other
                other.peer = this
                callee.calls.add(other)
                other.change(State.LocalRinging)
                change(State.RemoteRinging)
            }
            service == null -> finish(404, false)
            service.incoming(this) -> { this.service = service; change(State.Connected) }
            else -> finish(403, false)
        }
        true
    }

    fun accept(): Boolean = synchronized(phone.lock) {
        if (state != State.LocalRinging) return false
        change(State.Connected)
        peer?.change(State.Connected)
        true
    }

    fun reject(): Boolean = synchronized(phone.lock) {
        if (state != State.LocalRinging) return false
        finish(603, false)
        peer?.finish(603, true)
        true
    }

    fun end(): Boolean = synchronized(phone.lock) {
        if (state == State.Idle || state == State.Ended) return false
        finish(200, false)
        peer?.finish(200, true)
        service?.ended(this)
        true
    }

    /** The DTMF digits the other side sent during this call. */
    @Volatile var receivedDtmf = ""
        private set

    /** Sends DTMF [digits] to the other side; false unless connected. */
    fun sendDtmf(digits: String): Boolean = synchronized(phone.lock) {
        if (state != State.Connected && state != State.Held) return false
        peer?.let { it.receivedDtmf += digits }
        true
    }

    /**
     * Blind transfer: the other account is told to call [target], and this call ends on both sides (202). False unless
     * connected to another account.
     */
    fun transfer(target: String): Boolean = synchronized(phone.lock) {
        val other = peer ?: return false
        if (state != State.Connected && state != State.Held) return false
        finish(202, false)
        other.finish(202, true)
        SipConversation(other.account, other.account.normalize(target), false, "").start()
    }

    fun hold(): Boolean = setHold(true)
    fun unhold(): Boolean = setHold(false)

    fun setMuted(muted: Boolean): Boolean = synchronized(phone.lock) {
        if (state == State.Idle || state == State.Ended) return false
        isMuted = muted
        change(state)
        true
    }

    /** Audio statistics while connected: 50 packets a second are counted while media flows (connected, not held). */
    fun statistics(): Conversation.ConversationStatistics = synchronized(phone.lock) {
        if (state != State.Connected && state != State.Held) return Conversation.ConversationStatistics(emptyList())
        val ms = mediaMs + if (state == State.Connected) System.currentTimeMillis() - mediaSince else 0
        val counters = Conversation.ConversationStatistics.StreamDataCounters(ms / 20, ms / 20)
        Conversation.ConversationStatistics(listOf(Conversation.ConversationStatistics.AudioStatistics(
            Conversation.ConversationStatistics.AudioStatistics.Nano(counters))))
    }

    /** Ended by the network: the peer, or the service, ends it too. */
    internal fun drop(code: Int) {
        if (state == State.Ended) return
        finish(code, false)
        peer?.finish(code, true)
        service?.ended(this)
    }

    /** Ended from the other end (a service hanging up). */
    internal fun endByRemote(code: Int) { if (state != State.Ended) finish(code, true) }

    private fun setHold(on: Boolean): Boolean = synchronized(phone.lock) {
        if ((state != State.Connected && state != State.Held) || localHold == on) return false
        localHold = on
        change(if (localHold || remoteHold) State.Held else State.Connected)
        peer?.let { it.remoteHold = on; it.change(if (it.localHold || on) State.Held else State.Connected) }
        true
    }

    private fun finish(code: Int, remote: Boolean) {
        endCode = code
        byRemote = remote
        change(State.Ended)
        account.calls.remove(this)
    }

    private fun change(new: State) {
        val now = System.currentTimeMillis()
        if (state == State.Connected) mediaMs += now - mediaSince
        if (new == State.Connected) mediaSince = now
        val event = StateChangedEvent(new, state, localHold, remoteHold, isMuted, endCode, byRemote)
        state = new
        val handlers = account.conversationApi.handlers
        phone.post { handlers.forEach { it.onConversationStateChanged(this, event) } }
    }

    override fun toString() = "SipConversation($handle, ${account.address} ${if (isIncoming) "<-" else "->"} $remoteAddress, $state)"
}

/**
 * Instant messages and is-composing of one account, to other accounts registered on the phone. A message is
 * delivered (status 200) or not (404 no such account, 503 sender not registered).
 */
class SipInstantMessageApi internal constructor(val account: SipAccount) {
    data class IncomingMessageEvent(
        val messageId: Long, val from: String, val fromDisplayName: String,
        val content: String, val mimeType: String, val timestamp: Long
    )
    data class DeliveryStatusEvent(val messageId: Long, val to: String, val delivered: Boolean, val sipCode: Int)
    data class IsComposingEvent(val from: String, val isComposing: Boolean)

    private val phone = account.phone
    private val handlers = CopyOnWriteArrayList<SipInstantMessageHandler>()

    fun addHandler(handler: SipInstantMessageHandler) { handlers.add(handler) }
    fun removeHandler(handler: SipInstantMessageHandler) { handlers.remove(handler) }

    /** Returns the message id that the delivery status carries. */
    fun sendMessage(to: String, content: String, mimeType: String = "text/plain"): Long = synchronized(phone.lock) {
        val id = phone.newHandle().toLong()
        val address = account.normalize(to)
        val receiver = phone.registered(address)
        val code = if (account.state != SipAccount.State.Registered) 503 else if (receiver == null) 404 else 200
        if (receiver != null && code == 200) {
            val event = IncomingMessageEvent(id, account.address, account.settings.displayName, content, mimeType,
                System.currentTimeMillis())
            receiver.instantMessageApi.emit { it.onIncomingMessage(receiver.instantMessageApi, event) }
        }
        val status = DeliveryStatusEvent(id, address, code == 200, code)
        emit { it.onMessageDeliveryStatus(this, status) }
        id
    }

    /** False when nobody registered holds [to] or this account is not registered. */
    fun setIsComposing(to: String, isComposing: Boolean): Boolean = synchronized(phone.lock) {
        val receiver = phone.registered(account.normalize(to))
        if (receiver == null || account.state != SipAccount.State.Registered) return false
        val event = IsComposingEvent(account.address, isComposing)
        receiver.instantMessageApi.emit { it.onIsComposing(receiver.instantMessageApi, event) }
        true
    }

    private fun emit(call: (SipInstantMessageHandler) -> Unit) = phone.post { handlers.forEach(call) }

    companion object {
        @JvmStatic fun get(account: SipAccount): SipInstantMessageApi = account.instantMessageApi
    }
}

/**
 * Presence of one account: what it publishes, and the addresses it watches. A watched address reads Offline while no
 * account holds it registered; watchers hear of every change, and of the current state when they subscribe.
 */
class SipPresenceApi internal constructor(val account: SipAccount) {
    enum class Status { Offline, Available, Away, Busy }

    data class PresenceEvent(val address: String, val status: Status, val note: String)

    private val phone = account.phone
    private val handlers = CopyOnWriteArrayList<SipPresenceHandler>()
    private val watched = HashSet<String>()
    private var status = Status.Available
    private var note = ""

    fun addHandler(handler: SipPresenceHandler) { handlers.add(handler) }
    fun removeHandler(handler: SipPresenceHandler) { handlers.remove(handler) }

    fun publish(status: Status, note: String) = synchronized(phone.lock) {
        this.status = status
        this.note = note
        changed()
    }

    fun subscribe(address: String) = synchronized(phone.lock) {
        val target = account.normalize(address).lowercase()
        if (watched.add(target)) tell(target)
    }

    fun unsubscribe(address: String) = synchronized(phone.lock) { watched.remove(account.normalize(address).lowercase()) }

    /** Tells the watchers of this account's address. */
    internal fun changed() {
        val address = account.address.lowercase()
        phone.accounts.filter { address in it.presenceApi.watched }.forEach { it.presenceApi.tell(address) }
    }

    private fun tell(address: String) {
        val holder = phone.registered(address)?.presenceApi
        val event = if (holder == null) PresenceEvent(address, Status.Offline, "")
        else PresenceEvent(address, holder.status, holder.note)
        phone.post { handlers.forEach { it.onPresence(this, event) } }
    }

    companion object {
        @JvmStatic fun get(account: SipAccount): SipPresenceApi = account.presenceApi
    }
}
