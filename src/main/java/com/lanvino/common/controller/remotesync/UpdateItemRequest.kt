/*
 * Describes one item update. Any optional fields left out default to an empty client id and to
 * zero duration and timestamps.
 */
package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync

data class UpdateItemRequest(
    val serverId: Long,
    val isRead: Boolean,
    val isDeleted: Boolean,
    val state: Int,
    val clientId: String = "",
    val callDuration: Int = 0,
    val deliveryTimestamp: Long = 0,
    val readTimestamp: Long = 0
) : SyncRequest {
    override fun send(sync: SipRemoteSync): Long {
        // The order changes here: clientId goes second, right after serverId, unlike its place in
        // the constructor.
        return sync.updateItem(serverId, clientId, isRead, isDeleted, state, callDuration, deliveryTimestamp, readTimestamp)
    }
}
