package com.lanvino.common.controller.im.remotestorage.xmppsync

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import io.reactivex.Observable

/** The sync of instant messages as the screens show it: one state for all connections, and whether one fails. */
class XmppSyncUiHelper(private val sync: XmppRemoteSync) {
    /** Failed when one connection failed, else Connecting when one connects, else Connected when all are (and there are). */
    val mergedState: Observable<ERemoteSyncState>
        get() = sync.connectionStates.map { merge(it.values) }.distinctUntilChanged()

    fun anyConnectionFailing(accounts: IAccounts): Boolean =
        sync.currentStates.any { (identifier, state) -> state == ERemoteSyncState.Failed && accounts.getAccount(identifier) != null }

    private fun merge(states: Collection<ERemoteSyncState>) = when {
        ERemoteSyncState.Failed in states -> ERemoteSyncState.Failed
        ERemoteSyncState.Connecting in states -> ERemoteSyncState.Connecting
        states.isNotEmpty() && states.all { it == ERemoteSyncState.Connected } -> ERemoteSyncState.Connected
        else -> ERemoteSyncState.Disconnected
    }
}
