package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/** Where ImData sends the changes of one-on-one messages, to keep a copy elsewhere (the sync server). */
interface SyncModule {
    /** How to reach the local storage; given again when the owner changes. */
    fun initStorage(provider: () -> ImLocalStorage)

    fun execute(task: SyncTask)
}

/** A change for the remote copy. */
sealed class SyncTask

data class AddImItem(val message: InstantMessageData) : SyncTask()
data class UpdateOutgoingImStatus(val message: InstantMessageData) : SyncTask()
data class UpdateImsAsSeen(val messages: List<InstantMessageData>) : SyncTask()
data class RemoveImItems(val messages: List<InstantMessageData>) : SyncTask()
data class UpdateConAsSeen(val conversation: ImConversationData) : SyncTask()
data class RemoveConItem(val conversation: ImConversationData) : SyncTask()
/** A page of older messages is wanted: [count] from [offset] (newest first). */
data class FetchMoreMessages(val conversation: ImConversationData, val offset: Int, val count: Int, val firstPage: Boolean) : SyncTask()
