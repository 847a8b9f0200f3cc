/*
 * Ties XMPP SDK file transfers to one-on-one messages: each outgoing offer or incoming file gets a
 * message, and the transfers map links the account and the SDK's transfer id to that message's id.
 * bind must be called for each account so that its Handler records incoming files and turns state
 * events into message statuses; a final state removes the link. accept, reject and retry find the
 * transfer through that map, so they act only on transfers known in this run. The init block marks
 * transfers left unfinished by an earlier run as failed.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import com.counterpath.sdk.XmppFileTransferApi
import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.messagingandpresence.MessagingAndPresence
import com.lanvino.common.xmpp.XmppSdk
import io.reactivex.Single
import java.io.File
import java.util.UUID

/**
 * XMPP file transfer of one-on-one conversations. Each file is a message whose status follows the transfer (see
 * ImStatusData: offered, receiving, complete, rejected, failed); received files go to the app's download folder.
 * Transfers do not outlive the app: those still under way at start are marked failed.
 */
class FileTransferApi(
    private val context: Context,
    private val imData: ImData,
    private val chatApi: () -> ChatApi,
    private val messagingAndPresence: MessagingAndPresence
) {
    /** (account identifier, transfer id) to message id, for the transfers under way. */
    private val transfers = HashMap<Pair<String, Long>, Long>()

    val enabled: Boolean get() = messagingAndPresence.isIMEnabled

    /**
     * Falls back to the internal files folder when getExternalFilesDir gives null.
     */
    val downloadFolder: File get() = File(context.getExternalFilesDir(null) ?: context.filesDir, "Downloads")

    init {
        imData.getUnfinishedFileTransfers().forEach {
            // Counts any status at or above OUTGOING_FT_WAITING as outgoing, the same test the
            // Handler uses.
            it.status = if (it.status >= ImStatusData.OUTGOING_FT_WAITING) ImStatusData.OUTGOING_FT_FAILED else ImStatusData.INCOMING_FT_FAILED
            imData.updateMessageNotSyncedSynchronously(it)
        }
    }

    internal fun bind(account: Account, sdk: XmppSdk) = sdk.fileTransfer.addHandler(Handler(account))

    /**
     * Pairs the account identifier with its file transfer API; the result is null when the
     * conversation has no account or the account has no XMPP SDK.
     */
    private fun api(conversation: ImConversationData) = chatApi().accountOf(conversation)?.let { account ->
        chatApi().xmppSdk(account)?.fileTransfer?.let { account.identifier to it }
    }

    /** One-on-one XMPP conversations whose account is connected. */
    fun canSendAFile(conversation: Conversation): Boolean =
        conversation is Conversation.OneOnOne && conversation.entity.kind == ImConversationData.Kind.Xmpp &&
            chatApi().accountOf(conversation.entity)?.isActive == true

    /** Offers each file; false when one could not be offered. */
    fun sendFiles(files: List<FileInfo>, conversation: ImConversationData): Single<Boolean> = Single.fromCallable {
        // Uses map rather than all, so every file is offered even after one fails; a content Uri
        // that cannot be read counts as a failure. An empty list gives true.
        files.map { file -> file.localPath(context)?.let { send(conversation, File(it)) } ?: false }.all { it }
    }

    /**
     * Goes the same way as sendFiles, so each image is still a transfer of its own.
     */
    fun sendImagesAsSingleTransfer(images: List<FileInfo>, conversation: ImConversationData): Single<Boolean> = sendFiles(images, conversation)

    private fun send(conversation: ImConversationData, file: File): Boolean {
        val message = InstantMessageData(conversation.id, UUID.randomUUID().toString(), ImStatusData.OUTGOING_FT_WAITING, file.name,
            System.currentTimeMillis()).apply { filePath = file.path; fileSize = file.length() }
        // The message is stored before the offer, so its id is there for the transfers map.
        imData.addMessageBlocking(message, false)
        return offer(conversation, message)
    }

    private fun offer(conversation: ImConversationData, message: InstantMessageData): Boolean {
        // With no API, the pair (null, null) is destructured, so both checks below see null.
        val (account, api) = api(conversation) ?: (null to null)
        if (api == null || account == null) {
            message.status = ImStatusData.OUTGOING_FT_FAILED
            imData.updateMessageNotSyncedSynchronously(message)
            return false
        }
        // The account is part of the key because the Handler looks transfers up by account
        // identifier and transfer id.
        synchronized(transfers) { transfers[account to api.sendFile(BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey).orEmpty(), message.filePath)] = message.id }
        return true
    }

    /**
     * Searches by value; the result is null once the transfer has ended or when this run never saw
     * it.
     */
    private fun transferOf(message: InstantMessageData) = synchronized(transfers) { transfers.entries.firstOrNull { it.value == message.id }?.key }

    /** Receives an offered file into the download folder. */
    fun acceptMessage(message: InstantMessageData) {
        val id = transferOf(message) ?: return
        val conversation = imData.getConversationById(message.conversationId) ?: return
        message.status = ImStatusData.INCOMING_FT_RECEIVING
        imData.updateMessageNotSyncedSynchronously(message)
        // The status is set to receiving before the accept call.
        api(conversation)?.second?.accept(id.second, downloadFolder.path)
    }

    /** Declines an offered file, or withdraws an own offer. */
    fun rejectMessage(message: InstantMessageData) {
        val id = transferOf(message) ?: return
        val api = imData.getConversationById(message.conversationId)?.let { api(it)?.second } ?: return
        // An own offer still waiting is cancelled; any other known transfer is rejected.
        if (message.status == ImStatusData.OUTGOING_FT_WAITING) api.cancel(id.second) else api.reject(id.second)
    }

    /** Offers a failed or rejected outgoing file again. */
    fun retryTransfer(message: InstantMessageData) {
        val conversation = imData.getConversationById(message.conversationId) ?: return
        message.status = ImStatusData.OUTGOING_FT_WAITING
        imData.updateMessageNotSyncedSynchronously(message)
        // offer records a new link; the old transfer's link was removed by its final state event.
        offer(conversation, message)
    }

    private inner class Handler(private val account: Account) : XmppFileTransferHandler {
        override fun onIncomingFile(api: XmppFileTransferApi, event: XmppFileTransferApi.IncomingFileEvent) {
            // Finds or makes the conversation with the sender on this account.
            val conversation = chatApi().conversationWith(account, ChatType.XMPP, event.from, "")
            val message = InstantMessageData(conversation.id, UUID.randomUUID().toString(), ImStatusData.INCOMING_FT_UNREAD, event.fileName,
                System.currentTimeMillis()).apply { fileSize = event.fileSize }
            imData.addMessageBlocking(message)
            synchronized(transfers) { transfers[account.identifier to event.transferId] = message.id }
        }

        override fun onFileTransferState(api: XmppFileTransferApi, event: XmppFileTransferApi.FileTransferStateEvent) {
            val key = account.identifier to event.transferId
            // WAITING keeps the link because more events follow; any other state is final and
            // removes it, so a repeated final event finds nothing.
            val id = synchronized(transfers) { if (event.state == XmppFileTransferApi.WAITING) transfers[key] else transfers.remove(key) }
            val message = id?.let { imData.getMessageById(it) } ?: return
            val outgoing = message.status >= ImStatusData.OUTGOING_FT_WAITING
            message.status = when (event.state) {
                // Returns before the message is changed or saved.
                XmppFileTransferApi.WAITING -> return
                XmppFileTransferApi.COMPLETED -> if (outgoing) ImStatusData.OUTGOING_FT_COMPLETE else ImStatusData.INCOMING_FT_COMPLETE
                XmppFileTransferApi.REJECTED -> if (outgoing) ImStatusData.OUTGOING_FT_REJECTED else ImStatusData.INCOMING_FT_REJECTED
                else -> if (outgoing) ImStatusData.OUTGOING_FT_FAILED else ImStatusData.INCOMING_FT_FAILED
            }
            // Only a completed incoming file takes its path from the event; an outgoing message
            // keeps its source path.
            if (!outgoing && event.state == XmppFileTransferApi.COMPLETED) message.filePath = event.path
            imData.updateMessageNotSyncedSynchronously(message)
        }
    }
}
