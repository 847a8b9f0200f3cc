/*
 * Sends a batch of items in one syncItems call and returns its request id.
 */
package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.pb.Remotesync

data class SyncItemsRequest(val items: List<Remotesync.RemoteSyncItem>) : SyncRequest {
    override fun send(sync: SipRemoteSync) = sync.syncItems(items)
}
