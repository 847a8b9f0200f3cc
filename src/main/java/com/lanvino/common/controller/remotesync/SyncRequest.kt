package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync

/** A request to the sync server. */
interface SyncRequest {
    /** Sends it; the request id its answer or error will carry. */
    fun send(sync: SipRemoteSync): Long
}
