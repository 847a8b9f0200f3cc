/*
 * Turns local files into file-share chat messages and sends each one once its HTTP upload through
 * the account's XMPP SDK has finished. uploadFiles, or retryUpload for a failed message, checks
 * the account, the upload service and each file. It then stores an outgoing message in the sending
 * state, starts the SDK upload and lists it in uploads under the upload's handle. One shared
 * handler, added once per upload API, takes the SDK's state event: on DONE it rewrites the message
 * text with the returned URL and sends it, otherwise it marks the message failed. In both cases
 * the entry then leaves the map, and every change to the map goes through changed, which pushes a
 * fresh snapshot to flowable.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import android.net.Uri
import com.counterpath.sdk.XmppHttpUpload
import com.counterpath.sdk.XmppHttpUploadApi
import com.counterpath.sdk.handler.XmppHttpUploadHandler
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.AccountsFlowable
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Sends files by HTTP upload to the XMPP server of the conversation's account: each file becomes a file-share
 * message, "cp-file-share://?name=<file>&uri=<where to fetch it>", sent once the upload is done. The message shows
 * as sending while the upload runs, and as failed when it fails (it can be retried) or is cancelled.
 */
class FileUpload(
    private val context: Context,
    private val imData: ImData,
    private val chatApi: () -> ChatApi,
    private val accounts: IAccounts,
    accountsFlowable: AccountsFlowable
) {
    /**
     * One listed transfer, keyed in uploads by the handle of fileTransfer; entries are replaced
     * with new instances, never changed in place.
     */
    class Upload(val messageId: ConversationMessageId, val conversation: Conversation, val stage: Stage, val fileTransfer: XmppHttpUpload) {
        enum class Stage { Uploading, Uploaded, Failed }
    }

    /**
     * Result of tryParseMetadata; uri is empty for a message whose upload has not finished,
     * because addMessage writes the link with an empty uri.
     */
    data class Metadata(val filename: String, val uri: String)

    /**
     * OK only when every file was started; FilesFailed lists just the refused files, while the
     * other files of the same call are already uploading.
     */
    sealed class InitiateUploadResult {
        object OK : InitiateUploadResult()
        class AccountNotReady(val message: String) : InitiateUploadResult()
        class ServiceNotReady(val message: String) : InitiateUploadResult()
        class FilesFailed(val fails: List<Fail>) : InitiateUploadResult() {
            class Fail(val filePath: FileInfo, val reason: Reason) {
                sealed class Reason(val message: String) {
                    class FileDoesNotExist(message: String) : Reason(message)
                    class FileTooBig(message: String) : Reason(message)
                }
            }
        }
    }

    /**
     * Upload handle to transfer; cancelUpload takes the same handle, and only changed modifies
     * this map.
     */
    private val uploads = ConcurrentHashMap<Int, Upload>()
    /**
     * Starts with an empty list so a new subscriber gets a value at once; toSerialized keeps
     * onNext calls from different callers in order.
     */
    private val processor = BehaviorProcessor.createDefault<Collection<Upload>>(emptyList()).toSerialized()
    /**
     * Upload APIs that already carry handler; Set.add returns false for one already present, so
     * addHandler runs once per API.
     */
    private val bound = ConcurrentHashMap.newKeySet<XmppHttpUploadApi>()

    /** The uploads now, then after each change. */
    val flowable: Flowable<Collection<Upload>> get() = processor.onBackpressureLatest()

    /**
     * A copy of the values, so a snapshot already sent to processor does not change when the map
     * does later.
     */
    val currentState: Collection<Upload> get() = uploads.values.toList()

    /** Whether some account can upload, after each change of the accounts. */
    val readyToUploadStateFlow: Flow<Boolean> = accountsFlowable.stateFlow.map { data -> data.accounts.any { readyToUpload(it) } }

    /**
     * Null when chatApi gives no XMPP SDK for the account or that SDK has no httpUpload.
     */
    private fun api(account: Account) = chatApi().xmppSdk(account)?.httpUpload

    /** A connected XMPP account whose server takes uploads. */
    fun readyToUpload(account: Account): Boolean = account.type == EAccountType.Xmpp && account.isActive && api(account)?.isAvailable == true

    /**
     * One-on-one asks ChatApi; a chat room takes the XMPP account whose user@domain, after
     * ImpsUtils.removePortFromDomain, equals the room's accountId ignoring case.
     */
    private fun accountOf(conversation: Conversation): Account? = when (conversation) {
        is Conversation.OneOnOne -> chatApi().accountOf(conversation.entity)
        is Conversation.ChatRoom -> accounts.getAccount {
            it.type == EAccountType.Xmpp && ImpsUtils.removePortFromDomain(it.userAtDomain).equals(conversation.entity.accountId, ignoreCase = true)
        }
    }

    /**
     * False when no account is found for the conversation.
     */
    fun canSendAFile(conversation: Conversation): Boolean = accountOf(conversation)?.let { readyToUpload(it) } == true

    /**
     * Errors stop the whole call: a missing or inactive account gives AccountNotReady, an account
     * that fails readyToUpload gives ServiceNotReady. Files are then handled one at a time and
     * each either fails or starts. An empty list returns OK and sends nothing.
     */
    fun uploadFiles(conversation: Conversation, files: List<FileInfo>): InitiateUploadResult {
        val account = accountOf(conversation)?.takeIf { it.isActive }
            ?: return InitiateUploadResult.AccountNotReady(context.getString(R.string.tUploadAccountNotReady))
        val api = api(account)?.takeIf { readyToUpload(account) }
            ?: return InitiateUploadResult.ServiceNotReady(context.getString(R.string.tUploadServiceNotReady))
        val fails = ArrayList<InitiateUploadResult.FilesFailed.Fail>()
        files.forEach { info ->
            val file = info.localPath(context)?.let { File(it) }
            when {
                // file is null when localPath gives no path; a directory also fails isFile.
                file == null || !file.isFile -> fails.add(InitiateUploadResult.FilesFailed.Fail(info,
                    InitiateUploadResult.FilesFailed.Fail.Reason.FileDoesNotExist(context.getString(R.string.tUploadFileMissing, info.pathOrUriAsString))))
                // Strict comparison: with maxFileSize 10485760, a file of exactly 10485760 bytes
                // uploads and one of 10485761 is refused.
                file.length() > api.maxFileSize -> fails.add(InitiateUploadResult.FilesFailed.Fail(info,
                    InitiateUploadResult.FilesFailed.Fail.Reason.FileTooBig(context.getString(R.string.tUploadFileTooBig, file.name))))
                else -> upload(api, conversation, addMessage(conversation, file), file)
            }
        }
        // A mix of started and refused files still returns FilesFailed, listing only the refused
        // ones.
        return if (fails.isEmpty()) InitiateUploadResult.OK else InitiateUploadResult.FilesFailed(fails)
    }

    /** Uploads the file of a failed file-share message again; the reason it cannot, or null. */
    fun retryUpload(conversation: Conversation, message: ConversationMessage): String? {
        // There is no separate AccountNotReady case: a missing account also yields the
        // service-not-ready text.
        val account = accountOf(conversation)
        val api = account?.let { api(it) }?.takeIf { readyToUpload(account) } ?: return context.getString(R.string.tUploadServiceNotReady)
        // The path comes straight from pathOrUriAsString, not from localPath as in uploadFiles;
        // message.text, the file-share link, fills the error string.
        val file = message.fileInfo?.pathOrUriAsString?.let { File(it) }?.takeIf { it.isFile }
            ?: return context.getString(R.string.tUploadFileMissing, message.text)
        // Set to sending before the upload starts, so the message stops showing as failed; upload
        // reuses the same message id, so the link lands in that message.
        setStatus(message, ImStatusData.OUTGOING_SENDING)
        upload(api, conversation, message.id, file)
        return null
    }

    /**
     * Ignores an unknown handle or a conversation with no account. The entry is not removed here:
     * only the handler and changed callers remove entries.
     */
    fun cancelUpload(handle: Int) {
        val upload = uploads[handle] ?: return
        api(accountOf(upload.conversation) ?: return)?.cancel(upload.fileTransfer)
    }

    /**
     * Matches by equality of message ids and cancels each matching upload through its SDK handle.
     */
    fun handleMessagesDeleted(ids: List<ConversationMessageId.OneOnOneId>) =
        uploads.values.filter { it.messageId in ids }.forEach { cancelUpload(it.fileTransfer.handle()) }

    /**
     * The text starts as a link with an empty uri, so the message shows the file name while
     * uploading. Each message gets a random UUID as external id, and the chat-room message is
     * stored already read. Returns the new id for the Upload entry.
     */
    private fun addMessage(conversation: Conversation, file: File): ConversationMessageId {
        val text = link(file.name, "")
        return when (conversation) {
            is Conversation.OneOnOne -> InstantMessageData(conversation.entity.id, UUID.randomUUID().toString(), ImStatusData.OUTGOING_SENDING,
                text, System.currentTimeMillis()).apply { filePath = file.path }.let {
                imData.addMessageBlocking(it, false)
                ConversationMessageId.OneOnOneId(it.id)
            }
            is Conversation.ChatRoom -> imData.chatRepo.addMessage(Message(chatId = conversation.entity.id, remoteAddress = conversation.entity.accountId,
                text = text, externalId = UUID.randomUUID().toString(), status = ImStatusData.OUTGOING_SENDING,
                readState = MessageReadState.READ, filePath = file.path)).let { ConversationMessageId.ChatRoomId(it.id) }
        }
    }

    /**
     * The message must exist before this call, since the handler drops events whose message it
     * cannot load.
     */
    private fun upload(api: XmppHttpUploadApi, conversation: Conversation, messageId: ConversationMessageId, file: File) {
        if (bound.add(api)) api.addHandler(handler)
        // the handler waits for the upload to be listed
        synchronized(uploads) {
            // Holding the lock from the start of the upload until the entry is put makes the
            // handler's lookup wait for it.
            val upload = api.upload(file.path)
            // changed runs inside the lock, so the published snapshot already holds the new entry.
            changed { uploads[upload.handle()] = Upload(messageId, conversation, Upload.Stage.Uploading, upload) }
        }
    }

    /**
     * Mutates the entity in place, then writes it through the store that matches the message type.
     */
    private fun setStatus(message: ConversationMessage, status: Int) = when (message) {
        is ConversationMessage.OneOnOne -> imData.updateMessageNotSyncedSynchronously(message.entity.apply { this.status = status })
        is ConversationMessage.ChatRoom -> imData.chatRepo.updateMessages(listOf(message.entity.apply { this.status = status }))
    }

    /**
     * One handler serves every bound API and picks its upload by the event's handle.
     */
    private val handler = object : XmppHttpUploadHandler {
        override fun onUploadState(api: XmppHttpUploadApi, event: XmppHttpUploadApi.UploadStateEvent) {
            // An event for a handle that is not listed is ignored.
            val upload = synchronized(uploads) { uploads[event.upload.handle()] } ?: return
            // A message deleted during the upload only drops the entry; nothing is sent.
            val message = imData.getMessage(upload.messageId) ?: return changed { uploads.remove(event.upload.handle()) }
            // Any state other than DONE, a cancel included, marks the message OUTGOING_FAILED,
            // which is the state retryUpload starts from.
            if (event.state != XmppHttpUploadApi.DONE) {
                setStatus(message, ImStatusData.OUTGOING_FAILED)
                return changed { uploads.remove(event.upload.handle()) }
            }
            // Name and URL are both encoded, e.g. "a b.png" goes in as "a%20b.png".
            val text = link(File(event.upload.path).name, event.url)
            // Marks the entry Uploaded before sending, so observers can tell an upload that is
            // being sent from one still running.
            changed { uploads[event.upload.handle()] = Upload(upload.messageId, upload.conversation, Upload.Stage.Uploaded, upload.fileTransfer) }
            when (message) {
                is ConversationMessage.OneOnOne -> {
                    imData.updateMessageNotSyncedSynchronously(message.entity.apply { this.message = text })
                    // The new text is stored before sending, and the send reuses the message's
                    // externalId so the sent and stored message share an id; without a
                    // conversation it returns without sending.
                    chatApi().sendMessage(message.entity.let { m -> imData.getConversationById(m.conversationId) } ?: return, text, message.entity.externalId)
                }
                is ConversationMessage.ChatRoom -> {
                    message.entity.text = text
                    imData.chatRepo.updateMessages(listOf(message.entity))
                    // With no chat room found, nothing is sent, but the entry is still removed
                    // below.
                    imData.chatRepo.getChatRoom(message.entity.chatId)?.let { chatApi().sendMessage(it, text, message.entity.externalId) }
                }
            }
            // Ends the Uploaded stage.
            changed { uploads.remove(event.upload.handle()) }
        }
    }

    /**
     * Applies the change, then publishes the whole current list; every write to uploads goes
     * through here, so flowable sees each one.
     */
    private fun changed(change: () -> Unit) {
        change()
        processor.onNext(currentState)
    }

    companion object {
        /**
         * Both parts are encoded, so "&" or "=" in a name cannot split the query that
         * tryParseMetadata reads back.
         */
        private fun link(name: String, uri: String) =
            ConversationMessage.CP_FILE_SHARE_SCHEME + "?name=" + Uri.encode(name) + "&uri=" + Uri.encode(uri)

        /** The file name and URL of a file-share link; null when it names no file. */
        fun tryParseMetadata(text: String): Metadata? {
            // Text without the scheme is not a file-share message.
            if (!text.startsWith(ConversationMessage.CP_FILE_SHARE_SCHEME)) return null
            val uri = Uri.parse(text)
            // A missing or empty name means no file; a missing uri becomes an empty string, which
            // is the case while the upload runs.
            val name = uri.getQueryParameter("name")?.takeIf { it.isNotEmpty() } ?: return null
            return Metadata(name, uri.getQueryParameter("uri").orEmpty())
        }
    }
}
