/*
 * Wraps one SDK fetchRangeRevision call as a SyncRequest, so RemoteSyncConnection.send can issue
 * it like any other request and return the id its answer will carry.
 */
package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync

/** Fetches the items of [account] with a revision in [lowestRevision]..[highestRevision] (0: open end). */
data class FetchRangeRevisionRequest(
    val lowestRevision: Long,
    val highestRevision: Long,
    val itemTypes: List<Int>,
    val conversationId: String,
    val account: String,
    val includeDeleted: Boolean,
    val count: Int,
    val offset: Int,
    val ascending: Boolean
) : SyncRequest {
    override fun send(sync: SipRemoteSync) = sync.fetchRangeRevision(
        lowestRevision, highestRevision, itemTypes, conversationId, account, includeDeleted, count, offset, ascending)
}
