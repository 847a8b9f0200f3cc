/*
 * Turns the SDK's call history sync callbacks into Rx streams. Each callback converts the SDK
 * items into a CallLogItemUpdate or CallLogEntity and pushes them onto a private PublishSubject.
 * The matching public stream then delivers them on the given scheduler. onTimestampDelta stores
 * the server/client clock offset, and toEntity subtracts it to get each entry's date. A fetch or
 * push that arrives before the first delta event keeps server time. The subjects do not replay, so
 * a subscriber sees only events that come after it subscribes.
 */
package com.lanvino.common.controller.calllog.remote

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import com.lanvino.common.controller.remotesync.SyncHandler
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.PublishSubject

/**
 * Turns the call history sync events into streams observed on [scheduler]; server items become call log entries of
 * the current owner. The connection state (base class) comes on the SDK thread. Other devices' pushes carry no device
 * of origin with this SDK, so [clientDeviceHash] is not needed to tell them apart.
 */
class CallLogSyncHandler(
    private val settings: Settings,
    @Suppress("UNUSED_PARAMETER") clientDeviceHash: String?,
    private val scheduler: Scheduler
) : SyncHandler() {
    /**
     * The result of a batch read/delete request, matched to its caller by requestId, for the
     * serverIds it covered.
     */
    class UpdateItemsComplete(val requestId: Long, val read: Boolean, val delete: Boolean, val serverIds: List<Long>)
    /**
     * The same flags and ids as UpdateItemsComplete but with no request id, as another device
     * caused the change.
     */
    class ItemsUpdate(val read: Boolean, val deleted: Boolean, val serverIds: List<Long>)
    /**
     * Only the request id is kept, so a listener can tell which request failed but not why.
     */
    class Error(val requestId: Long)

    /** Server time minus client time, ms. */
    @Volatile var timestampDelta = 0L
        /**
         * onTimestampDelta is the only writer, on the SDK thread. For example, a server running
         * 1000 ms ahead gives 1000, and a server time of 51000 becomes a client date of 50000.
         */
        private set

    /**
     * These are hot subjects: an event pushed before anyone subscribes is lost, not buffered.
     */
    private val syncItems = PublishSubject.create<CallLogItemUpdate>()
    private val updateItem = PublishSubject.create<CallLogItemUpdate>()
    private val fetchRange = PublishSubject.create<FetchRangeCompleteEvent<CallLogEntity>>()
    private val updateItems = PublishSubject.create<UpdateItemsComplete>()
    private val errors = PublishSubject.create<Error>()
    private val pushedItems = PublishSubject.create<CallLogEntity>()
    private val pushedUpdates = PublishSubject.create<ItemsUpdate>()

    /**
     * observeOn moves delivery off the SDK callback thread, so onNext in the callbacks returns
     * without running subscriber code.
     */
    val syncItemCompleted: Observable<CallLogItemUpdate> = syncItems.observeOn(scheduler)
    val updateItemCompleted: Observable<CallLogItemUpdate> = updateItem.observeOn(scheduler)
    val fetchRangeCompleted: Observable<FetchRangeCompleteEvent<CallLogEntity>> = fetchRange.observeOn(scheduler)
    val updateItemsCompleted: Observable<UpdateItemsComplete> = updateItems.observeOn(scheduler)
    val error: Observable<Error> = errors.observeOn(scheduler)
    /** Items another device synced or changed, one by one. */
    val notificationUpdate: Observable<CallLogEntity> = pushedItems.observeOn(scheduler)
    /** Batch changes another device made. */
    val notificationUpdates: Observable<ItemsUpdate> = pushedUpdates.observeOn(scheduler)

    /**
     * A clientId that is not a decimal Long, for example an empty one, becomes 0.
     */
    private fun RemoteSyncItem.toUpdate(preexists: Boolean) = CallLogItemUpdate(
        itemDeleted, preexists, clientId.toLongOrNull() ?: 0, serverId, revision, itemRead, state, callDuration)

    private fun RemoteSyncItem.toEntity() = CallLogEntity(
        provisioningUser = settings.owner,
        number = remoteAddress.substringBefore('@'),
        remoteDomain = remoteAddress.substringAfter('@', ""),
        remoteDisplayName = displayName,
        accountDomain = account,
        callType = fromSdkCallType(state),
        date = clientCreatedTime - timestampDelta,
        durationSeconds = callDuration,
        unread = !itemRead,
        serverId = serverId,
        syncRevision = revision,
        deleted = itemDeleted)

    override fun onTimestampDelta(sync: SipRemoteSync, event: RemoteSyncEvents.TimestampDeltaEvent) {
        timestampDelta = event.timestampDelta
    }

    /**
     * Emits one update per result, each carrying its own preexists flag.
     */
    override fun onSyncItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.SyncItemsCompleteEvent) =
        event.results.forEach { syncItems.onNext(it.item.toUpdate(it.preexists)) }

    /**
     * A single-item update always reports preexists as false.
     */
    override fun onUpdateItemComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemCompleteEvent) =
        updateItem.onNext(event.item.toUpdate(false))

    /**
     * The whole fetched range goes out as one event, so subscribers get the batch at once.
     */
    override fun onFetchRangeComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchRangeCompleteEvent) =
        fetchRange.onNext(FetchRangeCompleteEvent(event.items.map { it.toEntity() }))

    override fun onUpdateItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemsCompleteEvent) =
        updateItems.onNext(UpdateItemsComplete(event.requestID, event.isRead, event.isDeleted, event.serverIds))

    /**
     * The parameters are nullable here, and a null event or item list emits nothing.
     */
    override fun onNotificationUpdate(sync: SipRemoteSync?, event: RemoteSyncEvents.NotificationUpdateEvent?) {
        event?.items?.forEach { pushedItems.onNext(it.toEntity()) }
    }

    override fun onItemsUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ItemsUpdatedEvent) =
        pushedUpdates.onNext(ItemsUpdate(event.isRead, event.isDeleted, event.serverIds))

    override fun onError(sync: SipRemoteSync, event: RemoteSyncEvents.OnErrorEvent) = errors.onNext(Error(event.requestID))
}
