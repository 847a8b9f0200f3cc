/*
 * Turns the SDK's connection-state callbacks into an Rx stream, mapping each event's numeric state
 * to an ERemoteSyncState for subscribers of connection.
 */
package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Base of the app's remote sync handlers: publishes the connection state. */
abstract class SyncHandler : SipRemoteSyncHandler {
    class ConnectionState(val currentState: ERemoteSyncState)

    private val connectionSubject = PublishSubject.create<ConnectionState>().toSerialized()

    open val connection: Observable<ConnectionState> get() = connectionSubject

    /**
     * The number indexes entries directly, so the enum must keep the SDK's order; a value outside
     * 0..3 throws.
     */
    override fun onConnectionState(sync: SipRemoteSync, event: RemoteSyncEvents.ConnectionStateEvent) =
        connectionSubject.onNext(ConnectionState(ERemoteSyncState.entries[event.currentState]))
}
