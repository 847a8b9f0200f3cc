package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.remotestorage.xmppsync.XmppSyncUiHelper
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.rx.Optional
import com.lanvino.common.snapandsend.PhotosDirectory
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

open class ConvPresenter(val dataProvider: InstantMessageDataProvider) : AbstractPresenter() {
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

    // ----------------------- PROPERTIES ----------------------------

    private val disposables = CompositeDisposable()
    var lastVisibleItemPosition = 0 //for retaining position of currently visible message
    var imConversationData : ImConversationData? = null
        private set

    var chatRoom: ChatRoom? = null
        private set

    private val systemServices: SystemServices get() = BriaGraph.systemServices
    private val fileTransfer: FileTransferApi get() = BriaGraph.fileTransfer
    private val fileUpload: FileUpload get() = BriaGraph.fileUpload
    val collaborationController: CollaborationController get() = BriaGraph.collaborationController
    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper get() = BriaGraph.imListAdapterMentionsHelper
    val fileDownloads: FileDownloads get() = BriaGraph.fileDownloads
    val syncState: XmppSyncUiHelper get() = BriaGraph.xmppSyncUiHelper
    val photosDirectory: PhotosDirectory get() = BriaGraph.photosDirectory

    private var mConversationTitle: String? = null
    private var contact: FindContactResult? = null

    val type: ChatType
        get() {
            // A chat room takes precedence over conversation data when deciding the type. With
            // neither set, the type is INVALID.
            if (chatRoom != null) return ChatType.typeFromInt(
                chatRoom!!.type.toInt()
            )
            if (imConversationData != null) return ChatType.typeFromInt(imConversationData!!.type)
            return ChatType.INVALID
        }

    val isSmsType: Boolean
        get() = type.isSMS()

    val isImType: Boolean
        get() = type.isIm()

    val isChatRoom: Boolean
        get() = chatRoom?.kind == ChatRoom.Kind.ChatRoom

    val isGroupChat: Boolean
        get() = chatRoom?.kind == ChatRoom.Kind.GroupChat

    val isCollabChat: Boolean
        get() = chatRoom?.kind == ChatRoom.Kind.Collab

    fun initConversation(bundle: Bundle) {
        // The title is reset before parsing so a previous conversation's title does not carry
        // over.
        mConversationTitle = ""
        // Both subscribeOn and observeOn use the io scheduler, so the whole block below runs off
        // the main thread. Only the contact lookup result is delivered on the main thread.
        val conv = parseFromBundle(bundle)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ valid ->

                if (valid) {
                    // The SMS branch is checked first, so an SMS conversation never sets up the
                    // chat room typing or state handling, even if a chat room is present.
                    when {
                        isSmsType -> {
                            // With no usable number, no contact lookup is made and the title stays
                            // empty.
                            val number = BuddyKeyUtils.getImAdressFromNewBuddyKey(imConversationData!!.remoteKey) ?: ""

                            if (number.isNotEmpty()) {
                                // The lookup result is wrapped in Optional because an RxJava 2
                                // Single cannot emit null when no contact is found.
                                val f = Single.fromCallable { Optional.fromNullable(findContactByNumber(number)) }
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ r ->
                                        contact = r.asNullable()
                                        // The title changes only when the contact has a display
                                        // name. The menu is refreshed either way.
                                        contact?.displayName?.let {
                                            mConversationTitle = it
                                            firePresenterEvent(
                                                Events.TITLE_UPDATED,
                                                it,
                                                100
                                            )
                                        }
                                        firePresenterEvent(Events.INVALIDATE_MENU)
                                    }, { e -> Log.fail(TAG, e) })
                                f.addTo(disposables)
                            }
                        }
                        chatRoom != null -> {
                            chatApi.chatRoomApi.isSomebodyTyping(chatRoom!!.chatKey, chatRoom!!.id)
                            if (chatRoom!!.kind == ChatRoom.Kind.ChatRoom)
                                // Only plain chat rooms listen for room state changes. Group and
                                // collab chats skip this.
                                chatApi.chatRoomApi.getOnChatRoomStateObservable()
                                    .filter { it.key == Jid.fromString(chatRoom?.chatKey?.getUserAtDomain() ?: "") }
                                    .subscribe({ event ->
                                        Log.d(TAG, "Room ${event.key} state changed to ${event.state.name}")
                                        firePresenterEvent(Events.CONVERSATION_UPDATED, false)
                                    }, { e -> Log.fail(TAG, e) }).addTo(disposables)
                        }
                    }
                    Log.d(TAG, "Init Conversation")

                    firePresenterEvent(Events.CLOSE_SEARCH_VIEW)

                    // The data provider gets the new conversation before CONVERSATION_UPDATED
                    // fires, so listeners read current data.
                    dataProvider.setChatData(imConversationData, chatRoom)
                    firePresenterEvent(Events.CONVERSATION_UPDATED)

                    //Get message from parent screen(may be arg or from saved draft)
                    val incomingTextForTextEdit = bundle.getString(KEY_TEXT_FOR_TEXT_EDIT, "")
                    // Merges the saved draft with text passed in by the caller, joined by one
                    // space. For example, draft "Hi" and incoming "there" give "Hi there". With no
                    // draft, the incoming text is used alone.
                    var textForTextEdit: Editable? = conversationId?.let { drafts.retrieve(it) }
                    // A blank incoming text leaves the draft untouched, which may be null.
                    if (!incomingTextForTextEdit.isNullOrBlank()) {
                        if (textForTextEdit == null) textForTextEdit = SpannableStringBuilder()
                        if (!textForTextEdit.isNullOrBlank()) textForTextEdit.append(" ")
                        textForTextEdit.append(incomingTextForTextEdit)
                    }
                    firePresenterEvent(Events.SET_INPUT_TEXT, textForTextEdit)

                    // INPUT_TEXT is sent straight away as a message. It is separate from the text
                    // placed in the input box.
                    if (bundle.containsKey("INPUT_TEXT")) {
                        val message = bundle.getString("INPUT_TEXT")
                        Log.d(TAG, "Trying to send message")
                        if (message == null) {
                            Log.d(
                                TAG,
                                "Message retrieved from bundle is null. Sending message failed."
                            )
                        }
                        else {
                            sendMessage(message)
                        }
                    }

                    if (bundle.containsKey(KEY_FILES_TO_SEND)) {
                        val filesToSend = bundle.getStringArray(KEY_FILES_TO_SEND)
                        // A missing array and an empty array are both logged the same way, and
                        // nothing is sent.
                        if (filesToSend == null) {
                            Log.bug(TAG, "No files to send.")
                        } else if (filesToSend.isEmpty()) {
                            Log.bug(TAG, "No files to send.")
                        } else {
                            // Entries that FileInfo.from maps to null are dropped. If every entry
                            // is dropped, the list passed on is empty.
                            val selectedFiles: MutableList<FileInfo> = filesToSend.mapNotNull { file -> FileInfo.from(file) }.toMutableList()
                            sendFiles(selectedFiles)
                        }
                    }

                    if (bundle.containsKey(KEY_CP_FILE_SHARE_LINKS_TO_SEND)) {
                        val linksToSend = bundle.getStringArray(KEY_CP_FILE_SHARE_LINKS_TO_SEND)
                        if (linksToSend == null) {
                            Log.bug(TAG, "No links to send.")
                        } else if (linksToSend.isEmpty()) {
                            Log.bug(TAG, "No links to send.")
                        } else {
                            // Each link goes out as its own message, in array order.
                            for (link in linksToSend) {
                                sendMessage(link)
                            }
                        }
                    }

                    if (bundle.containsKey("ACCEPT_FILE_TRANSFER_MESSAGE_ID")) {
                        val fileTransferMessageId: Long = bundle.getLong("ACCEPT_FILE_TRANSFER_MESSAGE_ID")
                        val message = imData.getMessageById(fileTransferMessageId)
                        if (message == null) {
                            Log.e(TAG, "Message not forund for id: $fileTransferMessageId")
                        } else {
                            // This requires conversation data to be set. The !! throws otherwise.
                            val uiMessage = MessageListItemData(message, imConversationData!!)
                            acceptIncomingFileClicked(uiMessage)
                        }
                    }

                    /* If conversation is removed we should return to conversation list  */
                    imData.conversationRemoved
                        .filter { it.id == imConversationData?.id }
                        .subscribe({ firePresenterEvent(Events.GO_UP) },
                            { e -> Log.fail(TAG, e) })
                        .addTo(disposables)
                } else {
                    Log.w(TAG, "Parsing of bundle failed.")
                    // When the bundle cannot be parsed, the screen is left instead of showing a
                    // conversation.
                    cleanAndGoUp()
                }
            }) { e -> Log.fail(TAG, e) }
        // The outer subscription is held with the inner ones, so disposing the set cancels the
        // whole init chain.
        conv.addTo(disposables)
    }
}
