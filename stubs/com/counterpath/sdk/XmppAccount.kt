// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk

import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.handler.XmppVCardHandler
import com.counterpath.sdk.pb.Xmpproster.RosterItem
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents.VCardFetchedEvent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The XMPP server of the phone's network: its accounts (by bare JID, user@domain), the rosters and vCards it keeps
 * for each address, and the multi-user chat rooms (see XmppMuc.kt).
 */
internal class XmppServer(val phone: SipPhone) {
    val accounts = ArrayList<XmppAccount>()
    val passwords = HashMap<String, String>()
    val rosters = HashMap<String, LinkedHashMap<String, RosterItem>>()
    val vcards = HashMap<String, VCardFetchedEvent>()
    val rooms = LinkedHashMap<String, XmppRoom>()
    val transfers = HashMap<Long, XmppFileTransferApi.Transfer>()
    /** Where uploaded files are stored. */
    val uploads: java.io.File by lazy { kotlin.io.path.createTempDirectory("xmpp-uploads").toFile() }

    fun connected(jid: String): XmppAccount? =
        accounts.firstOrNull { it.state == XmppAccount.State.Connected && it.address.equals(jid, ignoreCase = true) }

    fun roster(jid: String) = rosters.getOrPut(jid.lowercase()) { LinkedHashMap() }
}

class XmppAccountApi internal constructor(private val phone: SipPhone) {
    fun createAccount(settings: XmppAccountSettings): XmppAccount = synchronized(phone.lock) {
        XmppAccount(phone, settings.copy()).also { phone.xmpp.accounts.add(it) }
    }

    val accounts: List<XmppAccount> get() = synchronized(phone.lock) { phone.xmpp.accounts.toList() }

    companion object {
        @JvmStatic fun get(phone: SipPhone): XmppAccountApi = phone.xmppAccountApi
    }
}

data class XmppAccountSettings(var userName: String = "", var domain: String = "", var password: String = "", var displayName: String = "")

/**
 * An XMPP account. [enable] connects it (Connecting, then Connected, or Failed: no user or domain, the address is
 * connected elsewhere, or a password other than the address's first one); [disable] disconnects it. While connected
 * it publishes a presence (Available at first) to the accounts that have it in their roster, and leaves its rooms on
 * disconnect.
 */
class XmppAccount internal constructor(val phone: SipPhone, settings: XmppAccountSettings) {
    enum class State { Disconnected, Connecting, Connected, Disconnecting, Failed }

    data class StateChangedEvent(val state: State, val previousState: State, val errorText: String)

    internal val server = phone.xmpp
    private val handle = phone.newHandle()
    private val handlers = CopyOnWriteArrayList<XmppAccountHandler>()
    var settings: XmppAccountSettings = settings
        get() = synchronized(phone.lock) { field.copy() }
        set(value) = synchronized(phone.lock) { field = value.copy() }
    @Volatile var state = State.Disconnected
        private set
    /** The bare JID it connects (and was connected) at. */
    @Volatile var address = ""
        private set
    internal var presenceStatus = PRESENCE_AVAILABLE
    internal var presenceText = ""
    internal val rosterApi by lazy { XmppRosterApi(this) }
    internal val vCardApi by lazy { XmppVCardApi(this) }
    internal val chatApi by lazy { XmppChatApi(this) }
    internal val mucApi by lazy { XmppMultiUserChatApi(this) }
    internal val fileTransferApi by lazy { XmppFileTransferApi(this) }
    internal val httpUploadApi by lazy { XmppHttpUploadApi(this) }

    fun handle(): Int = handle

    fun addHandler(handler: XmppAccountHandler) { handlers.add(handler) }
    fun removeHandler(handler: XmppAccountHandler) { handlers.remove(handler) }

    fun enable(): Boolean = synchronized(phone.lock) {
        if (state == State.Connected || state == State.Connecting) return false
        val s = settings
        address = "${s.userName}@${s.domain}"
        change(State.Connecting, "")
        val known = server.passwords[address.lowercase()]
        when {
            s.userName.isBlank() || s.domain.isBlank() -> change(State.Failed, "Bad address")
            server.connected(address) != null -> change(State.Failed, "Conflict")
            known != null && known != s.password -> change(State.Failed, "Not authorized")
            else -> {
                server.passwords[address.lowercase()] = s.password
                change(State.Connected, "")
                rosterApi.sendFullRoster()
                presenceChanged()
            }
        }
        true
    }

    fun disable(): Boolean = synchronized(phone.lock) {
        when (state) {
            State.Failed -> change(State.Disconnected, "")
            State.Connected -> {
                change(State.Disconnecting, "")
                mucApi.leaveAll()
                fileTransferApi.failAll()
                change(State.Disconnected, "")
                presenceChanged()
            }
            else -> return false
        }
        true
    }

    fun destroy() = synchronized(phone.lock) { disable(); server.accounts.remove(this) }

    /** Publishes [status] (PRESENCE_*) and its text to the accounts that have this one in their roster. */
    fun publishPresence(status: Int, statusText: String) = synchronized(phone.lock) {
        presenceStatus = status
        presenceText = statusText
        presenceChanged()
    }

    /** Tells every connected account whose roster holds this address. */
    private fun presenceChanged() {
        server.accounts.filter { it.state == State.Connected && server.roster(it.address).containsKey(address.lowercase()) }
            .forEach { it.rosterApi.sendPresence(address) }
    }

    /** "xmpp:bob@example.com/phone" is bob@example.com; "bob" from alice@example.com is bob@example.com. */
    internal fun normalize(target: String): String {
        val bare = target.removePrefix("xmpp:").substringBefore('/')
        return (if ('@' in bare) bare else "$bare@${settings.domain}").lowercase()
    }

    private fun change(new: State, errorText: String) {
        val event = StateChangedEvent(new, state, errorText)
        state = new
        phone.post { handlers.forEach { it.onAccountStateChanged(this, event) } }
    }

    override fun toString() = "XmppAccount($handle, $address, $state)"

    companion object {
        const val PRESENCE_OFFLINE = 0
        const val PRESENCE_AVAILABLE = 1
        const val PRESENCE_AWAY = 2
        const val PRESENCE_DND = 3
    }
}

/**
 * The roster the server keeps for an account's address. Adding an item asks its owner to accept the subscription
 * (a subscription request event) and is granted at once: the item is "both" and its presence follows. Events: a
 * full update on connect, an update per change, the presence of the items, errors (e.g. an invalid JID).
 */
class XmppRosterApi internal constructor(val account: XmppAccount) {
    private val phone = account.phone
    private val handlers = CopyOnWriteArrayList<XmppRosterHandler>()

    fun addHandler(handler: XmppRosterHandler) { handlers.add(handler) }
    fun removeHandler(handler: XmppRosterHandler) { handlers.remove(handler) }

    fun addRosterItem(jid: String, displayName: String, groups: List<String>) = synchronized(phone.lock) {
        val address = account.normalize(jid)
        if (!ready(address)) return@synchronized
        val item = RosterItem(address, displayName, 3, groups.toList())
        account.server.roster(account.address)[address] = item
        emit { it.onRosterUpdate(this, XmppRosterEvents.XmppRosterUpdateEvent(false, listOf(item), emptyList())) }
        account.server.connected(address)?.rosterApi?.let { other ->
            val request = XmppRosterEvents.XmppRosterSubscriptionRequestEvent(account.address, "")
            other.emit { it.onSubscriptionRequest(other, request) }
        }
        sendPresence(address)
    }

    fun removeRosterItem(jid: String) = synchronized(phone.lock) {
        val address = account.normalize(jid)
        if (!ready(address)) return@synchronized
        if (account.server.roster(account.address).remove(address) == null) return@synchronized error("Not in roster: $address")
        emit { it.onRosterUpdate(this, XmppRosterEvents.XmppRosterUpdateEvent(false, emptyList(), listOf(address))) }
    }

    /** The whole roster again, with the presence of its items. */
    fun requestRoster() = synchronized(phone.lock) { if (account.state == XmppAccount.State.Connected) sendFullRoster() }

    internal fun sendFullRoster() {
        val items = account.server.roster(account.address).values.toList()
        emit { it.onRosterUpdate(this, XmppRosterEvents.XmppRosterUpdateEvent(true, items, emptyList())) }
        items.forEach { sendPresence(it.address) }
    }

    /** The presence of [address] as the server sees it: offline unless connected. */
    internal fun sendPresence(address: String) {
        val holder = account.server.connected(address)
        val event = if (holder == null) XmppRosterEvents.XmppRosterPresenceEvent(address.lowercase(), XmppAccount.PRESENCE_OFFLINE, "")
        else XmppRosterEvents.XmppRosterPresenceEvent(address.lowercase(), holder.presenceStatus, holder.presenceText)
        emit { it.onPresence(this, event) }
    }

    private fun ready(address: String): Boolean = when {
        account.state != XmppAccount.State.Connected -> { error("Not connected"); false }
        address.count { it == '@' } != 1 || address.startsWith('@') || address.endsWith('@') -> { error("Invalid JID: $address"); false }
        else -> true
    }

    private fun error(text: String) = emit { it.onError(this, XmppRosterEvents.XmppRosterErrorEvent(text)) }

    private fun emit(call: (XmppRosterHandler) -> Unit) = phone.post { handlers.forEach(call) }

    companion object {
        @JvmStatic fun get(account: XmppAccount): XmppRosterApi = account.rosterApi
    }
}

/** vCards as the server keeps them: each account sets its own, and fetches anyone's (empty when none was set). */
class XmppVCardApi internal constructor(val account: XmppAccount) {
    private val phone = account.phone
    private val handlers = CopyOnWriteArrayList<XmppVCardHandler>()

    fun addHandler(handler: XmppVCardHandler) { handlers.add(handler) }
    fun removeHandler(handler: XmppVCardHandler) { handlers.remove(handler) }

    fun setVCard(formattedName: String, nickname: String, softphone: String, phones: List<String>, photo: ByteArray? = null) = synchronized(phone.lock) {
        account.server.vcards[account.address.lowercase()] =
            VCardFetchedEvent(account.address.lowercase(), formattedName, nickname, softphone, phones.toList(), photo?.copyOf())
    }

    fun fetchVCard(jid: String) = synchronized(phone.lock) {
        val address = account.normalize(jid)
        val event = account.server.vcards[address] ?: VCardFetchedEvent(address, "", "")
        phone.post { handlers.forEach { it.onVCardFetched(this, event) } }
    }

    companion object {
        @JvmStatic fun get(account: XmppAccount): XmppVCardApi = account.vCardApi
    }
}

/**
 * One-to-one chat between connected accounts. A message is delivered or not (not connected, no such account); the
 * receiver can tell the sender it displayed a message, and either side that it is composing.
 */
class XmppChatApi internal constructor(val account: XmppAccount) {
    data class IncomingMessageEvent(val messageId: Long, val from: String, val content: String, val timestamp: Long)
    data class DeliveryStatusEvent(val messageId: Long, val to: String, val delivered: Boolean, val errorText: String)
    data class DisplayedEvent(val messageId: Long, val from: String)
    data class IsComposingEvent(val from: String, val isComposing: Boolean)

    private val phone = account.phone
    private val handlers = CopyOnWriteArrayList<XmppChatHandler>()

    fun addHandler(handler: XmppChatHandler) { handlers.add(handler) }
    fun removeHandler(handler: XmppChatHandler) { handlers.remove(handler) }

    /** Returns the message id that the delivery status, the receiver's event and its displayed notice carry. */
    fun sendMessage(to: String, content: String): Long = synchronized(phone.lock) {
        val id = phone.newHandle().toLong()
        val address = account.normalize(to)
        val receiver = account.server.connected(address)
        val error = if (account.state != XmppAccount.State.Connected) "Not connected" else if (receiver == null) "Recipient unavailable" else ""
        if (receiver != null && error.isEmpty()) {
            val event = IncomingMessageEvent(id, account.address.lowercase(), content, System.currentTimeMillis())
            receiver.chatApi.emit { it.onIncomingMessage(receiver.chatApi, event) }
        }
        val status = DeliveryStatusEvent(id, address, error.isEmpty(), error)
        emit { it.onMessageDeliveryStatus(this, status) }
        id
    }

    fun notifyDisplayed(to: String, messageId: Long) = synchronized(phone.lock) {
        val receiver = account.server.connected(account.normalize(to)) ?: return@synchronized
        val event = DisplayedEvent(messageId, account.address.lowercase())
        receiver.chatApi.emit { it.onMessageDisplayed(receiver.chatApi, event) }
    }

    fun setIsComposing(to: String, isComposing: Boolean) = synchronized(phone.lock) {
        val receiver = account.server.connected(account.normalize(to)) ?: return@synchronized
        if (account.state != XmppAccount.State.Connected) return@synchronized
        val event = IsComposingEvent(account.address.lowercase(), isComposing)
        receiver.chatApi.emit { it.onIsComposing(receiver.chatApi, event) }
    }

    private fun emit(call: (XmppChatHandler) -> Unit) = phone.post { handlers.forEach(call) }

    companion object {
        @JvmStatic fun get(account: XmppAccount): XmppChatApi = account.chatApi
    }
}
