/*
 * Keeps the local call log and a remote sync server in step in both directions, for the SIP
 * accounts of the current owner. Construction configures the connection, subscribes every handler
 * stream, then connects. Incoming notifications and fetch results are merged into
 * `CallLogBaseDao`, while local add, remove and mark-as-seen calls send requests and record
 * `SyncEntity` rows tagged with the returned request id. Completion events later find and delete
 * those rows by local id or request id, and error events detach them. After each round of fetch
 * results, one per account, the pending rows are sent again in batches, grouped by action.
 */
package com.lanvino.common.controller.calllog.remote

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.remotesync.SyncItemRequest
import com.lanvino.common.controller.remotesync.SyncItemsRequest
import com.lanvino.common.controller.remotesync.UpdateItemRequest
import com.lanvino.common.controller.remotesync.UpdateItemsRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.sqlite.chunkForSqlQuery
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.WebSocketSettings
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.Pair

internal class Module(
        syncApi: SipRemoteSyncApi,
        backgroundOrForeground: BackgroundOrForegroundObservable,
        private val accounts: IAccounts,
        private val settings: Settings,
        private val baseDao: CallLogBaseDao,
        private val hardDelete: HardDelete,
        private val syncDao: SyncDao,
        private val context: Context

) {

    private val TAG = "CallLogRemoteStorage-Module"

    /**
     * A single-thread executor, also given to the handler, so handler work runs one task at a time
     * on one thread. The thread ends when idle, so a disposed module leaves none behind.
     */
    private val executor = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
    val scheduler = Schedulers.from(executor)

    /**
     * The handler gets the device hash from a freshly built `deviceInfo` and runs its work on the
     * single-thread scheduler above.
     */
    private val handler = CallLogSyncHandler(settings, deviceInfo.clientDeviceHash, scheduler)
    /**
     * Every stream subscribed below comes from `connection.handler`, the handler passed in here.
     */
    private val connection = RemoteSyncConnection(syncApi, handler)

    private val disposable = CompositeDisposable()

    /**
     * A BehaviorSubject replays the latest connection state to each new subscriber; the
     * serialized, hidden view lets outside code observe it but not push values.
     */
    private val stateSub = BehaviorSubject.create<ERemoteSyncState>()
    val state: Observable<ERemoteSyncState> = stateSub.toSerialized().hide()

    init {
        Log.d(TAG, "Creating call log remote storage inner module")

        // Only non-temporary SIP accounts are synced; each one becomes a `SyncAccount` built from
        // its data.
        val sipAccounts = accounts.getAccounts { account -> account.type == EAccountType.Sip && !account.isTemporary }
        val syncAccounts = sipAccounts.map { SyncAccount(it.data) }.toMutableList()

        // The extra account is added only when both collaboration settings are true.
        if (settings.getBool(ESetting.CollaborationEnabled) &&
                settings.getBool(ESetting.FeatureCollaboration)) {

            syncAccounts.add(SyncAccount(EAccountType.Sip, "conference@vccs"))
        }

        val connectionSettings = RemoteSyncConnection.Settings(
                webSocSettings,
                deviceInfo,
                settings.getStr(ESetting.CallHistoryStrettoSyncPassword)!!,
                syncAccounts)

        connection.configure(connectionSettings)

        // Server-side deletions, single or batched, hard-delete the local rows that have those
        // server ids.
        deleteUpdates(connection)
                .subscribe({ hardDelete.deleteByServerId(it) }, { Log.fail(TAG, "NotificationUpdate: Delete update handler", it) })
                .addTo(disposable)

        // Each local row reported as seen is marked read and written back; server ids with no
        // local row emit nothing.
        seenUpdates(connection, baseDao)
                .flatMapSingle {
                    it.unread = false
                    baseDao.update(it)
                }
                .subscribe(
                        { Log.d(TAG, "NotificationUpdate: Seen update handler. Items updated $it") },
                        { Log.fail(TAG, "NotificationUpdate: Seen update handler", it) })
                .addTo(disposable)

        // A non-deleted notification emits the stored entity when one exists locally, or else the
        // entity the server sent, and either one goes to `put`.
        newItemUpdates(connection, baseDao)
                .flatMapSingle { baseDao.put(it) }
                .subscribe(
                        { Log.d(TAG, "NewItemsUpdates: item inserted id: $it") },
                        { Log.bug(TAG, "NotificationUpdate: New item handler") })
                .addTo(disposable)

        // The same notification stream feeds this pipeline too: when a local row exists, the
        // incoming entity takes over its id, and `update` overwrites that row.
        onMultipleClientsSyncedUpdate(connection, baseDao)
                .flatMapSingle { baseDao.update(it) }
                .subscribe(
                        { Log.d(TAG, "NotificationUpdate: Already synced item updated count: $it") },
                        { Log.bug(TAG, "NotificationUpdate: Already synced item update") })
                .addTo(disposable)


        // The three `syncItemCompleted` pipelines split on flags: preexisting items, fresh
        // non-deleted syncs, and deleted items.
        handlePreexistingItems(connection.handler.syncItemCompleted)
                .subscribe(
                        { Log.d(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Deleted locally created item with server id: $it") },
                        { Log.fail(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Error occurred.", it) })
                .addTo(disposable)

        // Once the server values are written, the pending SYNC_ITEM row for that local id is
        // removed, so it is not sent again on the next up-sync.
        handleSyncItemUpdate(connection.handler.syncItemCompleted)
                .map { syncDao.deleteBy(it.id, Action.SYNC_ITEM); it }
                .subscribe(
                        { Log.d(TAG, "SyncItemsCompleteEvent: Handling sync item update. Synced call log entity updated. Server id: ${it.serverId}") },
                        { Log.fail(TAG, "SyncItemsCompleteEvent: Handling sync item update. Error occurred.", it) })
                .addTo(disposable)

        handleItemDeleted(connection.handler.syncItemCompleted)
                .subscribe(
                        { Log.d(TAG, "SyncItemsCompleteEvent: Handling item deleted. Item deleted with server id : $it") },
                        { Log.fail(TAG, "SyncItemsCompleteEvent: Handling item deleted. Error!", it) })
                .addTo(disposable)

        // One fetch result is split three ways: existing rows are merged, unknown rows are
        // inserted and deleted rows are removed.
        filterAndMergeRemoteUpdate(connection.handler.fetchRangeCompleted)
                .flatMapSingle { baseDao.update(it) }
                .subscribe(
                        { Log.d(TAG, "FetchRangeComplete: Handle not deleted items merge process. Update count: $it.") },
                        { Log.fail(TAG, "FetchRangeComplete: Handle not deleted items. Error!", it) })
                .addTo(disposable)

        filterNewItems(connection.handler.fetchRangeCompleted)
                .flatMapSingle { baseDao.put(it) }
                .subscribe(
                        { Log.d(TAG, "FetchRangeCompleted.filterNewItems: items inserted count: ${it.size}") },
                        { Log.fail(TAG, "FetchRangeComplete: Handle not deleted items. Error!", it) })
                .addTo(disposable)

        handleDeletedItems(connection.handler.fetchRangeCompleted)
                .subscribe(
                        { Log.d(TAG, "FetchRangeComplete: Handle deleted items. Items deleted: $it") },
                        { Log.fail(TAG, "FetchRangeComplete: Handle deleted items. Error!", it) })
                .addTo(disposable)

        // Post DELETE ACTION
        handleItemDeleted(connection.handler.updateItemCompleted)
                .subscribe(
                        { Log.d(TAG, "UpdateItemCompleteEvent: Handling item deleted. Item deleted with server id : $it") },
                        { Log.fail(TAG, "UpdateItemCompleteEvent: Handling item deleted. Error!", it) })
                .addTo(disposable)

        // This mirrors `handleSyncItemUpdate`, with no `preexists` filter, and afterwards it
        // clears the MARK_AS_SEEN row instead of the SYNC_ITEM row.
        connection.handler.updateItemCompleted
                .filter { !it.deleted }
                .flatMapMaybe { update ->
                    baseDao.get(update.clientId, settings.owner)
                            .flatMapSingle { ent -> baseDao.update(ent.apply { syncRevision = update.revision; serverId = update.serverId; unread = !update.seen }).map { ent } }
                            .toMaybe()
                }
                .subscribe(
                        {
                            // The pending row is removed only after the local update succeeds; a
                            // missing local row emits nothing and leaves the sync row in place.
                            syncDao.deleteBy(it.id, Action.MARK_AS_SEEN)
                            Log.d(TAG, "UpdateItemCompleteEvent: Handling sync item update. Synced call log entity updated. Server id: ${it.serverId}")
                        },
                        { Log.fail(TAG, "UpdateItemCompleteEvent: Handling sync item update. Error occurred.", it) })
                .addTo(disposable)

        // Batch mark-as-seen completions remove every sync row stamped with that request id.
        connection.handler.updateItemsCompleted
                .filter { it.read }
                .subscribe(
                        { syncDao.deleteByRequestId(it.requestId) },
                        { Log.fail(TAG, "UpdateItemsCompleteEvent: Handling read items update. Error occurred.", it) })
                .addTo(disposable)

        // Batch delete completions remove the sync rows first, then the local call log rows in
        // SQL-sized chunks.
        connection.handler.updateItemsCompleted
                .filter { it.delete }
                .subscribe(
                        { syncDao.deleteByRequestId(it.requestId); hardDelete.deleteByServerIdsChunked(it.serverIds) },
                        { Log.fail(TAG, "UpdateItemsCompleteEvent: Handling delete items update. Error occurred.", it) })
                .addTo(disposable)

        // On a request error, every sync row sent under that request id is loaded and updated
        // again.
        connection.handler.error
                .flatMapSingle { syncDao.getByRequestId(it.requestId) }
                .map {
                    it.forEach {
                        // A request id of -1 detaches the rows from the failed request, and the
                        // try count records the attempt.
                        it.requestId = -1
                        it.tryCount++
                    }

                    it
                }
                .subscribe(
                        { syncDao.update(it) },
                        { Log.fail(TAG, "Error handling stream", it) })
                .addTo(disposable)

        // The latest connection state is forwarded to the public `state` stream.
        handler.connection
                .subscribe(
                        { stateSub.onNext(it.currentState) },
                        { Log.fail(TAG, "Conneciton state stream", it) })
                .addTo(disposable)

        // On each transition to Connected, one fetch request for call history items goes out per
        // configured account.
        connection.handler.connection
                .filter { it.currentState == ERemoteSyncState.Connected }
                .flatMapIterable { connection.accounts }
                .map {
                    FetchRangeRevisionRequest(
                            0,
                            0,
                            mutableListOf(Remotesync.RemoteSyncItem.CALLHISTORY),
                            "",
                            it.account,
                            true,
                            200,
                            0,
                            false)
                }
                .subscribe(
                        { connection.send(it) },
                        { Log.fail(TAG, "Connection stream", it) })
                .addTo(disposable)

        // `buffer` waits until one fetch completion has arrived per account before reading pending
        // rows. For example, with 2 accounts it runs after every second completion. The count is
        // read once, at subscription time.
        connection.handler.fetchRangeCompleted
                .buffer(connection.accounts.size)
                .flatMapSingle { syncDao.getAllJoinedItemsBy(settings.owner) }
                .map { it.filter { it.item.action == Action.SYNC_ITEM } }
                .filter { it.isNotEmpty() }
                .map {
                    // All pending SYNC_ITEM rows go out in one batch request; the returned id is
                    // then stamped on each row so completions and errors can find them.
                    val requestId = connection.send(SyncItemsRequest(it.map { it.callLog.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta, accounts, deviceInfo) }))
                    Pair(requestId, it.map { it.item })
                }
                .subscribe(
                        { (requestId, entities) -> entities.forEach { it.requestId = requestId }; syncDao.update(entities) },
                        { Log.fail(TAG, "Up sync stream", it) })
                .addTo(disposable)

        // Same batching as above, but for pending deletions, sent as an update request with the
        // delete flag set.
        connection.handler.fetchRangeCompleted
                .buffer(connection.accounts.size)
                .flatMapSingle { syncDao.getAllJoinedItemsBy(settings.owner) }
                .map { it.filter { it.item.action == Action.DELETE_ITEM } }
                .filter { it.isNotEmpty() }
                .subscribe(
                        {
                            val itemsWithCallLogEntity = it.map { Pair(it.callLog, it.item) }
                            val request = createUpdateItemsRequest(itemsWithCallLogEntity.map { it.first }, false, true)

                            val requestId = connection.send(request)
                            itemsWithCallLogEntity.forEach { it.second.requestId = requestId }

                            syncDao.update(itemsWithCallLogEntity.map { it.second })
                        },
                        { Log.fail(TAG, "Up sync stream", it) })
                .addTo(disposable)

        // Same batching again, for pending mark-as-seen rows, with the read flag set.
        connection.handler.fetchRangeCompleted
                .buffer(connection.accounts.size)
                .flatMapSingle { syncDao.getAllJoinedItemsBy(settings.owner) }
                .map { it.filter { it.item.action == Action.MARK_AS_SEEN } }
                .filter { it.isNotEmpty() }
                .subscribe(
                        {
                            val itemsWithCallLogEntity = it.map { Pair(it.callLog, it.item) }
                            val request = createUpdateItemsRequest(itemsWithCallLogEntity.map { it.first }, true, false)

                            val requestId = connection.send(request)
                            itemsWithCallLogEntity.forEach { it.second.requestId = requestId }

                            syncDao.update(itemsWithCallLogEntity.map { it.second })
                        },
                        { Log.fail(TAG, "Up sync stream", it) })
                .addTo(disposable)


        // Each switch to the foreground triggers a connect.
        backgroundOrForeground.observable
                .filter { it == BackgroundOrForegroundState.Foreground }
                .subscribe(
                        { Log.d(TAG, "Calling connect on remote sync connection app is in foreground"); connection.connect() },
                        { Log.fail(TAG, "Error occurred on back/foreground stream", it) })
                .addTo(disposable)

        // `debounce` emits a state only after 5 seconds with no change. A return to the foreground
        // within 5 seconds replaces the Background value, so no disconnect happens.
        backgroundOrForeground.observable
                .debounce(5, TimeUnit.SECONDS, Schedulers.computation())
                .filter { it == BackgroundOrForegroundState.Background }
                .subscribe(
                        { Log.d(TAG, "Calling disconnect on sync connection as app is in background more than 5 seconds"); connection.disconnect() },
                        { Log.fail(TAG, "Error occurred on back/foreground stream", it) })
                .addTo(disposable)

        // Connecting last means every pipeline above is already subscribed when connection events
        // start.
        connection.connect()
    }

    // Deletes the items in chunks small enough for a single SQL query
    fun HardDelete.deleteByServerIdsChunked(ids: List<Long>) {
        chunkForSqlQuery(ids, this::deleteByServerIds)
    }

    /**
     * Builds parallel lists with one entry per entity at the same index: the sync account name,
     * the server id and the fixed item type 3. Callers pass `read`=true for mark-as-seen batches
     * and `delete`=true for delete batches.
     */
    private fun createUpdateItemsRequest(entities: List<CallLogEntity>, read: Boolean, delete: Boolean): UpdateItemsRequest {
        val accounts = mutableListOf<String>()
        val serverIds = mutableListOf<Long>()
        val itemTypes = mutableListOf<Int>()

        entities.forEach {
            accounts.add(it.getSyncAccount(this@Module.accounts).account)
            serverIds.add(it.serverId)
            itemTypes.add(3)
        }

        return UpdateItemsRequest(accounts, itemTypes, emptyList(), serverIds, read, delete)
    }

    /**
     * Merges single and batched deletion notifications into a flat stream of server ids; a batch
     * with ids [5, 9] emits 5, then 9.
     */
    private fun deleteUpdates(connection: RemoteSyncConnection<CallLogSyncHandler>): Observable<Long> {
        return Observable.merge(
                connection.handler.notificationUpdate
                        .filter { it.deleted }
                        .map { it.serverId },
                connection.handler.notificationUpdates
                        .filter { it.deleted }
                        .flatMapIterable { it.serverIds }
        )
    }

    /**
     * A single notification counts as seen when `unread` is false; a batch counts as seen when its
     * `read` flag is set. Each id is then resolved to the owner's local row.
     */
    private fun seenUpdates(connection: RemoteSyncConnection<CallLogSyncHandler>, dao: CallLogBaseDao): Observable<CallLogEntity> {
        return Observable.merge(
                connection.handler.notificationUpdate
                        .filter { !it.unread }
                        .map { it.serverId },
                connection.handler.notificationUpdates
                        .filter { it.read }
                        .flatMapIterable { it.serverIds })
                .flatMapMaybe { dao.getByServerId(it, settings.owner) }
    }

    private fun newItemUpdates(connection: RemoteSyncConnection<CallLogSyncHandler>, dao: CallLogBaseDao): Observable<CallLogEntity> {
        return connection.handler.notificationUpdate
                .filter { !it.deleted }
                .flatMapMaybe { dao.getByServerId(it.serverId, settings.owner).filter { true }.defaultIfEmpty(it) }
    }

    /**
     * When the incoming call type differs from the local one, it becomes COMPLETED_ELSEWHERE; for
     * example, local MISSED with incoming INCOMING gives COMPLETED_ELSEWHERE. Notifications with
     * no local row are dropped.
     */
    private fun onMultipleClientsSyncedUpdate(connection: RemoteSyncConnection<CallLogSyncHandler>, dao: CallLogBaseDao): Observable<CallLogEntity> {
        return connection.handler.notificationUpdate
                .filter { !it.deleted }
                .flatMapMaybe { newItem -> dao.getByServerId(newItem.serverId, settings.owner).map { localItem -> Pair(newItem, localItem) } }
                .map { it.first.apply { id = it.second.id; callType = if (callType != it.second.callType) CallType.COMPLETED_ELSEWHERE else callType } }
    }

    /**
     * For a sync the server reports as preexisting, two local rows exist: the one already bound to
     * the server id and the client-created one. This method emits only when both rows are found.
     */
    private fun handlePreexistingItems(updates: Observable<CallLogItemUpdate>): Observable<Long> {
        return updates
            .filter { it.preexists }
            .flatMapMaybe {
                baseDao.getByServerId(it.serverId, settings.owner)
                    .flatMap { serverLocal ->
                        baseDao.get(it.clientId, settings.owner, false)
                            .map {
                                // The recording file name moves from the client-created row onto
                                // the server-bound row before the client-created row is removed.
                                serverLocal.recordFileName = it.recordFileName
                                serverLocal
                            }
                    }
                    .map { serverLocal -> Pair(it, serverLocal) }
            }
            .doOnNext {
                Log.d(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Deleting locally created item.")
                // The client-created row is hard-deleted even when the call-type check below
                // filters the pair out.
                hardDelete.delete(it.first.clientId)
            }
            .filter { fromSdkCallType(it.first.state) != it.second.callType }
            .flatMapSingle { (update, entity) ->
                entity.callType = fromSdkCallType(update.state)
                // Call type and duration are updated only when the state reported by the SDK maps
                // to a different call type.
                entity.durationSeconds = update.duration
                baseDao.update(entity).map { entity.serverId }
            }
    }

    /**
     * Handles successful first syncs: the local row takes the server revision and server id, and
     * its unread flag is the inverse of `seen`.
     */
    private fun handleSyncItemUpdate(updates: Observable<CallLogItemUpdate>): Observable<CallLogEntity> {
        return updates
            .filter { !it.deleted && !it.preexists }
            .flatMapMaybe { update ->
                baseDao.get(update.clientId, settings.owner)
                    .flatMapSingle { ent -> baseDao.update(ent.apply { syncRevision = update.revision; serverId = update.serverId; unread = !update.seen }).map { ent } }
                    .toMaybe()
            }
    }

    /**
     * Used for both sync-item and update-item completions; the local deletion runs inside `map`,
     * before the server id is emitted.
     */
    private fun handleItemDeleted(updates: Observable<CallLogItemUpdate>): Observable<Long> {
        return updates
                .filter { it.deleted }
                .map { hardDelete.deleteByServerId(it.serverId); it.serverId }
    }

    /**
     * Emits one list per fetch event, holding only non-deleted items with no local row for that
     * server id. For example, 3 items with 1 already stored give a list of 2. A list can be empty.
     */
    private fun filterNewItems(events: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<List<CallLogEntity>> {
        return events
                .map {
                    it.items
                            .filter { !it.deleted }
                }
                .flatMap {
                    Observable.fromIterable(it)
                            .flatMapMaybe {
                                baseDao.getByServerId(it.serverId, settings.owner)
                                        // An item already stored locally becomes an error so that it is skipped
                                        .map<CallLogEntity> { throw Exception() }
                                        // An item missing locally is passed on as the server sent it
                                        .defaultIfEmpty(it)
                                        .onErrorComplete()
                            }
                            .toList()
                            .toObservable()
                }
    }

    /**
     * Only server items whose local row exists and is not deleted are considered, and only when
     * `unread` or call type differ.
     */
    private fun filterAndMergeRemoteUpdate(events: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<CallLogEntity> {
        return events
                .flatMapIterable { it.items }
                .filter { !it.deleted }
                .flatMapMaybe {
                    baseDao.getByServerId(it.serverId, settings.owner)
                            .filter { !it.deleted }
                            .map { localItem -> Pair(it, localItem) }
                }
                .filter { it.first.unread != it.second.unread || it.first.callType != it.second.callType }
                .map { (sync, local) ->
                    local.unread = sync.unread
                    // Only remote INCOMING over local MISSED changes the call type; any other type
                    // difference syncs just the unread flag.
                    if (sync.callType == CallType.INCOMING && local.callType == CallType.MISSED) {
                        local.callType = CallType.COMPLETED_ELSEWHERE
                        local.durationSeconds = sync.durationSeconds
                    }
                    local
                }
    }

    /**
     * Emits the number of deleted server ids in each fetch event, including 0 when none are
     * deleted.
     */
    private fun handleDeletedItems(events: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<Int> {
        return events
                .map {
                    it.items
                            .filter { it.deleted }
                            .map { it.serverId }
                }
                .map {
                    hardDelete.deleteByServerIdsChunked(it)
                    it.count()
                }
    }

    /**
     * Starts from 0, sets the call history type bits, then adds the feature-utilization bits on
     * top of that result.
     */
    private fun getItemState(entity: CallLogEntity): Int {
        val state = connection.historyBitsHelper.setCallHistoryTypeBitsHelper(toSdkCallType(entity.callType), 0)

        return connection.historyBitsHelper.setCallFeatureUtilizationBitsHelper(utilizationStateFromCallType(entity), state)
    }

    /**
     * The entity must belong to the current owner. If it does not, a lookup by id alone is logged
     * for diagnosis and nothing is sent.
     */
    fun add(id: Long) {
        val entity = baseDao.getBlocking(id, settings.owner)

        if (entity == null) {
            val res = baseDao.getById(id)
            Log.bug(TAG, "ADD: No call log entity with id: " + id + ", alternative query: sameUser: ${res?.provisioningUser == settings.owner} userL: ${res?.provisioningUser?.length} ownerL: userL: ${settings.owner.length} deleted: ${res?.deleted}, acc: ${res?.accountDomain}")
            return
        }

        val syncEntity = SyncEntity(logId = id, action = Action.SYNC_ITEM)
        val request = SyncItemRequest(entity.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta, accounts, deviceInfo))
        // The request is sent before the row is stored, because the row needs the request id that
        // `send` returns.
        syncEntity.requestId = connection.send(request)
        syncEntity.tryCount++

        syncDao.put(syncEntity)
    }

    /**
     * Batch version: missing ids are logged and skipped, and all found entities share one request
     * id, each starting with a try count of 1.
     */
    fun add(ids: List<Long>) {
        val entities = ids.mapNotNull { baseDao.getBlocking(it, settings.owner) ?: run { Log.bug(TAG, "ADD: No call log entity with id: " + it); null } }
        if (entities.isEmpty()) return
        val request = SyncItemsRequest(entities.map { it.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta, accounts, deviceInfo) })
        val requestId = connection.send(request)
        val syncEntity = entities.map { SyncEntity(logId = it.id, requestId = requestId, action = Action.SYNC_ITEM, tryCount = 1) }

        syncDao.put(syncEntity)
    }

    /**
     * Deletes an item on the server, or only locally if it never reached the server.
     */
    fun remove(id: Long) {
        val entity = baseDao.getBlocking(id, settings.owner, true)

        if (entity == null) {
            Log.bug(TAG, "REMOVE: No call log entity with id: " + id)
            return
        }

        // A server id of 0 with a pending SYNC_ITEM row means the item was never synced. It is
        // deleted locally and its sync rows are dropped, with no request.
        if (entity.serverId == 0L) {
            val syncItem = syncDao.getByActionAndLogIdBlocking(id, Action.SYNC_ITEM, settings.owner).blockingGet()
            if (syncItem != null) {
                hardDelete.delete(id)
                syncDao.delete(syncItem.item)
                syncDao.deleteBy(id, Action.MARK_AS_SEEN)
                return
            }
        }

        // Pending mark-as-seen rows are cleared before the deletion is queued.
        syncDao.deletePendingBy(id, Action.MARK_AS_SEEN)

        val syncEntity = SyncEntity(logId = id, action = Action.DELETE_ITEM)
        val request = UpdateItemRequest(entity.serverId, true, true, getItemState(entity), entity.id.toString(), entity.durationSeconds)
        syncEntity.requestId = connection.send(request)
        syncEntity.tryCount++

        syncDao.put(syncEntity)
    }

    /**
     * In this batch form, every found entity with server id 0 is deleted locally, whether or not a
     * SYNC_ITEM row exists. Its sync rows are dropped only when one does.
     */
    fun remove(ids: List<Long>) {
        val entities = ids.mapNotNull {
            val entity = baseDao.getBlocking(it, settings.owner, true)
            if (entity == null) {
                // After logging, the block yields the null entity, so `mapNotNull` drops the
                // missing id.
                Log.bug(TAG, "MARK AS SEEN: No call log entity with id: " + it)
            } else if (entity.serverId == 0L) {
                val syncItem = syncDao.getByActionAndLogIdBlocking(it, Action.SYNC_ITEM, settings.owner).blockingGet()
                hardDelete.delete(it)
                if (syncItem != null) {
                    syncDao.delete(syncItem.item)
                    syncDao.deleteBy(it, Action.MARK_AS_SEEN)
                }
                return@mapNotNull null
            }

            entity
        }

        if (entities.isEmpty()) return

        syncDao.deletePendingBy(ids, Action.MARK_AS_SEEN)

        val request = createUpdateItemsRequest(entities, false, true)
        val requestId = connection.send(request)
        val syncEntity = entities.map { SyncEntity(logId = it.id, requestId = requestId, action = Action.DELETE_ITEM, tryCount = 1) }

        syncDao.put(syncEntity)
    }

    /**
     * An item with server id 0 and a pending SYNC_ITEM row has nothing on the server to mark yet,
     * so the call returns without sending.
     */
    fun markAsSeen(id: Long) {
        val entity = baseDao.getBlocking(id, settings.owner)

        if (entity == null) {
            Log.bug(TAG, "MARK AS SEEN: No call log entity with id: " + id)
            return
        }

        if (entity.serverId == 0L) {
            if (syncDao.getByActionAndLogIdBlocking(id, Action.SYNC_ITEM, settings.owner).blockingGet() != null) return
        }

        val syncEntity = SyncEntity(logId = id, action = Action.MARK_AS_SEEN)
        val request = UpdateItemRequest(entity.serverId, true, false, getItemState(entity), entity.id.toString(), entity.durationSeconds)
        syncEntity.requestId = connection.send(request)
        syncEntity.tryCount++

        syncDao.put(syncEntity)
    }

    /**
     * Batch form: ids that are missing or still awaiting first sync are skipped. Each row is
     * stored separately, so one failed insert does not stop the rest.
     */
    fun markAsSeen(ids: List<Long>) {
        val entities = ids.mapNotNull {
            val entity = baseDao.getBlocking(it, settings.owner)
            if (entity == null) {
                Log.bug(TAG, "MARK AS SEEN: No call log entity with id: " + it)
                return@mapNotNull null
            } else if (entity.serverId == 0L) {
                if (syncDao.getByActionAndLogIdBlocking(entity.id, Action.SYNC_ITEM, settings.owner).blockingGet() != null) return@mapNotNull null
            }

            entity
        }
        if (entities.isEmpty()) return
        val request = createUpdateItemsRequest(entities, true, false)
        val requestId = connection.send(request)
        val syncEntity = entities.map { SyncEntity(logId = it.id, requestId = requestId, action = Action.MARK_AS_SEEN, tryCount = 1) }
        syncEntity.forEach {
            try {
                syncDao.put(it)
            } catch (e: Exception) {
                // A constraint failure, which the log attributes to a call log row that is already
                // gone, is logged and skipped; any other exception propagates.
                if (e is SQLiteConstraintException)  {
                    Log.w(TAG, "Race condition! Parent CallLogEntity is missing. Aborting transaction.")
                } else {
                    throw e
                }
            }
        }
    }

    /**
     * Built fresh from settings on every access, so it always reflects the current URL and logging
     * flag.
     */
    private val webSocSettings: WebSocketSettings
        get() {
            return WebSocketSettings().apply {
                webSocketURL = settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
                isLogJSONPayload = settings.getBool(ESetting.MaxLogging)
            }
        }

    /**
     * Built fresh on every access. If reading the hashed device id throws a SecurityException, the
     * hash is left unset and the rest is still filled in.
     */
    private val deviceInfo: Remotesync.ClientDeviceInfo
        get() {
            val device = Remotesync.ClientDeviceInfo()
            try {
                device.clientDeviceHash = Utils.System.getHashedDeviceId(context)
            } catch (e: SecurityException) {
                Log.e(TAG, "Currently, application will not be entered without phone permission: $e")
            }
            device.clientDeviceName = Utils.getDevice(context).deviceModelVerbose
            device.clientDevicePlatform = "Android"

            return device
        }

    fun getAccounts(): IAccounts { return this.accounts }

    /**
     * The connection is disposed first, then every subscription made during construction is
     * cleared.
     */
    fun dispose() {
        Log.d(TAG, "Disposing call log remote storage inner module")

        connection.dispose()
        disposable.clear()
    }

}
