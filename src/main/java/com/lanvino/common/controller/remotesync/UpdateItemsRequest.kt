package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync

/** Marks the items read and/or deleted; [accounts], [itemTypes] and [serverIds] run in parallel. */
data class UpdateItemsRequest(
    val accounts: List<String>,
    val itemTypes: List<Int>,
    val conversationIds: List<String>,
    val serverIds: List<Long>,
    val read: Boolean,
    val delete: Boolean
) : SyncRequest {
    override fun send(sync: SipRemoteSync) = sync.updateItems(accounts, itemTypes, conversationIds, serverIds, read, delete)
}
