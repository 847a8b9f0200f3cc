/*
 * Mirrors one-on-one XMPP messages with the remote sync server. follow runs for each account at
 * start and after each registration state change, opening a Connection when the account qualifies
 * and closing it when it no longer does. execute turns each SyncTask from ImData into a request
 * and sends it only over a connected Connection for the conversation's account. Each Connection's
 * SDK callbacks write into the storage given by initStorage: catch-up pages on connect,
 * notifications of others' changes, server ids for items sent up, read or deleted flags and
 * whole-conversation updates. Every connection state change is published through connectionStates.
 */
package com.lanvino.common.controller.im.remotestorage.xmppsync

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.counterpath.sdk.pb.WebSocketSettings
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.remotestorage.AddImItem
import com.lanvino.common.controller.im.remotestorage.FetchMoreMessages
import com.lanvino.common.controller.im.remotestorage.RemoveConItem
import com.lanvino.common.controller.im.remotestorage.RemoveImItems
import com.lanvino.common.controller.im.remotestorage.SyncModule
import com.lanvino.common.controller.im.remotestorage.SyncTask
import com.lanvino.common.controller.im.remotestorage.UpdateConAsSeen
import com.lanvino.common.controller.im.remotestorage.UpdateImsAsSeen
import com.lanvino.common.controller.im.remotestorage.UpdateOutgoingImStatus
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.remotesync.SyncHandler
import com.lanvino.common.controller.remotesync.SyncItemRequest
import com.lanvino.common.controller.remotesync.SyncRequest
import com.lanvino.common.controller.remotesync.UpdateConversationRequest
import com.lanvino.common.controller.remotesync.UpdateItemRequest
import com.lanvino.common.controller.remotesync.UpdateItemsRequest
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the one-on-one messages of XMPP accounts on the sync server (the call-history sync server of the settings), one
 * connection per registered XMPP account with remote sync on, while FeatureRemoteSync is on. Each local change goes
 * up as it happens (while connected); on connecting, the items newer than the last revision fetched come down, and
 * so do the changes other clients make. Deletions made here are final once the server has them.
 */
class XmppRemoteSync(private val settings: Settings, private val accounts: IAccounts) : SyncModule {
    /**
     * Null until initStorage; while null, send and every callback return without doing anything.
     * The provider is called each time, so a new provider takes effect at once.
     */
    private var storage: (() -> ImLocalStorage)? = null
    /**
     * Keyed by Account.identifier; follow creates one only when none is known, so there is at most
     * one per account.
     */
    private val connections = ConcurrentHashMap<String, Connection>()
    /**
     * The empty default guarantees a value, which the !! in currentStates relies on.
     */
    private val states = BehaviorSubject.createDefault<Map<String, ERemoteSyncState>>(emptyMap())

    /** The state of each account's connection (by Account.identifier), after each change. */
    val connectionStates: Observable<Map<String, ERemoteSyncState>> get() = states.hide()

    val currentStates: Map<String, ERemoteSyncState> get() = states.value!!

    /**
     * Only registration state changes re-run follow; channel changes are ignored, and the two
     * settings are read only when follow runs.
     */
    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) = follow(account)

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    /**
     * The observer is attached before the existing accounts are checked.
     */
    init {
        accounts.attachStateObserver(stateObserver)
        accounts.accounts.forEach { follow(it) }
    }

    override fun initStorage(provider: () -> ImLocalStorage) {
        storage = provider
    }

    /**
     * Does nothing when the account is already in the wanted state, so repeated state events do
     * not reconnect. An account without sdkXmppAccount gets no connection until a later state
     * change. A stopped connection is removed from the map before stop publishes, so it drops out
     * of the published states.
     */
    private fun follow(account: Account) {
        val synced = account.type == EAccountType.Xmpp && account.isActive && settings.getBool(ESetting.FeatureRemoteSync) &&
            account.getBool(EAccountSetting.RemoteSyncEnabled)
        val known = connections[account.identifier]
        if (synced && known == null) {
            val sdk = account.sdkXmppAccount ?: return
            connections[account.identifier] = Connection(account, SipRemoteSyncApi.get(sdk.phone)).also { it.start() }
        } else if (!synced && known != null) {
            connections.remove(account.identifier)?.stop()
        }
    }

    /**
     * UpdateImsAsSeen and RemoveImItems share updateItems; the two conversation tasks set either
     * the read or the deleted flag for the whole conversation, keyed by its remoteKey.
     */
    override fun execute(task: SyncTask) {
        when (task) {
            is AddImItem -> send(task.message.conversationId) { c, conversation -> SyncItemRequest(c.item(conversation, task.message)) }
            is UpdateOutgoingImStatus -> send(task.message.conversationId) { _, _ ->
                UpdateItemRequest(task.message.serverId, task.message.isRead, task.message.isDeleted, task.message.status, task.message.externalId)
            }
            is UpdateImsAsSeen -> updateItems(task.messages, read = true)
            is RemoveImItems -> updateItems(task.messages, read = false)
            is UpdateConAsSeen -> send(task.conversation.id) { c, conversation -> UpdateConversationRequest(c.name, conversation.remoteKey, 0, true, false) }
            is RemoveConItem -> send(task.conversation.id) { c, conversation -> UpdateConversationRequest(c.name, conversation.remoteKey, 0, false, true) }
            is FetchMoreMessages -> send(task.conversation.id) { c, conversation ->
                FetchRangeRevisionRequest(0, 0, listOf(RemoteSyncItem.IM), conversation.remoteKey, c.name, false, task.count, task.offset, false)
            }
        }
    }

    /**
     * Only messages that already have a server id are sent, grouped per conversation so each group
     * goes over its account's connection. The lists run in parallel, with one account name and one
     * IM type per server id. For example, three messages in conversation 5 and one in 8 give two
     * requests of 3 and 1 ids. read false sends deleted true.
     */
    private fun updateItems(messages: List<InstantMessageData>, read: Boolean) = messages.filter { it.isAlreadySynced }.groupBy { it.conversationId }
        .forEach { (conversationId, synced) ->
            send(conversationId) { c, _ -> UpdateItemsRequest(synced.map { c.name }, synced.map { RemoteSyncItem.IM }, emptyList(), synced.map { it.serverId }, read, !read) }
        }

    /** Sends the request built for the conversation's connection, when it is connected. */
    private fun send(conversationId: Long, request: (Connection, ImConversationData) -> SyncRequest) {
        // Only stored conversations of the XMPP chat type are synced.
        val conversation = storage?.invoke()?.getConversationById(conversationId)?.takeIf { it.type == ChatType.XMPP.typeId } ?: return
        // The connection name is lowercase and the accountId is compared ignoring case.
        val connection = connections.values.firstOrNull { it.name.equals(conversation.accountId, true) && it.state == ERemoteSyncState.Connected }
        // The change is dropped, not queued; a later catch-up only brings server items down.
        if (connection == null) {
            Log.d(TAG, "Not connected: not synced for conversation $conversationId")
            return
        }
        connection.remote.send(request(connection, conversation))
    }

    /**
     * Snapshot of each listed connection's state, sent after every change.
     */
    private fun publish() = states.onNext(connections.mapValues { it.value.state })

    /** The sync connection of one account, which the server knows as [name] (user@domain). */
    private inner class Connection(private val account: Account, api: SipRemoteSyncApi) : SyncHandler() {
        // The port is stripped and the name lowercased; send matches it against conversation
        // accountIds.
        val name = ImpsUtils.removePortFromDomain(account.userAtDomain).lowercase()
        val remote = RemoteSyncConnection(api, this)
        // Written by the connection callbacks and stop, and read by send from other calls.
        @Volatile var state = ERemoteSyncState.Disconnected
        // Request ids of catch-up fetches; onFetchRangeComplete uses them to keep
        // FetchMoreMessages pages from moving the stored revision.
        private val catchUp = ConcurrentHashMap.newKeySet<Long>()
        private val store get() = storage?.invoke()

        fun start() {
            // URL and password come from the call-history sync settings, with an empty password
            // when unset; the connection covers this one account only.
            remote.configure(RemoteSyncConnection.Settings(
                WebSocketSettings().apply { webSocketURL = settings.getStr(ESetting.CallHistoryStrettoSyncUrl) },
                Remotesync.ClientDeviceInfo(), settings.getStr(ESetting.CallHistoryStrettoSyncPassword).orEmpty(),
                listOf(SyncAccount(EAccountType.Xmpp, name))))
            remote.connect()
        }

        // Disposes after disconnecting, then publishes Disconnected.
        fun stop() {
            remote.disconnect()
            remote.dispose()
            state = ERemoteSyncState.Disconnected
            publish()
        }

        // The conversation's remoteKey becomes the item's conversationId; remoteAddress is derived
        // from it, or empty when none comes out.
        fun item(conversation: ImConversationData, message: InstantMessageData) = RemoteSyncItem(
            serverId = message.serverId, clientId = message.externalId, account = name, itemType = RemoteSyncItem.IM, state = message.status,
            itemRead = message.isRead, itemDeleted = message.isDeleted, clientCreatedTime = message.time,
            remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey).orEmpty(),
            conversationId = conversation.remoteKey, content = message.message)

        override fun onConnectionState(sync: SipRemoteSync, event: RemoteSyncEvents.ConnectionStateEvent) {
            super.onConnectionState(sync, event)
            // The event's number indexes the enum entries, so the order of ERemoteSyncState must
            // follow the SDK's numbering.
            state = ERemoteSyncState.entries[event.currentState]
            publish()
            val storage = store ?: return
            // Runs on every change to Connected, reconnects included, so anything missed while
            // offline is fetched.
            if (state == ERemoteSyncState.Connected) {
                fetchNewer(storage)
            }
        }

        private fun fetchNewer(storage: ImLocalStorage) {
            // Starts just after the stored revision, e.g. last revision 41 asks from 42, at most
            // FETCH_PAGE_SIZE items; the request id is recorded as catch-up.
            catchUp.add(remote.send(FetchRangeRevisionRequest(storage.syncDao.getRevision(name) + 1, 0, listOf(RemoteSyncItem.IM), "",
                name, true, FETCH_PAGE_SIZE, 0, true)))
        }

        override fun onFetchRangeComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchRangeCompleteEvent) {
            val storage = store ?: return
            // Every page is merged, whether from catch-up or from FetchMoreMessages.
            event.items.forEach { merge(storage, it) }
            // remove runs first, so the id is cleared even for an empty page, which leaves the
            // revision as it was.
            if (catchUp.remove(event.requestID) && event.items.isNotEmpty()) {
                storage.syncDao.setRevision(name, event.items.maxOf { it.revision })
                // A full page of 200 asks again from the new revision; a shorter page ends the
                // catch-up.
                if (event.items.size >= FETCH_PAGE_SIZE) fetchNewer(storage)
            }
        }

        override fun onNotificationUpdate(sync: SipRemoteSync?, event: RemoteSyncEvents.NotificationUpdateEvent?) {
            val storage = store ?: return
            // Only IM items for this connection's account are merged.
            event?.items?.filter { it.itemType == RemoteSyncItem.IM && it.account == name }?.forEach { merge(storage, it) }
        }

        // Items are matched by clientId, which is the local externalId, and the server id and
        // revision are stored.
        override fun onSyncItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.SyncItemsCompleteEvent) {
            val storage = store ?: return
            event.results.forEach { result ->
                val message = storage.getMessageByExternalId(result.item.clientId) ?: return@forEach
                message.serverId = result.item.serverId
                message.syncRev = result.item.revision
                storage.updateMessageSynchronously(message)
                // When the server created the item anew but holds a state other than the current
                // local status, e.g. the item was sent up while sending and the message is
                // delivered by now, the local status is sent again.
                if (!result.preexists && message.status != result.item.state) {
                    remote.send(UpdateItemRequest(message.serverId, message.isRead, message.isDeleted, message.status, message.externalId))
                }
            }
        }

        // Results of this client's updates and updates from other clients set the flags the same
        // way.
        override fun onUpdateItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemsCompleteEvent) =
            applyFlags(event.serverIds, event.isRead, event.isDeleted)

        override fun onItemsUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ItemsUpdatedEvent) =
            applyFlags(event.serverIds, event.isRead, event.isDeleted)

        override fun onConversationUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ConversationUpdatedEvent) {
            val storage = store ?: return
            // Deleted takes precedence: the conversation is removed for good; otherwise a read
            // flag marks every message of the matching conversation read.
            if (event.setItemsDeleted) storage.physicalRemoveConversationByRemoteKey(event.conversationID, ChatType.XMPP.typeId)
            else if (event.setItemsRead) storage.getConversationByRemoteKeyAndType(event.conversationID, ChatType.XMPP.typeId)?.let { storage.markMessagesRead(it) }
        }

        override fun onError(sync: SipRemoteSync, event: RemoteSyncEvents.OnErrorEvent) =
            Log.w(TAG, "$name: sync error ${event.errorCode} ${event.errorMessage}")

        /** Read and deleted flags from the server: deleted messages go for good. */
        private fun applyFlags(serverIds: List<Long>, read: Boolean, deleted: Boolean) {
            // Unknown server ids are skipped. Deleted wins over read, and only unread messages are
            // written again.
            val storage = store ?: return
            val messages = serverIds.mapNotNull { storage.getMessageByServerId(it) }
            if (deleted) {
                if (messages.isNotEmpty()) storage.removeMessagesBlocking(messages)
            } else if (read) {
                messages.filter { !it.isRead }.forEach { it.markRead(); storage.updateMessageSynchronously(it) }
            }
        }

        /** A server item into the local storage: new ones are added (in their conversation, made when missing). */
        private fun merge(storage: ImLocalStorage, item: RemoteSyncItem) {
            // The lookup by external id also catches a message this client sent up whose sync
            // result has not yet set its server id.
            val known = storage.getMessageByServerId(item.serverId) ?: storage.getMessageByExternalId(item.clientId)
            if (known != null) {
                // Read is only ever set from the server, never cleared.
                if (item.itemDeleted) return storage.removeMessagesBlocking(listOf(known))
                known.serverId = item.serverId
                known.syncRev = item.revision
                if (item.itemRead) known.markRead()
                storage.updateMessageSynchronously(known)
                return
            }
            // A deleted item with no local copy is ignored.
            if (item.itemDeleted) return
            // A missing conversation is created with remoteKey as both keys, the account without
            // its port, and no display name when it is empty.
            val conversation = storage.getConversationByRemoteKeyAndType(item.conversationId, ChatType.XMPP.typeId)
                ?: ImConversationData(ChatType.XMPP.typeId, item.conversationId, item.conversationId,
                    ImpsUtils.removePortFromDomain(account.userAtDomain), item.displayName.ifEmpty { null },
                    item.clientCreatedTime).also { storage.addConversationNew(it) }
            // The item's clientId becomes the external id, so later results and updates match this
            // message.
            val message = InstantMessageData(conversation.id, item.clientId, item.state, item.content, item.clientCreatedTime).apply {
                serverId = item.serverId
                syncRev = item.revision
                if (item.itemRead) markRead()
            }
            storage.addMessageBlocking(message) {}
        }
    }

    private companion object {
        const val TAG = "XmppRemoteSync"
        /** The most items one catch-up fetch asks for; a full page means more may wait. */
        const val FETCH_PAGE_SIZE = 200
    }
}
