// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk

import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync.ClientDeviceInfo
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents.ConnectionStateEvent
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.counterpath.sdk.pb.Remotesync.SyncItemResult
import com.counterpath.sdk.pb.WebSocketSettings
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Remote sync. The servers live in the phone, one per WebSocket URL, keeping the synced items by server id with a
 * revision that every change raises. The first connection to a URL sets its password.
 */
class SipRemoteSyncApi internal constructor(internal val phone: SipPhone) {
    internal class Server(val password: String) {
        val items = LinkedHashMap<Long, RemoteSyncItem>()
        var revision = 0L
        var nextServerId = 1L
    }

    internal val servers = HashMap<String, Server>()
    internal val syncs = ArrayList<SipRemoteSync>()

    fun create(): SipRemoteSync = synchronized(phone.lock) { SipRemoteSync(this).also { syncs.add(it) } }

    companion object {
        @JvmStatic fun get(phone: SipPhone): SipRemoteSyncApi = phone.remoteSyncApi
    }
}

/**
 * One client connection. Requests return their request id; the answer comes to this sync's handlers as the matching
 * complete event, or as [RemoteSyncEvents.OnErrorEvent] (503 not connected, 404 unknown server id). Other connected
 * syncs of the same server and account hear of changes through onNotificationUpdate / onItemsUpdated /
 * onConversationUpdated.
 */
class SipRemoteSync internal constructor(private val api: SipRemoteSyncApi) {
    private val phone = api.phone
    private val handle = phone.newHandle()
    private val handlers = CopyOnWriteArrayList<SipRemoteSyncHandler>()
    private var url = ""
    private var password = ""
    private var accounts: List<String> = emptyList()
    private var server: SipRemoteSyncApi.Server? = null
    private var nextRequest = 1L

    fun handle(): Int = handle
    fun addHandler(handler: SipRemoteSyncHandler) { handlers.add(handler) }
    fun removeHandler(handler: SipRemoteSyncHandler) { handlers.remove(handler) }

    fun configure(webSocketSettings: WebSocketSettings, deviceInfo: ClientDeviceInfo, password: String) =
        synchronized(phone.lock) {
            url = webSocketSettings.webSocketURL.orEmpty()
            this.password = password
        }

    fun setAccounts(accounts: List<String>): Long = synchronized(phone.lock) {
        this.accounts = accounts.toList()
        val id = nextRequest++
        val event = RemoteSyncEvents.SetAccountsEvent(id, this.accounts)
        emit { it.onSetAccounts(this, event) }
        id
    }

    /** Connecting, then Connected with a timestamp delta of 0 (same clock), or Failed: no URL, or a wrong password. */
    fun connect(): Boolean = synchronized(phone.lock) {
        if (server != null) return false
        state(ConnectionStateEvent.DISCONNECTED, ConnectionStateEvent.CONNECTING)
        val known = api.servers[url]
        if (url.isBlank() || (known != null && known.password != password)) {
            val event = RemoteSyncEvents.OnErrorEvent(0, if (url.isBlank()) 400 else 401,
                if (url.isBlank()) "No server URL" else "Wrong password")
            emit { it.onError(this, event) }
            state(ConnectionStateEvent.CONNECTING, ConnectionStateEvent.FAILED)
            return false
        }
        server = known ?: SipRemoteSyncApi.Server(password).also { api.servers[url] = it }
        state(ConnectionStateEvent.CONNECTING, ConnectionStateEvent.CONNECTED)
        emit { it.onTimestampDelta(this, RemoteSyncEvents.TimestampDeltaEvent(0)) }
        true
    }

    fun disconnect() = synchronized(phone.lock) {
        if (server != null) {
            server = null
            state(ConnectionStateEvent.CONNECTED, ConnectionStateEvent.DISCONNECTED)
        }
    }

    fun destroy() = synchronized(phone.lock) { disconnect(); api.syncs.remove(this) }

    /**
     * Stores new items. An item counts as already there (preexists) when the server holds one of the same account,
     * type, remote address and client creation time: another device synced the same call. Answers to the requester
     * carry its own client ids.
     */
    fun syncItems(items: List<RemoteSyncItem>): Long = request { server, id ->
        val results = items.map { item ->
            val same = server.items.values.firstOrNull {
                item.clientCreatedTime != 0L && it.account == item.account && it.itemType == item.itemType &&
                    it.remoteAddress == item.remoteAddress && it.clientCreatedTime == item.clientCreatedTime
            }
            if (same != null) SyncItemResult(same.copy(clientId = item.clientId), true)
            else {
                val stored = item.copy(serverId = server.nextServerId++, revision = ++server.revision)
                server.items[stored.serverId] = stored
                SyncItemResult(stored.copy(), false)
            }
        }
        val event = RemoteSyncEvents.SyncItemsCompleteEvent(id, server.revision, results)
        emit { it.onSyncItemsComplete(this, event) }
        val added = results.filter { !it.preexists }.map { it.item }
        if (added.isNotEmpty()) others(server, added.map { it.account }) { s ->
            val n = RemoteSyncEvents.NotificationUpdateEvent(server.revision, added.filter { it.account in s.accounts })
            s.emit { it.onNotificationUpdate(s, n) }
        }
    }

    /**
     * Items of [account] with a revision in [lowestRevision]..[highestRevision] (0: open end) of the given types (all
     * when empty) and conversation (any when empty), ordered by revision, [offset] and at most [count] of them.
     */
    fun fetchRangeRevision(
        lowestRevision: Long, highestRevision: Long, itemTypes: List<Int>, conversationID: String, account: String,
        includeDeleted: Boolean, count: Int, offset: Int, ascending: Boolean
    ): Long = request { server, id ->
        val found = server.items.values.filter {
            it.account == account && (itemTypes.isEmpty() || it.itemType in itemTypes) &&
                (conversationID.isEmpty() || it.conversationId == conversationID) && (includeDeleted || !it.itemDeleted) &&
                it.revision >= lowestRevision && (highestRevision == 0L || it.revision <= highestRevision)
        }.sortedBy { if (ascending) it.revision else -it.revision }.drop(offset).take(count).map { it.copy() }
        val event = RemoteSyncEvents.FetchRangeCompleteEvent(id, account, found)
        emit { it.onFetchRangeComplete(this, event) }
    }

    /** Sets the read and deleted flags and state of one item; durations and timestamps only when not 0. */
    fun updateItem(
        serverId: Long, clientId: String, isRead: Boolean, isDeleted: Boolean, state: Int, callDuration: Int,
        deliveryTimestamp: Long, readTimestamp: Long
    ): Long = request { server, id ->
        val item = server.items[serverId] ?: return@request error(id, 404, "No item with server id $serverId")
        item.itemRead = isRead
        item.itemDeleted = isDeleted
        item.state = state
        if (callDuration != 0) item.callDuration = callDuration
        if (deliveryTimestamp != 0L) item.deliveryTimestamp = deliveryTimestamp
        if (readTimestamp != 0L) item.readTimestamp = readTimestamp
        item.revision = ++server.revision
        val copy = item.copy()
        val answer = RemoteSyncEvents.UpdateItemCompleteEvent(id, if (clientId.isEmpty()) copy else copy.copy(clientId = clientId))
        emit { it.onUpdateItemComplete(this, answer) }
        others(server, listOf(copy.account)) { s ->
            s.emit { it.onNotificationUpdate(s, RemoteSyncEvents.NotificationUpdateEvent(server.revision, listOf(copy))) }
        }
    }

    /** Marks the items read and/or deleted (a false flag changes nothing). The lists run in parallel. */
    fun updateItems(
        accounts: List<String>, itemTypes: List<Int>, conversationIDs: List<String>, serverIds: List<Long>,
        isRead: Boolean, isDeleted: Boolean
    ): Long = request { server, id ->
        serverIds.mapNotNull { server.items[it] }.forEach {
            if (isRead) it.itemRead = true
            if (isDeleted) it.itemDeleted = true
            it.revision = ++server.revision
        }
        val event = RemoteSyncEvents.UpdateItemsCompleteEvent(id, server.revision, accounts, itemTypes, serverIds, isRead, isDeleted)
        emit { it.onUpdateItemsComplete(this, event) }
        val pushed = RemoteSyncEvents.ItemsUpdatedEvent(server.revision, accounts, itemTypes, serverIds, isRead, isDeleted)
        others(server, accounts) { s -> s.emit { it.onItemsUpdated(s, pushed) } }
    }

    /** Marks the items of a conversation created up to [highestClientCreatedTime] (0: all) read and/or deleted. */
    fun updateConversation(
        accountSync: String, conversationID: String, highestClientCreatedTime: Long, setItemsRead: Boolean,
        setItemsDeleted: Boolean
    ): Long = request { server, id ->
        server.items.values.filter {
            it.account == accountSync && it.conversationId == conversationID &&
                (highestClientCreatedTime == 0L || it.clientCreatedTime <= highestClientCreatedTime)
        }.forEach {
            if (setItemsRead) it.itemRead = true
            if (setItemsDeleted) it.itemDeleted = true
            it.revision = ++server.revision
        }
        val event = RemoteSyncEvents.ConversationUpdatedEvent(id, server.revision, accountSync, conversationID,
            highestClientCreatedTime, setItemsRead, setItemsDeleted)
        emit { it.onConversationUpdated(this, event) }
        others(server, listOf(accountSync)) { s -> s.emit { it.onConversationUpdated(s, event.copy(requestID = 0)) } }
    }

    private fun request(body: (SipRemoteSyncApi.Server, Long) -> Unit): Long = synchronized(phone.lock) {
        val id = nextRequest++
        val server = server
        if (server == null) error(id, 503, "Not connected") else body(server, id)
        id
    }

    private fun error(id: Long, code: Int, message: String) {
        val event = RemoteSyncEvents.OnErrorEvent(id, code, message)
        emit { it.onError(this, event) }
    }

    /** The other syncs connected to [server] for any of [accounts]. */
    private fun others(server: SipRemoteSyncApi.Server, accounts: List<String>, block: (SipRemoteSync) -> Unit) =
        api.syncs.filter { it !== this && it.server === server && it.accounts.any { a -> a in accounts } }.forEach(block)

    private fun state(previous: Int, current: Int) {
        val event = ConnectionStateEvent(previous, current)
        emit { it.onConnectionState(this, event) }
    }

    private fun emit(call: (SipRemoteSyncHandler) -> Unit) = phone.post { handlers.forEach(call) }

    override fun toString() = "SipRemoteSync($handle, $url)"
}
