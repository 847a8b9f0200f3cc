/*
 * Models each row of a conversation's message list as one sortable type, built from either a
 * one-on-one record or a room message. The base class derives all row state (direction, transfer,
 * read state, display strings) from the shared status, text and file path fields, so rows from
 * either source are handled alike. Marker rows use status -1, empty text and chosen ids and times,
 * so compareTo and equals place and tell them apart. The two file-share subclasses compute their
 * view state once, at construction, from the upload, downloads and callbacks passed in, so a
 * changed upload or download needs a new row instance.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.text.format.DateUtils
import com.lanvino.common.R
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.transferSuccessfullyFinished
import com.lanvino.common.ui.Avatar
import com.lanvino.common.util.im.Participant
import java.io.File
import java.text.DateFormat

/**
 * One row of a conversation's message list: a message of a one-on-one conversation ([instantMessageData]) or of a
 * room ([message]), or one of the rows between them (date divider, unread bar, group-chat header, end of history).
 * Rows sort by time; at the same time a divider or bar comes before the messages.
 */
open class MessageListItemData protected constructor(
    val id: Long,
    val time: Long,
    val status: Int,
    val externalId: String,
    val rawText: String,
    val instantMessageData: InstantMessageData?,
    val message: Message?,
    /** Whose message it is: the conversation's peer, or the room's sender. */
    private val remoteAddress: String?,
    /** Rows of the same time sort by rank: dividers and bars before messages. */
    private val rank: Int,
) : Comparable<MessageListItemData> {

    /**
     * For a one-on-one record the remote address is the conversation's participants string. A
     * record without an id gets id 0, and equals compares only class and id.
     */
    constructor(data: InstantMessageData, conversation: ImConversationData) : this(
        data.id ?: 0, data.time, data.status, data.externalId.orEmpty(), data.message.orEmpty(), data, null,
        conversation.participants, RANK_MESSAGE)

    /**
     * A room message keeps its own sender address and leaves instantMessageData null; buddyName
     * and deleted use that null to tell the two kinds apart.
     */
    constructor(message: Message) : this(
        message.id, message.time, message.status, message.externalId, message.text, null, message,
        message.remoteAddress, RANK_MESSAGE)

    var selected = false
    /**
     * A one-on-one record's own flag decides. A room message counts as read when its read state is
     * READ or its status is at least OUTGOING_SENT. Marker rows (status -1, no records) start
     * unread.
     */
    var isRead: Boolean = instantMessageData?.isRead ?: (message?.readState == MessageReadState.READ || status >= ImStatusData.OUTGOING_SENT)
    var isTapToShowStatusActive = false
    var checkedForArticle = false
    /** 3 a local info line; 10/11 a room invite sent/received; 15/16 a conference link sent/received. */
    var msgType: Int = if (status == ImStatusData.LOCAL_INFO) 3 else 0
    var roomInviteJid: String? = null
    var roomInviteName: String? = null
    /** A link preview; none is fetched. */
    val articleTitle: String? = null
    val articleDetails: String? = null
    val articlePhotoUrl: String? = null

    /**
     * Open so the file-share subclasses can supply the ConversationMessage they are given. The
     * base picks OneOnOne when there is a record, else ChatRoom when there is a room message, else
     * null for marker rows.
     */
    open val conversationMessage: ConversationMessage? =
        instantMessageData?.let { ConversationMessage.OneOnOne(it) } ?: message?.let { ConversationMessage.ChatRoom(it) }
    /**
     * Recomputed on every read. A row without a path hands FileInfo.from an empty string.
     */
    val fileInfo: FileInfo? get() = FileInfo.from(instantMessageData?.filePath ?: message?.filePath ?: "")
    /** The file's name; an offer not yet received has the name it was offered with. */
    val fileName: String get() = fileInfo?.pathOrUriAsString?.substringAfterLast('/') ?: rawText
    /** In kB, rounded up. */
    val fileSize: String get() = "${((instantMessageData?.fileSize ?: 0) + 1023) / 1024} kB"

    /**
     * Relies on the numeric order of the ImStatusData constants: every status from
     * INCOMING_FT_UNREAD to OUTGOING_FT_FAILED inclusive counts as a transfer. isOutgoing below
     * uses the same kind of range.
     */
    val isTransfer get() = status in ImStatusData.INCOMING_FT_UNREAD..ImStatusData.OUTGOING_FT_FAILED
    val isOutgoing get() = status in ImStatusData.OUTGOING_SENT..ImStatusData.OUTGOING_DISPLAYED
    val isIncoming get() = status == ImStatusData.INCOMING_UNREAD || status == ImStatusData.INCOMING_READ
    /**
     * msgType 0 marks a plain message, so local info lines (3), room invites and conference links
     * fail this test even when their status is outgoing.
     */
    val isOutgoingText get() = isOutgoing && msgType == 0
    val isIncomingText get() = isIncoming && msgType == 0
    val isRoomInvite get() = msgType == 10 || msgType == 11
    val deleted get() = instantMessageData?.isDeleted == true
    /**
     * A membership test on the list of outgoing error states, not a range.
     */
    val failedToSend get() = status in ImStatusData.OUTGOING_ERROR_STATE_LIST
    /** A sent file that is still on this device can be sent on. */
    val isTransferValidForForwarding get() = isOutgoingFT() && transferSuccessfullyFinished() && fileInfo?.pathOrUriAsString?.let { File(it).isFile } == true
    /** A one-on-one peer's buddy name, else address; a room's sender. */
    val buddyName: String get() = if (instantMessageData != null) Participant(remoteAddress.orEmpty()).run { buddy?.formattedNames?.nameForDisplay ?: remoteAddress }
        else remoteAddress.orEmpty().substringAfter(':').substringBefore('/')
    /**
     * Both delivery and seen time take a one-on-one record's modTime. A room message, which has no
     * modTime here, falls back to its own time.
     */
    val timeDelivered get() = instantMessageData?.modTime ?: time
    val timeSeen get() = instantMessageData?.modTime ?: time
    val shouldShowOutgoingStatus get() = isOutgoing && msgType == 0
    /**
     * Any status not listed, incoming ones included, maps to the sent icon.
     */
    val outgoingStatusIcon: Int get() = when (status) {
        ImStatusData.OUTGOING_DISPLAYED -> R.drawable.ic_im_status_seen
        ImStatusData.OUTGOING_DELIVERED -> R.drawable.ic_im_status_delivered
        ImStatusData.OUTGOING_FAILED -> R.drawable.ic_error_red
        else -> R.drawable.ic_im_status_sent
    }
    /**
     * With DAY_IN_MILLIS as the smallest unit, the span is given in days, such as today, yesterday
     * or some days ago, never in minutes or hours.
     */
    val relativeDateSpan: String get() =
        DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()
    /**
     * The time of day in the device's default locale's short style, without a date.
     */
    val formattedTime: String get() = DateFormat.getTimeInstance(DateFormat.SHORT).format(time)

    fun getJid(): String? = remoteAddress
    fun getMessage(context: Context): String = rawText
    /**
     * Matches English words anywhere in the raw text, so a local info line containing "joined" or
     * "left" counts.
     */
    fun isJoinedLeavedLocalMessage() = status == ImStatusData.LOCAL_INFO && (rawText.contains("joined") || rawText.contains("left"))
    /** How far a file transfer got, in percent: unknown (0) until it completes. */
    fun getFileTransferProgress() = if (transferSuccessfullyFinished()) 100 else 0

    /**
     * Orders by time, then rank, then id. A DateDivider for midnight and a message sent exactly at
     * midnight share a time, and rank 0 before 2 puts the divider first. GroupChatHeader
     * (Long.MIN_VALUE) and NoMoreMessagesDivider (Long.MIN_VALUE + 1) sort before every row with a
     * later time, the header first.
     */
    override fun compareTo(other: MessageListItemData) =
        compareValuesBy(this, other, { it.time }, { it.rank }, { it.id })

    /**
     * Only the concrete class and id count. A new row built for the same message equals the old
     * one, while a CpFileShareMessage and a plain row with the same id differ, as do a divider and
     * a message that share a number.
     */
    override fun equals(other: Any?) = other is MessageListItemData && other.javaClass == javaClass && other.id == id
    override fun hashCode() = id.hashCode()

    /**
     * The midnight time serves as both id and time, so two dividers built for the same day are
     * equal.
     */
    class DateDivider private constructor(midnight: Long) : MessageListItemData(midnight, midnight, -1, "", "", null, null, null, RANK_DIVIDER) {
        companion object {
            fun build(midnightTime: Long) = DateDivider(midnightTime)
        }
    }

    object NoMoreMessagesDivider : MessageListItemData(Long.MIN_VALUE + 1, Long.MIN_VALUE + 1, -1, "", "", null, null, null, RANK_DIVIDER)

    object GroupChatHeader : MessageListItemData(Long.MIN_VALUE, Long.MIN_VALUE, -1, "", "", null, null, null, RANK_DIVIDER)

    /**
     * The id is the negated time; time 1000 gives id -1000, which differs from the id 1000 a
     * DateDivider of that time would have. Rank 1 places the bar after a same-time divider but
     * before same-time messages. The count is a var, so it can change without affecting the id or
     * equality.
     */
    class UnreadMessagesBar private constructor(var numberOfUnreadMessages: Int, time: Long) :
        MessageListItemData(-time, time, -1, "", "", null, null, null, RANK_BAR) {
        companion object {
            fun build(count: Int, time: Long) = UnreadMessagesBar(count, time)
        }
    }

    /** What a file-share row shows. */
    class FileShareVm(
        val senderDescriptor: SenderDescriptor,
        private val outgoing: Boolean,
        val imageDescriptor: ImageDescriptor,
        val title: String,
        val description: String,
        val progressDescriptor: ProgressDescriptor,
        val buttonDescriptor: ActionDescriptor,
        val errorDescriptor: ActionDescriptor,
    ) {
        fun isOutgoing() = outgoing
    }

    class SenderDescriptor(val name: String, val avatar: Avatar, private val visible: Boolean) {
        fun isVisible() = visible
    }

    class ImageDescriptor(val imageFileInfo: FileInfo?, val localUriForImage: FileInfo?, val drawableRes: Int, val fallbackDrawableRes: Int)

    class ProgressDescriptor(private val visible: Boolean, val isIndeterminate: Boolean, val progressPercent: Int) {
        fun isVisible() = visible
    }

    /**
     * Visible exactly when an action is given. onClick ignores the context and does nothing for a
     * hidden descriptor.
     */
    class ActionDescriptor(val text: String, private val action: (() -> Unit)?) {
        fun isVisible() = action != null
        fun onClick(context: Context) = action?.invoke()
    }

    /** A shared file's link (cp-file-share://): upload, download and open states with the action each allows. */
    class CpFileShareMessage private constructor(
        getString: (Int) -> String,
        resendMessage: (MessageListItemData) -> Unit,
        override val conversationMessage: ConversationMessage,
        metadata: FileUpload.Metadata?,
        entity: InstantMessageData?,
        room: Message?,
        remote: String?,
        sender: SenderDescriptor,
        cancelFileUpload: (FileUpload.Upload) -> Unit,
        retryFileUpload: (MessageListItemData) -> Unit,
        upload: FileUpload.Upload?,
        downloads: Collection<FileDownloads.Info>,
        cancelDownload: (FileDownloads.Info) -> Unit,
        startDownload: (String) -> Unit,
    ) : MessageListItemData(entity?.id ?: room!!.id, entity?.time ?: room!!.time, entity?.status ?: room!!.status,
        entity?.externalId ?: room!!.externalId, conversationMessage.text, entity, room, remote, RANK_MESSAGE) {

        /**
         * The private constructor reads id, time, status and external id from entity, else from
         * room with !!, so each public constructor passes exactly one of them. This one-on-one
         * form hides the sender, with an empty name and Avatar.None, and uses the conversation's
         * participants as the remote address.
         */
        constructor(getString: (Int) -> String, resendMessage: (MessageListItemData) -> Unit, conversationMessage: ConversationMessage,
                    metadata: FileUpload.Metadata?, entity: InstantMessageData, conversation: ImConversationData,
                    cancelFileUpload: (FileUpload.Upload) -> Unit, retryFileUpload: (MessageListItemData) -> Unit, upload: FileUpload.Upload?,
                    downloads: Collection<FileDownloads.Info>, cancelDownload: (FileDownloads.Info) -> Unit, startDownload: (String) -> Unit) :
                this(getString, resendMessage, conversationMessage, metadata, entity, null, conversation.participants,
                    SenderDescriptor("", Avatar.None, false), cancelFileUpload, retryFileUpload, upload, downloads, cancelDownload, startDownload)

        /**
         * The room form shows the sender only when the message status lies outside
         * OUTGOING_SENT..OUTGOING_DISPLAYED, that is, for messages this side did not send.
         */
        constructor(remoteAddress: String, avatar: Avatar, getString: (Int) -> String, resendMessage: (MessageListItemData) -> Unit,
                    conversationMessage: ConversationMessage, metadata: FileUpload.Metadata?, entity: Message,
                    cancelFileUpload: (FileUpload.Upload) -> Unit, retryFileUpload: (MessageListItemData) -> Unit, upload: FileUpload.Upload?,
                    downloads: Collection<FileDownloads.Info>, cancelDownload: (FileDownloads.Info) -> Unit, startDownload: (String) -> Unit) :
                this(getString, resendMessage, conversationMessage, metadata, null, entity, remoteAddress,
                    SenderDescriptor(remoteAddress, avatar, entity.status !in ImStatusData.OUTGOING_SENT..ImStatusData.OUTGOING_DISPLAYED),
                    cancelFileUpload, retryFileUpload, upload, downloads, cancelDownload, startDownload)

        /** Only a file whose link was sent (an upload finished) can be sent on. */
        val canBeForwarded = metadata != null && metadata.uri.isNotEmpty()

        /**
         * Built once during construction from the arguments. Inside this run block, this is the
         * new CpFileShareMessage, so the retry and resend callbacks receive the row itself.
         */
        val vm: FileShareVm = run {
            // Only the first download tied to this message's id is used; any later match is
            // ignored.
            val download = downloads.firstOrNull { it.conversationMessageId == conversationMessage.id }
            val local = conversationMessage.fileInfo
            val uploading = upload?.stage == FileUpload.Upload.Stage.Uploading
            // A failed download does not count as downloading, so the row shows its error action
            // rather than a cancel button.
            val downloading = download != null && !download.failed
            // The first matching case wins. A running upload shows cancel even when a download is
            // also active. Download is offered only when no local file exists and canBeForwarded
            // guarantees a non-empty uri, which is what makes metadata!! hold there.
            val button = when {
                uploading -> ActionDescriptor(getString(R.string.tCancel)) { cancelFileUpload(upload!!) }
                downloading -> ActionDescriptor(getString(R.string.tCancel)) { cancelDownload(download!!) }
                local == null && canBeForwarded -> ActionDescriptor(getString(R.string.tDownload)) { startDownload(metadata!!.uri) }
                else -> ActionDescriptor("", null)
            }
            // Errors also take the first match: a failed upload, then a message in an error state,
            // then a failed download.
            val error = when {
                upload?.stage == FileUpload.Upload.Stage.Failed -> ActionDescriptor(getString(R.string.tUploadFailedTapToRetry)) { retryFileUpload(this) }
                status in ImStatusData.OUTGOING_ERROR_STATE_LIST -> ActionDescriptor(getString(R.string.tMessageFailedTapToResend)) { resendMessage(this) }
                download?.failed == true -> ActionDescriptor(getString(R.string.tDownloadFailed)) { startDownload(metadata!!.uri) }
                else -> ActionDescriptor("", null)
            }
            // The title is the metadata filename, else the last path segment of the local file
            // ("/a/b/report.pdf" gives "report.pdf"), else empty. The image passes the same
            // FileInfo twice and the generic file icon as both image and fallback.
            FileShareVm(sender, isOutgoing, ImageDescriptor(local, local, R.drawable.ic_im_file, R.drawable.ic_im_file),
                metadata?.filename ?: local?.pathOrUriAsString?.substringAfterLast('/').orEmpty(),
                getString(when {
                    // The status line follows the same precedence as the button: uploading,
                    // downloading, file on device, otherwise only shared.
                    uploading -> R.string.tUploading
                    downloading -> R.string.tDownloading
                    local != null -> R.string.tFileShareOnDevice
                    else -> R.string.tFileShareShared
                }),
                ProgressDescriptor(uploading || downloading, true, 0), button, error)
        }
    }

    /** A shared image shown as a picture; a tap opens it, [download] fetches it. */
    class CpFileShareThumbnail private constructor(
        metadata: FileUpload.Metadata,
        override val conversationMessage: ConversationMessage,
        entity: InstantMessageData?,
        room: Message?,
        remote: String?,
        sender: SenderDescriptor,
        val download: () -> Unit,
    ) : MessageListItemData(entity?.id ?: room!!.id, entity?.time ?: room!!.time, entity?.status ?: room!!.status,
        entity?.externalId ?: room!!.externalId, conversationMessage.text, entity, room, remote, RANK_MESSAGE) {

        /**
         * Mirrors the one-on-one file-share constructor: hidden sender, participants as remote
         * address.
         */
        constructor(metadata: FileUpload.Metadata, conversationMessage: ConversationMessage, entity: InstantMessageData,
                    conversation: ImConversationData, download: () -> Unit) :
                this(metadata, conversationMessage, entity, null, conversation.participants, SenderDescriptor("", Avatar.None, false), download)

        /**
         * Mirrors the room file-share constructor: the sender is shown unless the status is one of
         * the outgoing range.
         */
        constructor(metadata: FileUpload.Metadata, remoteAddress: String, avatar: Avatar, conversationMessage: ConversationMessage,
                    entity: Message, download: () -> Unit) :
                this(metadata, conversationMessage, null, entity, remoteAddress,
                    SenderDescriptor(remoteAddress, avatar, entity.status !in ImStatusData.OUTGOING_SENT..ImStatusData.OUTGOING_DISPLAYED), download)

        /**
         * Fixed at construction: the description is the link's uri, and no progress, button or
         * error is shown; fetching goes through the exposed download callback.
         */
        val vm = FileShareVm(sender, isOutgoing,
            ImageDescriptor(conversationMessage.fileInfo, conversationMessage.fileInfo, R.drawable.ic_image_light, R.drawable.ic_image_light),
            metadata.filename, metadata.uri, ProgressDescriptor(false, false, 0), ActionDescriptor("", null), ActionDescriptor("", null))
    }

    /**
     * The ranks break ties in compareTo at equal time: dividers before bars before messages.
     */
    private companion object {
        const val RANK_DIVIDER = 0
        const val RANK_BAR = 1
        const val RANK_MESSAGE = 2
    }
}
