/*
 * Holds the fields for one conversation update and passes them to updateConversation on the sync
 * object.
 */
package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync

data class UpdateConversationRequest(
    val accountSync: String,
    val conversationID: String,
    val hiClientCreatedTime: Long,
    val areItemsRead: Boolean,
    val isDeleted: Boolean
) : SyncRequest {
    /**
     * The Long from the sync object is returned unchanged to the caller.
     */
    override fun send(sync: SipRemoteSync): Long {
        return sync.updateConversation(
            accountSync,
            conversationID,
            hiClientCreatedTime,
            areItemsRead,
            isDeleted
        )
    }
}
