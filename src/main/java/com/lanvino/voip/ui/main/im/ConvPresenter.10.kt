package com.lanvino.voip.ui.main.im

import android.net.Uri
import androidx.core.content.FileProvider
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.permission.Permission
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.storage.MediaStoreStorage
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

open class ConvPresenter : AbstractPresenter() {
    private var fileForCameraActivity: File? = null
    var chatRoom: ChatRoom? = null
        private set
    var imConversationData: ImConversationData? = null
        private set

    sealed class TypedEvent: IPresenterEventTypeEnum {
        class GoToChatRoom(val chatRoom: ChatRoom): TypedEvent()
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
        CLOSE_SEARCH_VIEW,
    }

    private val disposables = CompositeDisposable()

    companion object {
        private const val TAG = "ConvPresenter"
    }

    private val conversationUpdatedSubject: Subject<Conversation> = BehaviorSubject.create()

    private val conversationStateFlow = MutableStateFlow<Conversation?>(null)

    /**
     * Both fields are cleared before the emit, so the state flow receives null and subscribers see
     * the conversation as gone.
     */
    fun clean() {
        imConversationData = null
        chatRoom = null
        disposables.clear()
        scope.launch {
            conversationStateFlow.emit(conversation)
        }
    }

    val conversationId: ConversationId?
        get() {
            return if(imConversationData != null) {
                ConversationId.OneOnOneId(imConversationData!!.id)
            } else {
                chatRoom?.let { ConversationId.ChatRoomId(it.id) }
            }
        }

    val conversation: Conversation?
        get() {
            return if(imConversationData != null) {
                Conversation.OneOnOne(imConversationData!!)
            } else {
                chatRoom?.let { Conversation.ChatRoom(it) }
            }
        }

    fun getSmsCharacterCounterVisible(): Flowable<Boolean> {
        // The BehaviorSubject replays the latest conversation to new subscribers, and LATEST keeps
        // only the newest one if the computation thread lags.
        return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
            .observeOn(Schedulers.computation())
            .map {
                // Used as an expression, this when must cover every kind, so adding a kind will
                // not compile until it is handled here. Only SMS conversations show the counter.
                when(it) {
                    is Conversation.OneOnOne -> when(it.entity.kind) {
                        ImConversationData.Kind.Sms -> true
                        ImConversationData.Kind.Sip -> false
                        ImConversationData.Kind.SmsApi -> false
                        ImConversationData.Kind.Xmpp -> false
                    }
                    is Conversation.ChatRoom -> false
                }
            }
            .distinctUntilChanged()
    }

    private fun startADownload(
        conversationId: ConversationId,
        conversationMessageId: ConversationMessageId,
        uriPathPartFromFileUrl: String,
        fileName: String
    ) {
        // When the permission is needed, the download starts only after it is granted; a denial
        // just refreshes the data.
        if (fileDownloads.getNeedsWriteExternalStoragePermission()) {
            mLazy.permissionHelper.executeDependingOnPermission(
                Permission.WriteExternalStorage.code,
                { fileDownloads.start(conversationId, conversationMessageId, uriPathPartFromFileUrl, fileName) },
                { dataProvider.triggerRefresh() },
                1001, getString(R.string.tPermissionExternalStorageDownload)
            )
        } else {
            fileDownloads.start(conversationId, conversationMessageId, uriPathPartFromFileUrl, fileName)
        }
    }

    fun getSnapAndSendVisible(): Boolean {
        val switchedOn = settings.getBool(ESetting.FeatureSnapAndSend)
        // Every condition must hold. A missing account or conversation counts as hidden, and
        // Collab chat rooms never show the option.
        return switchedOn && (account?.let { fileUpload.readyToUpload(it) } ?: false) && canSendMessage
            && !(chatRoom != null && chatRoom!!.getKind() == ChatRoom.Kind.Collab)
            && conversation?.let { fileUpload.canSendAFile(it) } ?: false
            && account?.state == ERegistrationState.Registered
    }

    fun getSnapAndSendVisibleSignalStateFlow(): Flow<GenericSignal> {
        // The combined values are ignored; any change in the three sources only signals callers to
        // re-evaluate visibility.
        return combine(fileUpload.readyToUploadStateFlow, conversationStateFlow, accountsFlowable.stateFlow) { _, _, _ ->
            GenericSignal.signal
        }
    }

    fun getNextUriForCameraActivity(): Uri {
        // Each call creates a new temp file and replaces the remembered one, so only the last
        // requested photo is handled.
        fileForCameraActivity = File.createTempFile(
            "photo", // prefix
            ".jpg", // suffix
            photosDirectory.directory
        )
        val fileProviderAddress = FileInfo.getFileProviderAuthority(context)
        return FileProvider.getUriForFile(context, fileProviderAddress, fileForCameraActivity!!)
    }

    /**
     * Expects a prior call to getNextUriForCameraActivity; without one, this logs a bug and
     * uploads nothing.
     */
    fun handlePhotoFromCamera() {
        if (fileForCameraActivity == null) {
            Log.bug(TAG, "No file for camera activity.")
            return
        } else {
            val path = FileInfo.FilePath(fileForCameraActivity!!.absolutePath)
            val selectedFiles = listOf(path)
            // The photo is copied to the media store before upload starts.
            MediaStoreStorage.copyPhotoToMediaStore(context, contentResolver, path)
            uploadFiles(selectedFiles, true, false)
        }
    }

}
