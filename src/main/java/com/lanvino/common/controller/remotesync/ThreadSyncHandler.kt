/*
 * Wraps a remote sync handler so that its callbacks run on a chosen executor instead of the thread
 * that delivers them. Each override captures the same sync and event objects in a lambda and
 * passes that task to executor.execute. With a same-thread executor the wrapped handler runs
 * inline; otherwise this callback may return before the handler runs, and the order of events
 * depends on the executor. Only the connection state callback also runs the base class version
 * first.
 */
package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import java.util.concurrent.Executor

/**
 * Forwards every remote sync callback to [handler], running it on [executor].
 */
class ThreadSyncHandler(private val handler: SipRemoteSyncHandler, private val executor: Executor) :
    SyncHandler() {
    /**
     * The lambda captures the event as is, so the wrapped handler gets the same instances the SDK
     * passed in, possibly after this method has already returned.
     */
    override fun onSyncItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.SyncItemsCompleteEvent) {
        executor.execute{ handler.onSyncItemsComplete(sync, event) }

    }

    override fun onFetchConversationComplete(
        sync: SipRemoteSync,
        event: RemoteSyncEvents.FetchConversationsCompleteEvent
    ) {
        executor.execute{ handler.onFetchConversationComplete(sync, event) }
    }

    override fun onConnectionState(sync: SipRemoteSync, event: RemoteSyncEvents.ConnectionStateEvent) {
        // The base class version runs synchronously on the delivering thread before the task is
        // queued, so whatever it does comes before the wrapped handler's call.
        super.onConnectionState(sync, event)
        executor.execute{ handler.onConnectionState(sync, event) }
    }

    override fun onSetAccounts(sync: SipRemoteSync, event: RemoteSyncEvents.SetAccountsEvent) {
        executor.execute{ handler.onSetAccounts(sync, event) }

    }

    override fun onUpdateItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemsCompleteEvent) {
        executor.execute{ handler.onUpdateItemsComplete(sync, event) }
    }

    /**
     * Unlike the other overrides, this one takes a nullable sync and event and passes them on
     * unchanged, so the wrapped handler must cope with nulls.
     */
    override fun onNotificationUpdate(sync: SipRemoteSync?, event: RemoteSyncEvents.NotificationUpdateEvent?) {
        executor.execute{ handler.onNotificationUpdate(sync, event) }
    }

    override fun onUpdateItemComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemCompleteEvent) {
        executor.execute{ handler.onUpdateItemComplete(sync, event) }
    }

    override fun onMessageCount(sync: SipRemoteSync, event: RemoteSyncEvents.MessageCountEvent) {
        executor.execute{ handler.onMessageCount(sync, event) }
    }

    override fun onConversationUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ConversationUpdatedEvent) {
        executor.execute{ handler.onConversationUpdated(sync, event) }
    }

    /**
     * If executor.execute rejects the task, the exception is raised on the calling thread and the
     * wrapped handler never sees this error.
     */
    override fun onError(sync: SipRemoteSync, event: RemoteSyncEvents.OnErrorEvent) {
        executor.execute{ handler.onError(sync, event) }
    }

    override fun onTimestampDelta(sync: SipRemoteSync, event: RemoteSyncEvents.TimestampDeltaEvent) {
        executor.execute{ handler.onTimestampDelta(sync, event) }
    }

    override fun onFetchRangeComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchRangeCompleteEvent) {
        executor.execute{ handler.onFetchRangeComplete(sync, event) }
    }

    override fun onItemsUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ItemsUpdatedEvent) {
        executor.execute{ handler.onItemsUpdated(sync, event) }
    }
}
