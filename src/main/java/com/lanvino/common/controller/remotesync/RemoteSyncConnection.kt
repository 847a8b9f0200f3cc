package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.WebSocketSettings

/** One connection to the sync server; its events go to [handler]. */
class RemoteSyncConnection<H : SipRemoteSyncHandler>(syncApi: SipRemoteSyncApi, val handler: H) {
    class Settings(
        val webSocketSettings: WebSocketSettings,
        val deviceInfo: Remotesync.ClientDeviceInfo,
        val password: String,
        val accounts: List<SyncAccount>
    )

    private val sync = syncApi.create().apply { addHandler(handler) }

    /** The accounts synced, as last configured. */
    var accounts: List<SyncAccount> = emptyList()
        private set

    val historyBitsHelper = CallHistoryBits

    fun configure(settings: Settings) {
        accounts = settings.accounts
        sync.configure(settings.webSocketSettings, settings.deviceInfo, settings.password)
        sync.setAccounts(accounts.map { it.account })
    }

    fun connect() = sync.connect()

    fun disconnect() = sync.disconnect()

    fun dispose() {
        sync.removeHandler(handler)
        sync.destroy()
    }

    /** Sends the request; its id. */
    fun send(request: SyncRequest) = request.send(sync)
}

/**
 * The state of a call history item on the server: the call type in the low byte, the features the call used (e.g.
 * a conference) in the next.
 */
object CallHistoryBits {
    fun setCallHistoryTypeBitsHelper(type: Int, state: Int) = (state and 0xFF.inv()) or (type and 0xFF)

    fun setCallFeatureUtilizationBitsHelper(utilization: Int, state: Int) = (state and 0xFF00.inv()) or ((utilization and 0xFF) shl 8)

    fun getCallHistoryType(state: Int) = state and 0xFF

    fun getCallFeatureUtilization(state: Int) = (state shr 8) and 0xFF
}
