package com.lanvino.voip.ui.main.im

import android.Manifest
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

open class ConvPresenter : AbstractPresenter() {

    companion object {
        private const val TAG = "ConvPresenter"
    }

    enum class Events : IPresenterEventTypeEnum {
        GO_UP,
        SELECT_CONVERSATION_IN_LIST,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR,
        SHOW_TOAST,
        FORWARD_MESSAGES,
        START_CONVERSATION,
        CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR,
        CLEAR_SELECTION,
        SEND_TO_CLIPBOARD,
        SEND_SINGLE_MESSAGE_TO_CLIPBOARD,
        INVALIDATE_MENU,
        CLOSE_SEARCH_VIEW
    }

    private var chatRoom: ChatRoom? = null
    private var imConversationData: ImConversationData? = null
    private val disposables = CompositeDisposable()

    private val conversationUpdatedSubject: Subject<Conversation> = BehaviorSubject.create<Conversation>()

    val paperClipButtonVisible: Boolean
        get() {
            // The clip is hidden in Collab rooms. Otherwise it shows only when the account is
            // Registered and the chat API reports it can send a file in this conversation.
            if (canSendMessage && conversation != null) {
                if (chatRoom?.kind != ChatRoom.Kind.Collab) {
                    if (account?.let { chatApi.canSendAFile(it, conversation!!) } == true && account?.state == ERegistrationState.Registered) {
                        return true
                    }
                }
            }
            return false
        }

    fun startHostWithParticipantInvite() {
        // Throws if the link setting is absent. The link is posted into the chat before the
        // conference is started or joined, so the invite goes out in both cases.
        val sessionToken = settings.getStr(ESetting.CollabHostConferenceLink)!!
        sendMessage(sessionToken)
        if (!collaborationController.isConferenceLive) {
            collaborationController.startCollaboration(null, "im")
        } else {
            collaborationController.tryToJoinCollabConference(null, "im")
        }
    }

    fun inviteParticipantToJoinConf() {
        val sessionToken = settings.getStr(ESetting.CollabHostConferenceLink)!!
        sendMessage(sessionToken)
    }

    fun sendFiles(selectedFiles: List<FileInfo>) {
        val account = account
        // Upload is preferred, with File Transfer allowed as a fallback. Because images is false,
        // any fallback goes through sendFilesWithFileTransfer.
        if (account != null && fileUpload.readyToUpload(account))
            uploadFiles(
                selectedFiles,
                images = false,
                fallbackToFileTransfer = true
            )
        else if (fileTransfer.enabled)
            sendFilesWithFileTransfer(selectedFiles)
        else {
            // Reached only when the account cannot upload and File Transfer is disabled; the files
            // are dropped.
            Log.bug(TAG, "Nothing to send with.")
        }
    }

    private fun sendFilesWithFileTransfer(selectedFiles: List<FileInfo>) {
        // Throws if imConversationData is unset. A false result shows a toast, an error is only
        // logged, and success highlights the conversation.
        fileTransfer.sendFiles(selectedFiles, imConversationData!!)
            .subscribeOn(Schedulers.io())
            .subscribe(
                { success ->
                    when {
                        !success -> {
                            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSendFileUnable))
                        }

                        else -> {
                            highlightConversation()
                        }
                    }
                }, { e -> Log.fail(TAG, e) }
            )
            .addTo(disposables)
    }

    private fun uploadFilesFallBackToFileTransfer(
        images: Boolean,
        presenter: ConvPresenter,
        files: List<FileInfo>
    ) {
        // The images flag decides whether the fallback sends the files as images or as plain
        // files.
        if (images) {
            presenter.sendImagesWithFileTransfer(files)
        } else {
            presenter.sendFilesWithFileTransfer(files)
        }
    }

    /**
     * It is expected that the caller is readyToUpload().
     *
     * @param images When falling back to File Transfer, whether the files are sent as images
     * @param fallbackToFileTransfer Whether File Transfer may be used when the upload can not handle the files
     */
    private fun uploadFiles(
        selectedFiles: List<FileInfo>,
        images: Boolean,
        fallbackToFileTransfer: Boolean
    ) {
        val ir: FileUpload.InitiateUploadResult = fileUpload.uploadFiles(
            conversation!!,
            selectedFiles
        )
        // Each failure branch ends in either a toast or a File Transfer fallback, never both for
        // the same file.
        ensure exhaustive when (ir) {
            FileUpload.InitiateUploadResult.OK -> {}
            is FileUpload.InitiateUploadResult.AccountNotReady -> {
                toaster.toastLongWhenInBackgroundOrForeground(ir.message)
            }
            is FileUpload.InitiateUploadResult.ServiceNotReady -> {
                // Fallback needs three things: the caller allows it, File Transfer is enabled, and
                // it can send in this conversation. Otherwise the upload's own message is toasted.
                if (fallbackToFileTransfer && fileTransfer.enabled) {
                    if (fileTransfer.canSendAFile(conversation!!)) {
                        // now for fallback
                        uploadFilesFallBackToFileTransfer(
                            images,
                            this@ConvPresenter,
                            selectedFiles
                        )
                    } else { // cannot use FT
                        toaster.toastLongWhenInBackgroundOrForeground(ir.message)
                    }
                } else {
                    toaster.toastLongWhenInBackgroundOrForeground(ir.message)
                }
            }
            is FileUpload.InitiateUploadResult.FilesFailed -> {
                // Holds the paths of files too big to upload that File Transfer may still send.
                // They are sent together in one fallback call after the loop.
                val filesAlwaysOkForFallBack = mutableListOf<FileInfo>()
                for (fail in ir.fails) {
                    // A missing file is never retried through File Transfer, because it would fail
                    // there as well.
                    ensure exhaustive when (fail.reason) {
                        is FileUpload.InitiateUploadResult.FilesFailed.Fail.Reason.FileDoesNotExist -> {
                            // no upload possible
                            toaster.toastLongWhenInBackgroundOrForeground(fail.reason.message)
                        }
                        is FileUpload.InitiateUploadResult.FilesFailed.Fail.Reason.FileTooBig -> {
                            if (fallbackToFileTransfer && fileTransfer.enabled
                                && fileTransfer.canSendAFile(conversation!!)
                            ) {
                                filesAlwaysOkForFallBack.add(fail.filePath)
                            } else {
                                toaster.toastLongWhenInBackgroundOrForeground(fail.reason.message) // cannot use FT
                            }
                        }
                    }
                }
                // No fallback call is made when no file qualified.
                if (fallbackToFileTransfer && fileTransfer.enabled && filesAlwaysOkForFallBack.any()) {
                    uploadFilesFallBackToFileTransfer(
                        images,
                        this@ConvPresenter,
                        filesAlwaysOkForFallBack
                    )
                }
            }
        }
    }

    private fun onListLoaded(size: Int) {
        Log.d(TAG, "onListLoaded size $size")
        // An empty one-on-one list deselects the conversation. Chat rooms stay highlighted even
        // with no messages.
        if (size == 0 && !isChatRoom()) {
            deselectConversation()
        } else {
            highlightConversation()
        }
    }

    val privateChatRoomIconIsVisible: Flowable<Boolean>
        get() {
            // BehaviorSubject replays the last conversation to each new subscriber. LATEST keeps
            // only the newest one if the mapping falls behind.
            return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.computation())
                .map { conversation ->
                    @Suppress("WHEN_ENUM_CAN_BE_NULL_IN_JAVA")
                    when (conversation) {
                        is Conversation.OneOnOne -> false
                        is Conversation.ChatRoom -> {
                            with(conversation.entity) {
                                // Shown only for rooms already created (creationTime above zero),
                                // of kind ChatRoom and not public. One-on-one chats never show it.
                                creationTime > 0 &&
                                        kind == ChatRoom.Kind.ChatRoom &&
                                        !publicRoom
                            }
                        }
                    }
                }
        }

    fun prepareSelectedMessagesForCopying() {
        offloadLightWork {
            val messages = dataProvider.getSelectedMessagesAsString()
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, messages)
        }
    }

    fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val explanation = getString(R.string.tFileWritePermissionRequestExplanation)
        // If permission is denied, the incoming file is rejected rather than left pending.
        mLazy.permissionHelper.executeDependingOnPermission(
            permission,
            { acceptFileTransfer(messageListItemData) },
            { rejectFileTransfer(messageListItemData) },
            132,
            explanation
        )
    }

    private fun acceptFileTransfer(messageListItemData: MessageListItemData) {
        // Accept and reject run on imExecutorService. Retry runs on the caller's thread.
        imExecutorService.execute { fileTransfer.acceptMessage(messageListItemData.instantMessageData!!) }
    }

    fun retryFileTransfer(messageListItemData: MessageListItemData) {
        fileTransfer.retryTransfer(messageListItemData.instantMessageData!!)
    }

    fun rejectFileTransfer(messageListItemData: MessageListItemData) {
        imExecutorService.execute { fileTransfer.rejectMessage(messageListItemData.instantMessageData!!) }
    }

    private fun retryFileUploadAndToastForError(messageListItemData: MessageListItemData) {
        val failMessage =
            fileUpload.retryUpload(conversation!!, messageListItemData.conversationMessage!!)
        // A null or empty result means the retry started, so nothing is shown.
        if (failMessage?.isNotEmpty() == true) {
            toaster.toastLongWhenInForeground(failMessage)
        }
    }

    fun cancelFileUpload(upload: FileUpload.Upload) {
        fileUpload.cancelUpload(upload.fileTransfer.handle())
    }

    fun cancelDownload(download: FileDownloads.Info) {
        fileDownloads.cancelDownload(download)
    }

    private fun getSMSIMPresenceErrorMsg(): Int {
        // The Wi-Fi message applies only to Wi-Fi-only registration without Wi-Fi. Every other
        // case gets the generic disabled message.
        if (isWifiOnlyRegistration && noWiFiConnectivity()) {
            return R.string.tNotConnectedToWiFi
        }
        return R.string.tSMSandIMDisabled
    }

    fun isActiveRoom(): Boolean {
        val chatRoom = this.chatRoom ?: return false
        return chatApi.chatRoomApi.isChatRoomActive(chatRoom.chatKey)
    }

    fun getBuddyByDisplayName(displayName: String): XmppBuddy? {
        return xmppBuddies.getXmppBuddyByDisplayName(displayName)
    }

    /**
     * Triggers join flow of a chat room with an invite string. Also sets up watching the new room's
     * error and room-added events.
     *
     * @param roomInviteJid String representing room jid
     */
    fun joinRoom(roomInviteJid: String) {
        val jid = Jid.fromString(roomInviteJid)
        // When the server rooms repo has no entry, a minimal LocalRoomInfo is built from the jid,
        // stamped with the current time.
        val localRoomInfo = imData.chatRepo.serverRoomsRepo.get(jid)
            ?: LocalRoomInfo("", "", jid, null, false, System.currentTimeMillis())
        when (chatApi.chatRoomApi.isChatRoomActive(jid)) {
            // An already active room is not joined again. The presenter navigates to it, and does
            // nothing if the repo has no room for the jid.
            true -> imData.chatRepo.getChatRoomByJid(jid)?.let { goToChatRoom(it) }
            false -> {
                val account = account
                if (account != null && account.isActive) {
                    // With no SDK XMPP account nothing happens and no toast is shown.
                    account.sdkXmppAccount?.let { sdkAccount ->
                        chatApi.chatRoomApi.joinRooms(listOf(localRoomInfo), sdkAccount)
                        // Both watchers are filtered to this jid and kept in disposables. Every
                        // call adds another pair.
                        chatApi.chatRoomApi.onErrorEventObservable
                            .filter { joinRoomErrorMatches(jid, it) }
                            .subscribe({ joinRoomErrorReceived(this@ConvPresenter, it) }, { joinRoomErrorFailed(it) })
                            .addTo(disposables)
                        imData.chatRepo.onRoomAddedObservable
                            .flatMapIterable(::joinRoomAddedFlatten)
                            .filter { joinRoomAddedMatches(jid, it) }
                            .subscribe({ joinRoomAddedJoin(this@ConvPresenter, it) }, { joinRoomAddedFailed(it) })
                            .addTo(disposables)
                    }
                } else {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tErrorJoiningChatRoom))
                }
            }
        }
    }
}
