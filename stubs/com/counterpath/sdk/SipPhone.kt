// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk

import com.counterpath.sdk.handler.SipAccountHandler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The phone. It owns the in-process network: accounts registered on it reach each other by address (user@domain),
 * and services such as conference bridges answer at theirs.
 *
 * Threading: every handler of every API of this phone runs on the phone's one SDK thread ("sdk-events"), one event at
 * a time, in the order the state changes happened. API calls may come from any thread, handlers included: they change
 * state at once under the phone's lock and return, and the events they cause follow on the SDK thread.
 */
open class SipPhone {
    internal val lock = Any()
    private val sdkThread = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { r ->
        Thread(r, "sdk-events").apply { isDaemon = true }
    }
    @Volatile private var runningOn: Thread? = null
    private var nextHandle = 1
    internal val accounts = ArrayList<SipAccount>()
    /** The registrar's passwords: the first registration of an address sets it. */
    internal val passwords = HashMap<String, String>()
    /** Services answering calls at an address (lower case), e.g. conference bridges. */
    internal val services = HashMap<String, CallService>()

    internal val accountApi by lazy { SipAccountApi(this) }
    internal val remoteSyncApi by lazy { SipRemoteSyncApi(this) }
    internal val vccsAccountApi by lazy { SipVccsAccountApi(this) }
    internal val vccsConferenceApi by lazy { SipVccsConferenceApi(this) }
    internal val xmpp by lazy { XmppServer(this) }
    internal val xmppAccountApi by lazy { XmppAccountApi(this) }

    internal fun newHandle(): Int = synchronized(lock) { nextHandle++ }

    /** Queues an event for the SDK thread. Called under [lock], so events keep the order of the changes. */
    internal fun post(event: () -> Unit) {
        if (sdkThread.isShutdown) return
        sdkThread.execute { runningOn = Thread.currentThread(); event() }
    }

    /** The registered account at [address], if any. */
    internal fun registered(address: String): SipAccount? =
        accounts.firstOrNull { it.state == SipAccount.State.Registered && it.address.equals(address, ignoreCase = true) }

    /** Waits until the events queued so far (and those they queue) have been delivered. No-op on the SDK thread. */
    fun flush() {
        if (Thread.currentThread() === runningOn || sdkThread.isShutdown) return
        // The queue is read on the SDK thread itself: from outside, an event just taken from it and still running
        // (and about to queue more) would go unseen.
        while (sdkThread.submit<Boolean> { sdkThread.queue.isNotEmpty() }.get()) {}
    }

    /** Unregisters every account, delivers the last events and stops the SDK thread. */
    open fun destroy() {
        synchronized(lock) { accounts.toList().forEach { it.disable() }; xmpp.accounts.toList().forEach { it.disable() } }
        sdkThread.shutdown()
    }
}

/** Something that answers calls on the network without being an account. */
internal interface CallService {
    /** True to answer [call] at once; false refuses it (403). */
    fun incoming(call: SipConversation): Boolean
    fun ended(call: SipConversation)
}

class SipAccountApi internal constructor(private val phone: SipPhone) {
    fun createAccount(settings: SipAccountSettings): SipAccount = synchronized(phone.lock) {
        SipAccount(phone, settings.copy()).also { phone.accounts.add(it) }
    }

    /** The registered account holding [address] (user@domain). */
    fun findAccount(address: String): SipAccount? = synchronized(phone.lock) { phone.registered(address) }

    val accounts: List<SipAccount> get() = synchronized(phone.lock) { phone.accounts.toList() }

    companion object {
        @JvmStatic fun get(phone: SipPhone): SipAccountApi = phone.accountApi
    }
}

data class SipAccountSettings(
    var userName: String = "",
    var domain: String = "",
    var password: String = "",
    var displayName: String = ""
)

/**
 * A SIP account. [enable] registers it (Registering, then Registered or Failed with a SIP code: 400 without user or
 * domain, 409 when another account holds the address, 401 on a password other than the address's first one);
 * [disable] unregisters it, which ends its calls and MWI subscriptions. New settings take effect on the next enable.
 */
class SipAccount internal constructor(val phone: SipPhone, settings: SipAccountSettings) {
    enum class State { Unregistered, Registering, Registered, Unregistering, Failed }

    data class StateChangedEvent(val state: State, val previousState: State, val sipCode: Int)

    private val handle = phone.newHandle()
    private val handlers = CopyOnWriteArrayList<SipAccountHandler>()
    var settings: SipAccountSettings = settings
        get() = synchronized(phone.lock) { field.copy() }
        set(value) = synchronized(phone.lock) { field = value.copy() }
    @Volatile var state = State.Unregistered
        private set
    /** The address it registers (and was registered) at. */
    @Volatile var address = ""
        private set
    internal var newMessages = 0
    internal var oldMessages = 0
    internal val calls = ArrayList<SipConversation>()
    internal val conversationApi by lazy { SipConversationApi(this) }
    internal val instantMessageApi by lazy { SipInstantMessageApi(this) }
    internal val presenceApi by lazy { SipPresenceApi(this) }
    internal val mwiApi by lazy { SipMwiApi(this) }
    internal val pttApi by lazy { CpPushToTalkApi(this) }

    fun handle(): Int = handle

    fun addHandler(handler: SipAccountHandler) { handlers.add(handler) }
    fun removeHandler(handler: SipAccountHandler) { handlers.remove(handler) }

    fun enable(): Boolean = synchronized(phone.lock) {
        if (state == State.Registered || state == State.Registering) return false
        val s = settings
        address = "${s.userName}@${s.domain}"
        change(State.Registering, 0)
        val known = phone.passwords[address.lowercase()]
        when {
            s.userName.isBlank() || s.domain.isBlank() -> change(State.Failed, 400)
            phone.registered(address) != null -> change(State.Failed, 409)
            known != null && known != s.password -> change(State.Failed, 401)
            else -> {
                phone.passwords[address.lowercase()] = s.password
                change(State.Registered, 200)
                presenceApi.changed()
            }
        }
        true
    }

    fun disable(): Boolean = synchronized(phone.lock) {
        when (state) {
            State.Failed -> change(State.Unregistered, 0)
            State.Registered -> {
                change(State.Unregistering, 0)
                calls.toList().forEach { it.drop(503) }
                mwiApi.terminateAll()
                change(State.Unregistered, 200)
                presenceApi.changed()
            }
            else -> return false
        }
        true
    }

    /** Unregisters and removes the account from the phone. */
    fun destroy() = synchronized(phone.lock) { disable(); phone.accounts.remove(this) }

    /**
     * The voicemail box: sets the counts that MWI subscriptions of this account report, and sends them to the
     * active subscriptions.
     */
    fun setMessageWaiting(newMessages: Int, oldMessages: Int) = synchronized(phone.lock) {
        this.newMessages = newMessages
        this.oldMessages = oldMessages
        mwiApi.reportAll()
    }

    /** "sip:bob" or "bob" from alice@example.com is bob@example.com. */
    internal fun normalize(target: String): String {
        val bare = target.removePrefix("sip:").removePrefix("sips:").removePrefix("xmpp:")
        return if ('@' in bare) bare else "$bare@${settings.domain}"
    }

    private fun change(new: State, sipCode: Int) {
        val event = StateChangedEvent(new, state, sipCode)
        state = new
        phone.post { handlers.forEach { it.onAccountStateChanged(this, event) } }
    }

    override fun toString() = "SipAccount($handle, ${settings.userName}@${settings.domain}, $state)"
}
