/*
 * Presenter for one open conversation, which is held either as a one-on-one record
 * (imConversationData) or as a chat room. Title, icons, menu visibility, send permission and
 * participants are all derived from whichever of the two is set. initConversation parses a Bundle
 * through ChatInitializer and stores the result. It then publishes the result through
 * conversationUpdatedSubject and conversationStateFlow, and applies the draft, text, files, links
 * and file-transfer acceptance the bundle carries. Observers of buddies, accounts, settings and
 * chat API failures turn outside changes into Events for the view; they are attached in onCreate
 * and onSubscribe and detached in onUnsubscribe and onDestroy. Subscriptions tied to the current
 * conversation live in disposables, which clean() empties before each new parse.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.getAccountType
import com.lanvino.common.controller.im.remotestorage.xmppsync.XmppSyncUiHelper
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.permission.Permission
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.Optional
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sip.SipResponseCode
import com.lanvino.common.snapandsend.PhotosDirectory
import com.lanvino.common.storage.MediaStoreStorage
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.io.File
import java.util.Calendar
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Open so that subclasses can override the presence icon, subtitle, call and save-buddy checks.
 * Each collaborator below is a getter that reads BriaGraph on every access, so nothing is captured
 * at construction time.
 */
open class ConvPresenter : AbstractPresenter() {
    /**
     * Holds subscriptions that belong to the currently open conversation: the parse itself,
     * contact lookups, room-state and room-update watchers, file transfers and join watchers.
     * clean() and onDestroy clear it, so none of these outlives a switch to another conversation.
     */
    private val disposables = CompositeDisposable()
    /**
     * One-on-one conversation record, written only by parseFromBundle and cleared by clean(). Most
     * getters check chatRoom first, but conversationId, conversation, participantsSet and id
     * prefer this record when both are set.
     */
    var imConversationData: ImConversationData? = null
        private set
    private val contentResolver: ContentResolver get() = BriaGraph.contentResolver
    private val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val accountsFlowable: AccountsFlowable get() = BriaGraph.accountsFlowable
    val networkStateReceiver: NetworkStateReceiver get() = BriaGraph.networkStateReceiver
    private val imData: ImData get() = BriaGraph.imData
    private val imExecutorService: SingleThreadScheduledAndLoggedExecutor get() = BriaGraph.imExecutorService

    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    val buddies: Buddies get() = BriaGraph.buddies

    val ownPresenceManager: OwnPresenceManager get() = BriaGraph.ownPresenceManager

    /**
     * Kept outside disposables so that clean() does not stop the forwarding of conversation
     * updates; it lives from onCreate until onDestroy.
     */
    private var conversationUpdateDisp: Disposable? = null
    private val chatApi: ChatApi get() = BriaGraph.chatApi
    private val provisioning: Provisioning get() = BriaGraph.provisioning
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val isComposingSource: IsComposingSource get() = BriaGraph.isComposingSource
    /**
     * Contact lookup by number or address, called on io and computation threads by the participant
     * text and name builders.
     */
    private val findContactByNumber: (String) -> FindContactResult? get() = BriaGraph::findContactByNumber
    /**
     * Contact matched to the number of an SMS conversation, assigned on the main thread in
     * initConversation. A null value lets canSaveContact offer saving, and a non-null one feeds
     * bundleForContactDisplay.
     */
    private var contact: FindContactResult? = null
    var chatRoom: ChatRoom? = null
        private set
    private val toaster: Toaster get() = BriaGraph.toaster
    private val sipBuddyAccounts: SipBuddyAccounts get() = BriaGraph.sipBuddyAccounts
    private val drafts: DraftInstantMessages get() = BriaGraph.draftInstantMessages
    /**
     * Only changes to these two settings reach settingsObserver.
     */
    private val observedSettings: EnumSet<ESetting> = EnumSet.of(
        ESetting.ImPresence,
        ESetting.Sms
    )
    /**
     * Display name of the matched SMS contact. It is reset to empty on each initConversation and
     * cleanAndGoUp, and conversationTitle falls back to the participants string while it is blank.
     */
    private var mConversationTitle = ""
    /**
     * Created with a default signal, so every subscriber of the merged participant streams below
     * receives one value at once and builds a first text without waiting for a buddy change.
     */
    private val buddiesChangeProcessor: BehaviorProcessor<GenericSignal>
    val dataProvider: InstantMessageDataProvider

    /**
     * Used with lastTimeWhenUserClickResendButton to ignore repeated resend taps on the same
     * message within RESEND_DEBOUNCE_INTERVAL.
     */
    private var lastResendMessageExternalId: String? = ""
    /**
     * Evaluated once when the presenter is built; copying stays hidden for the presenter's
     * lifetime if either build or policy check blocks it.
     */
    private val mdmAllowsCopying: Boolean =
        !Utils.Build.isGoodDynamicsBuild(BriaGraph.application) && !MdmUtils.isDataLeakagePolicyEnforced()
    val copySelectedVisibleObservable: Observable<Boolean>
    val forwardSelectedVisibleObservable: Observable<Boolean>
    /**
     * Holds a string resource id that explains why sending is blocked, or 0 when sending is
     * allowed; canSendMessage tests for 0.
     */
    private val _canSendMessageFlow = MutableStateFlow(0)
    val canSendMessageFlow: StateFlow<Int> = _canSendMessageFlow.asStateFlow()
    private var addParticipantsDisposable: Disposable? = null
    private var forwardToGroupChatDisposable: Disposable? = null
    private var networkDisposable: Disposable? = null
    private var syncStateDisp: Disposable? = null
    /**
     * BehaviorSubject, so new subscribers receive the latest conversation at once; toSerialized()
     * lets onNext be called from io threads and from room-update callbacks. It only ever receives
     * non-null conversations, and the menu and participant Flowables are derived from it.
     */
    private val conversationUpdatedSubject: Subject<Conversation> = BehaviorSubject.create<Conversation>().toSerialized()
    /**
     * Mirrors conversation for coroutine collectors. Unlike conversationUpdatedSubject it also
     * receives null, which clean() emits.
     */
    val conversationStateFlow = MutableStateFlow<Conversation?>(null)

    private val chatInitializer: ChatInitializer

    init {
        // Built first because parseFromBundle, called by initConversation, needs it to validate
        // and parse bundles.
        chatInitializer = ChatInitializer(imData, chatApi, accounts)

        // Emits once on subscription and again on each buddy change that matters to the open
        // conversation.
        buddiesChangeProcessor = BehaviorProcessor.createDefault(GenericSignal)

        // fileUpload and fileDownloads are getter properties declared further down. Because they
        // read BriaGraph on access, they already work here in init. The method references hand the
        // data provider its way back into this presenter for resend, upload cancel and retry,
        // download cancel and start, and list-size notifications.
        dataProvider = InstantMessageDataProvider(
            BriaGraph.application,
            { getString(it) }, this::resendMessage, this::cancelFileUpload,
            this::retryFileUploadAndToastForError, this::cancelDownload,
            this::onListLoaded, imExecutorService,
            fileUpload, xmppBuddies, accounts, fileDownloads,
            this::startADownload, imData
        )

        // startWith(0) gives a value before anything is selected. Each count change recomputes the
        // selected text on an io thread, and replay(1).autoConnect(0) connects at once and keeps
        // the latest result for late subscribers. Example: only a file transfer selected gives
        // blank text, so the result is false.
        copySelectedVisibleObservable =
            dataProvider.selectedMessageCountObservable
                .startWith(0)
                .observeOn(Schedulers.io())
                .map { dataProvider.getSelectedMessagesAsString().text.isNotBlank() && mdmAllowsCopying }
                .replay(1)
                .autoConnect(0)

        // Forwarding is possible for text, forwardable file transfers and cloud file shares
        forwardSelectedVisibleObservable =
            dataProvider.selectedMessageCountObservable
                .startWith(0)
                .observeOn(Schedulers.io())
                .map {
                    // The emitted count is ignored; the selection is re-read from the data
                    // provider. Example: one CpFileShareThumbnail selected with no text yields
                    // true through the last clause.
                    dataProvider.getSelectedMessagesAsString().text.isNotBlank()
                            || dataProvider.getSelectedFileTransferMessages().any { it.isTransferValidForForwarding }
                            || dataProvider
                        .getSelectedUIMessages()
                        .filterIsInstance<MessageListItemData.CpFileShareMessage>()
                        .any { it.canBeForwarded }
                            || dataProvider
                        .getSelectedUIMessages()
                        .filterIsInstance<MessageListItemData.CpFileShareThumbnail>()
                        .any()
                }
                .replay(1)
                .autoConnect(0)

    }

    /**
     * When the settings owner changes, the menu and action bar are refreshed first and then the
     * conversation is dropped and the view goes up.
     */
    private val settingsOwnerObserver = ISettingsOwnerObserver {
        firePresenterEvent(Events.INVALIDATE_MENU)
        firePresenterEvent(Events.UPDATE_ACTION_BAR)
        cleanAndGoUp()
    }

    /**
     * The menu is refreshed on any observed change, and the action bar only when one of the two
     * observed settings is in the change set.
     */
    private val settingsObserver = ISettingsObserver { changedSettings ->
        firePresenterEvent(Events.INVALIDATE_MENU)
        if (changedSettings.contains(ESetting.ImPresence) || changedSettings.contains(ESetting.Sms)) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
        }
        // Turning IM and presence off closes every chat room, but closes a one-on-one conversation
        // only when it is XMPP or SIP; SMS conversations stay open.
        if (changedSettings.contains(ESetting.ImPresence) && !settings.getBool(ESetting.ImPresence)) {
            if (chatRoom == null) {
                if (imConversationData != null &&
                        setOf(ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip).contains(imConversationData!!.kind)) {
                    firePresenterEvent(Events.GO_UP)
                }
            } else {
                firePresenterEvent(Events.GO_UP)
            }
        }
        // Turning SMS off closes only Sms and SmsApi conversations.
        if (changedSettings.contains(ESetting.Sms) && !settings.getBool(ESetting.Sms) && imConversationData != null &&
                setOf(ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi).contains(imConversationData!!.kind)) {
            firePresenterEvent(Events.GO_UP)
        }
    }

    /**
     * Only failures of the open conversation are shown, matched by ConversationId equality. The
     * observer is attached between onSubscribe and onUnsubscribe, so failures that arrive outside
     * that window produce no toast.
     */
    private val mChatApiObserver = IChatApiObserver { code, text, oneOnOneId ->
        if (conversationId == oneOnOneId) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageDeliveryFailed) + ": "
                    + code.code + " - " + text)
        }
    }

    /**
     * Registration changes matter only for the account of the open conversation; the account
     * getter is evaluated again on every callback.
     */
    private val accountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            if (account == this@ConvPresenter.account) {
                firePresenterEvent(Events.CHAT_STATE_CHANGED)
            }
        }

        // Channel state changes are deliberately ignored here.
        override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
        }
    }

    /**
     * Any buddy removal or list update both refreshes the action bar and pushes a signal that
     * rebuilds the participant texts.
     */
    private val mBuddyCtrlObserver = object : Buddies.IObserver {
        override fun onBuddyRemoved(buddy: Buddy) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
            buddiesChangeProcessor.onNext(GenericSignal)
        }

        // Presence changes are filtered to the conversation's own participants in
        // handleBuddyPresenceChanged.
        override fun onBuddyPresenceChanged(buddy: Buddy) {
            handleBuddyPresenceChanged(buddy)
        }

        override fun onBuddyListUpdated() {
            buddiesChangeProcessor.onNext(GenericSignal)
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
        }
    }

    /**
     * The action bar is refreshed on every account change, and the chat state only when the
     * conversation's account was added, removed or updated.
     */
    private val accountsChangeObserver = IAccountsChangeObserver { changes ->
        firePresenterEvent(Events.UPDATE_ACTION_BAR)
        val accounts = changes.addedAccounts + changes.removedAccounts + changes.updatedAccounts
        if (account != null && accounts.contains(account)) {
            firePresenterEvent(Events.CHAT_STATE_CHANGED)
        }
    }

    // Shows the typing indicator only while the current conversation's peer is composing
    val isTypingVisible: Observable<Boolean> = conversationUpdatedSubject
        .map { it.id }
        .distinctUntilChanged()
        .switchMap { isComposingSource.observable }
        .map {
            // conversationId is read when each event arrives, not when switchMap subscribed, so an
            // event for a conversation that was just replaced yields false.
            if (it.conversationId == conversationId) {
                it.isComposing
            } else {
                false
            }
        }
        .distinctUntilChanged()
        .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())

    /**
     * Time of the last accepted resend tap, in milliseconds, compared against
     * RESEND_DEBOUNCE_INTERVAL.
     */
    private var lastTimeWhenUserClickResendButton = 0L
    var lastVisibleItemPosition = 0 //for retaining position of currently visible message
    /**
     * Temporary photo file created by getNextUriForCameraActivity and consumed by
     * handlePhotoFromCamera; the two must be called in that order, and each new Uri replaces the
     * file.
     */
    private var fileForCameraActivity: File? = null

    private val systemServices: SystemServices get() = BriaGraph.systemServices
    private val fileTransfer: FileTransferApi get() = BriaGraph.fileTransfer
    private val fileUpload: FileUpload get() = BriaGraph.fileUpload
    val collaborationController: CollaborationController get() = BriaGraph.collaborationController
    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper get() = BriaGraph.imListAdapterMentionsHelper
    val fileDownloads: FileDownloads get() = BriaGraph.fileDownloads
    val syncState: XmppSyncUiHelper get() = BriaGraph.xmppSyncUiHelper
    val photosDirectory: PhotosDirectory get() = BriaGraph.photosDirectory

    /**
     * The chat room wins when it is set. INVALID is returned when no conversation is open, which
     * makes isSmsType and isImType depend only on what ChatType reports for INVALID.
     */
    val type: ChatType
        get() {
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

    /**
     * These three kind checks are false for one-on-one conversations and when nothing is open.
     */
    val isChatRoom: Boolean
        get() = chatRoom?.kind == ChatRoom.Kind.ChatRoom

    val isGroupChat: Boolean
        get() = chatRoom?.kind == ChatRoom.Kind.GroupChat

    val isCollabChat: Boolean
        get() = chatRoom?.kind == ChatRoom.Kind.Collab
    /**
     * Parsing and the follow-up steps run on io threads, so the events fired from the subscribe
     * block are fired off the main thread, except for the contact lookup result.
     */
    fun initConversation(bundle: Bundle) {
        mConversationTitle = ""
        // parseFromBundle is called at once, so its clean() runs synchronously before
        // subscription; the resulting subscription is then added to the freshly cleared
        // disposables.
        val conv = parseFromBundle(bundle)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ valid ->

                if (valid) {
                    when {
                        isSmsType -> {
                            // The address is taken from the conversation's remote key; an empty
                            // result skips the contact lookup, and the title then comes from the
                            // participants.
                            val number = BuddyKeyUtils.getImAdressFromNewBuddyKey(imConversationData!!.remoteKey) ?: ""

                            if (number.isNotEmpty()) {
                                // The contact lookup runs on io and its result is applied on the
                                // main thread. The menu is invalidated even when no contact
                                // matched, so that save-contact items reflect a null contact.
                                val f = Single.fromCallable { Optional.fromNullable(findContactByNumber(number)) }
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ r ->
                                        contact = r.asNullable()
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
                        // For a chat room the typing state is requested. For a ChatRoom kind only,
                        // state events of this room's jid refresh the view; a missing chatKey
                        // compares against a jid built from an empty string.
                        chatRoom != null -> {
                            chatApi.chatRoomApi.isSomebodyTyping(chatRoom!!.chatKey, chatRoom!!.id)
                            if (chatRoom!!.kind == ChatRoom.Kind.ChatRoom)
                                chatApi.chatRoomApi.getOnChatRoomStateObservable()
                                    .filter { it.key == Jid.fromString(chatRoom?.chatKey?.getUserAtDomain() ?: "") }
                                    .subscribe({ event ->
                                        Log.d(TAG, "Room ${event.key} state changed to ${event.state.name}")
                                        firePresenterEvent(Events.CONVERSATION_UPDATED, false)
                                    }, { e -> Log.fail(TAG, e) }).addTo(disposables)
                        }
                    }
                    Log.d(TAG, "Init Conversation")

                    // The search view is closed before the data provider is pointed at the new
                    // conversation.
                    firePresenterEvent(Events.CLOSE_SEARCH_VIEW)

                    // The data provider receives both values and picks what it needs; the view is
                    // refreshed afterwards so that it reads the new data.
                    dataProvider.setChatData(imConversationData, chatRoom)
                    firePresenterEvent(Events.CONVERSATION_UPDATED)

                    //Get message from parent screen(may be arg or from saved draft)
                    val incomingTextForTextEdit = bundle.getString(KEY_TEXT_FOR_TEXT_EDIT, "")
                    // Example: a stored draft "see you" and incoming text "soon" produce "see you
                    // soon". With no draft, a new builder holds "soon" alone, and a blank incoming
                    // text leaves the draft unchanged.
                    var textForTextEdit: Editable? = conversationId?.let { drafts.retrieve(it) }
                    if (!incomingTextForTextEdit.isNullOrBlank()) {
                        if (textForTextEdit == null) textForTextEdit = SpannableStringBuilder()
                        if (!textForTextEdit.isNullOrBlank()) textForTextEdit.append(" ")
                        textForTextEdit.append(incomingTextForTextEdit)
                    }
                    firePresenterEvent(Events.SET_INPUT_TEXT, textForTextEdit)

                    // INPUT_TEXT is the key that the forwarding methods put into their extras. The
                    // text is sent at once through sendMessage, which trims it and skips it when
                    // blank.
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

                    // Entries for which FileInfo.from returns null are dropped, and the remaining
                    // files go through sendFiles, which chooses upload or file transfer.
                    if (bundle.containsKey(KEY_FILES_TO_SEND)) {
                        val filesToSend = bundle.getStringArray(KEY_FILES_TO_SEND)
                        if (filesToSend == null) {
                            Log.bug(TAG, "No files to send.")
                        } else if (filesToSend.isEmpty()) {
                            Log.bug(TAG, "No files to send.")
                        } else {
                            val selectedFiles: MutableList<FileInfo> = filesToSend.mapNotNull { file -> FileInfo.from(file) }.toMutableList()
                            sendFiles(selectedFiles)
                        }
                    }

                    // Each link is sent as its own message, in array order.
                    if (bundle.containsKey(KEY_CP_FILE_SHARE_LINKS_TO_SEND)) {
                        val linksToSend = bundle.getStringArray(KEY_CP_FILE_SHARE_LINKS_TO_SEND)
                        if (linksToSend == null) {
                            Log.bug(TAG, "No links to send.")
                        } else if (linksToSend.isEmpty()) {
                            Log.bug(TAG, "No links to send.")
                        } else {
                            for (link in linksToSend) {
                                sendMessage(link)
                            }
                        }
                    }

                    // This opens the same permission flow as tapping accept; the stored message is
                    // wrapped into a list item of the one-on-one conversation first.
                    if (bundle.containsKey("ACCEPT_FILE_TRANSFER_MESSAGE_ID")) {
                        val fileTransferMessageId: Long = bundle.getLong("ACCEPT_FILE_TRANSFER_MESSAGE_ID")
                        val message = imData.getMessageById(fileTransferMessageId)
                        if (message == null) {
                            Log.e(TAG, "Message not forund for id: $fileTransferMessageId")
                        } else {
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
                    // A failed parse drops whatever conversation was held and leaves the screen.
                    Log.w(TAG, "Parsing of bundle failed.")
                    cleanAndGoUp()
                }
            }) { e -> Log.fail(TAG, e) }
        // Because the parse subscription is in disposables, a later clean() also cancels a parse
        // that is still running.
        conv.addTo(disposables)
    }

	/**
	 * Example: an SMS conversation with 2 participants gets the group SMS title. Collab and group
	 * chats get the group chat title, and everything else uses conversationTitle.
	 */
	fun getTitle(): String {
		return when {
			type == ChatType.SMS && participantList.size > 1 -> getString(R.string.tGroupSms)
			chatRoom?.kind == ChatRoom.Kind.Collab ||
					chatRoom?.kind == ChatRoom.Kind.GroupChat -> getString(R.string.tGroupChat)
			else -> conversationTitle
		}
	}

	/**
	 * A null result means no icon. Group chats show an available or disabled group icon by room
	 * state, and XMPP and SIP conversations use the buddy's presence icon, or the unknown icon
	 * when no buddy matches the participant key.
	 */
	open fun getPresenceIcon(): Int? {
		val iconId = when {
			chatRoom != null -> when (chatRoom!!.kind) {
				ChatRoom.Kind.ChatRoom, ChatRoom.Kind.Collab -> null
				ChatRoom.Kind.GroupChat -> when (chatRoom?.state) {
					ChatRoomState.ACTIVE -> R.drawable.icon_group_available
					else -> R.drawable.icon_group_disabled
				}
			}
			imConversationData != null -> when (imConversationData!!.kind) {
				ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> R.drawable.new_ic_sms
				ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip ->
					buddyIfAvailable?.let { it.presence.status.iconResourceId } ?: R.drawable.new_ic_presence_unknown
			}
			else -> null
		}

		return iconId
	}

	/**
	 * The subtitle follows conversation, which prefers the one-on-one record. SMS shows the user
	 * part of the remote address, XMPP and SIP show the buddy's presence note, and a ChatRoom kind
	 * shows its topic; group and collab chats get an empty string.
	 */
	open fun getSubtitleText(): String?{
		return when (val conversation = conversation) {
			is Conversation.OneOnOne -> when (conversation.entity.kind) {
				ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi ->
					SipAddressUtils.getUser(BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.entity.remoteKey).orEmpty())
				ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip ->
					conversation.entity.participants?.let { buddies.getBuddyByNewKey(it)?.presence?.getPresenceNote(context) } ?: ""
			}
			is Conversation.ChatRoom -> when (conversation.entity.kind) {
				ChatRoom.Kind.ChatRoom -> conversation.entity.topic
				ChatRoom.Kind.Collab, ChatRoom.Kind.GroupChat -> ""
			}
			else -> ""
		}
	}

	/**
	 * Returns false only for blank text or when nothing is open. Example: "  hi  " is sent as
	 * "hi", and "   " is rejected. The list is then asked to highlight this conversation.
	 */
	fun sendMessage(message: String): Boolean {
		Log.d(TAG, "Sending message...")

		if (message.trim().isEmpty()) {
			Log.w(TAG, "Blank message.")
			return false
		}

		return when {
			chatRoom != null -> {
				chatApi.sendMessage(chatRoom!!, message.trim())
				highlightConversation()
				true
			}
			imConversationData != null -> {
				chatApi.sendMessage(imConversationData!!, message.trim())
				highlightConversation()
				true
			}
			else -> false
		}
	}

	/**
	 * The when with a single branch acts as a null guard; after it, messageItem is smart-cast to
	 * non-null.
	 */
	fun resendMessage(messageItem: MessageListItemData?) {
		when {
			messageItem == null -> {
				Log.e(TAG, "resendMessage: item is NULL!")
				firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageNotFound))
				return
			}
		}

		val now = Calendar.getInstance().timeInMillis
		when {
			// Only repeated taps on the same message are ignored. Example: taps at 0 ms and 1500
			// ms drop the second, while a tap at 2100 ms resends; a different message is resent at
			// once.
			messageItem.externalId == lastResendMessageExternalId && now - lastTimeWhenUserClickResendButton < RESEND_DEBOUNCE_INTERVAL -> {
				Log.d(TAG, "resendMessage: disabling multiple clicks")
				return
			}
		}

		// The Sending toast and the debounce stamp are set before the database check, so a tap on
		// a message that is not in an error state still shows the toast and restarts the interval.
		firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSending))
		lastTimeWhenUserClickResendButton = now
		lastResendMessageExternalId = messageItem.externalId

		Log.d(TAG, "resendMessage: ${ImpsUtils.privateStringToLogFormat(messageItem.rawText)} with status: ${messageItem.status}")

		// The database status decides, not the status of the list item. The message is resent,
		// with its original externalId passed along, only when the database has no row for it or
		// the row is in an outgoing error state.
		val messageFromDB = imData.getMessageByExternalId(messageItem.externalId)
		if(messageFromDB == null || ImStatusData.OUTGOING_ERROR_STATE_LIST.contains(messageFromDB.status)) {
			when {
				chatRoom != null -> chatApi.sendMessage(chatRoom!!, messageItem.rawText, messageItem.externalId)
				imConversationData != null -> chatApi.sendMessage(imConversationData!!, messageItem.rawText, messageItem.externalId)
			}
		} else {
			Log.w(TAG, "resendMessage: sending message with incorrect status ${messageItem.status}")
		}
	}

	/**
	 * The error-state lookups and sends run on the IM executor. Chat rooms use the chat repository
	 * and one-on-one conversations use imData, and each failed text message is sent again with its
	 * own externalId.
	 */
	fun resendAllMessages() {
		firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSending))

		imExecutorService.execute {
			when {
				chatRoom != null -> imData.chatRepo
						.getTextMessagesForChatRoomWithErrorStatus(chatRoom!!.id)
						.forEach {
							Log.d(TAG, "resendAllMessages: externalId: [${it.externalId}] status: [${it.status}]")
							chatApi.sendMessage(chatRoom!!, it.text, it.externalId)
						}

				imConversationData != null -> imData
						.getAllTextMessagesForConversationWithErrorStatus(imConversationData!!.id)
						.forEach {
							Log.d(TAG, "resendAllMessages: externalId: [${it.externalId}] status: [${it.status}]")
							chatApi.sendMessage(imConversationData!!, it.message, it.externalId)
						}
			}
		}
	}

	/**
	 * Each network event only invalidates the menu, on the main thread, so network-dependent menu
	 * items are re-evaluated.
	 */
	override fun onCreate() {
		super.onCreate()

		networkDisposable = networkStateReceiver.networkEventFlowable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeBy(
						onError = { Log.fail(TAG, it) },
						onComplete = { },
						onNext = { firePresenterEvent(Events.INVALIDATE_MENU) },
				)

		// Since the subject replays its latest value, a conversation parsed before onCreate still
		// produces one CONVERSATION_UPDATED here.
		conversationUpdateDisp = conversationUpdatedSubject.subscribe(
				{ firePresenterEvent(Events.CONVERSATION_UPDATED) },
				{ Log.fail(TAG, it) }
		)

		// When XMPP sync reaches Connected, the first 50 messages at offset 0 of the one-on-one
		// conversation are requested again; chat rooms are skipped because the id comes from
		// imConversationData.
		syncStateDisp = syncState.mergedState
				.subscribeOn(Schedulers.io())
				.filter { state -> state == ERemoteSyncState.Connected }
				.subscribe({
					imConversationData?.id?.let {
						imData.getNMessageWithOffsetForConversation(it, 0, 50)
					}
				}, {
					Log.e(TAG, "Error on xmpp sync state stream", it)
				})

		// Buddy and settings observers are attached weakly, and the observers themselves are
		// fields, which keeps them reachable while the presenter lives. Account observers are
		// attached normally and detached in onDestroy.
		buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
		accounts.attachChangeObserver(accountsChangeObserver)
		accounts.attachStateObserver(accountsStateObserver)

		settings.attachWeakObserver(settingsObserver, observedSettings)
		settings.attachWeakOwnerObserver(settingsOwnerObserver)
	}

	/**
	 * Delivery-failure toasts are only wanted while the view is subscribed.
	 */
	override fun onSubscribe() {
		super.onSubscribe()
		chatApi.attachObserver(mChatApiObserver)
	}

	override fun onUnsubscribe() {
		super.onUnsubscribe()
		chatApi.detachObserver(mChatApiObserver)
	}

	/**
	 * Observers are detached before the data provider and subscriptions are released, so that no
	 * callback runs against a cleaned presenter; super.onDestroy comes last.
	 */
	override fun onDestroy() {
		buddies.observable.detachObserver(mBuddyCtrlObserver)
		accounts.detachChangeObserver(accountsChangeObserver)
		accounts.detachStateObserver(accountsStateObserver)
		settings.detachObserver(settingsObserver)
		dataProvider.clean()
		disposables.clear()
		syncStateDisp?.dispose()
		networkDisposable?.dispose()
		conversationUpdateDisp?.dispose()
		super.onDestroy()
	}

    /**
     * Asks the conversation list to select the open conversation; a null conversation is passed on
     * as it is.
     */
    private fun highlightConversation() {
        Log.d("ConvPresenter", "highlightConversation")
        firePresenterEvent(Events.SELECT_CONVERSATION_IN_LIST, ConvScreen.SelectConversation(conversation))
    }

    /**
     * Clears the selection in the conversation list.
     */
    private fun deselectConversation() {
        Log.d("ConvPresenter", "deselectConversation")
        firePresenterEvent(Events.SELECT_CONVERSATION_IN_LIST, ConvScreen.SelectConversation(null))
    }

    // -----------------//
    // ---COMPOSING---- //
    // -----------------//

    val canSendMessage get() = _canSendMessageFlow.value == 0

    /**
     * The first matching branch wins, and the id is emitted from the presenter scope. Example: an
     * SMS conversation whose account is registered but has IsSMS off reaches
     * tSmsDisabledForThisAccount. A SIP IM conversation with an unregistered account stops at
     * tIMAccountIsDisabled. XMPP accounts skip both the disabled and the presence checks.
     */
    fun recalculateCanSendMessage() {
        scope.launch {
            val isKeyguardLocked = systemServices.keyguardManager.isKeyguardLocked
            val id = if (isKeyguardLocked) {
                R.string.tCallQuickResponsesErrorHint
            } else {
                val acc = account
                when {
                    // With no account, a message is shown only when a conversation is open; with
                    // nothing open, sending counts as allowed.
                    acc == null -> if (conversation != null) R.string.tIMAccountIsDisabled else 0

                    // An SMS conversation on an unregistered account gets a WiFi-specific or
                    // generic message from getSMSIMPresenceErrorMsg.
                    acc.state != ERegistrationState.Registered
                            && isSmsType
                    -> getSMSIMPresenceErrorMsg()

                    acc.state != ERegistrationState.Registered
                            && isImType
                            && acc.type != EAccountType.Xmpp
                    -> R.string.tIMAccountIsDisabled

                    isImType
                            && acc.type != EAccountType.Xmpp
                            && !acc.getBool(EAccountSetting.IsIMPresence)
                    -> R.string.tIMAndPresenceDisabledForThisAccount

                    isSmsType
                            && !acc.getBool(EAccountSetting.IsSMS)
                    -> R.string.tSmsDisabledForThisAccount

                    // Both offline checks need a chat room; for a plain conversation chatRoom
                    // is null and these never match.
                    chatRoom?.kind == ChatRoom.Kind.ChatRoom && chatRoom?.isOffline == true
                    -> R.string.tUserLeftChatRoom

                    chatRoom?.kind == ChatRoom.Kind.GroupChat && chatRoom?.isOffline == true
                    -> R.string.tBuddiesGroupChatNotCapable

                    else -> 0
                }
            }
            // StateFlow only notifies collectors when the id differs from the current one.
            _canSendMessageFlow.emit(id)
        }
    }

    // -------------------//
    // ---PROPERTIES---- //
    // -------------------//


    fun getAccountUserAtDomain(): String {
        // Returns the stored account id of the chat room, else that of the one-on-one record, else
        // an empty string.
        return if (chatRoom != null) {
            chatRoom!!.accountId
        } else if (imConversationData != null) {
            imConversationData!!.accountId
        } else ""
    }

    /**
     * Looked up again on every access. Chat rooms match against XMPP accounts with the
     * ALL_USER_AT_DOMAIN filter, while one-on-one records use the account type derived from the
     * record with the USER_AT_DOMAIN filter.
     */
    val account: Account? get() {
        return if (chatRoom != null) {
            accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(chatRoom!!.accountId, EAccountType.Xmpp))
        } else if (imConversationData != null) {
            accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, imConversationData!!.getAccountType()))
        } else null
    }

// -----------------//
// ---MESSAGES------//
// -----------------//

    fun getLastUnsentMessage(): Editable? {
        // Drafts are keyed by conversationId, so nothing is read when no conversation is open.
        val key = conversationId
        return if (key == null) null else drafts.retrieve(key)
    }

    /**
     * handleDeleteConversation passes null here for the conversation being deleted; without an
     * open conversation nothing is stored.
     */
    fun setLastUnsentMessage(lastUnsentMessage: Editable?) {
        val key = conversationId
        if (key != null) drafts.store(key, lastUnsentMessage)
    }

    /**
     * Nothing is sent unless both a conversation and its account resolve.
     */
    fun sendTypingNotification(typing: Boolean) {
        if (conversation != null) {
            val account = account
            if (account != null) {
                chatApi.setComposingMessage(conversation!!, account, typing)
            }
        }
    }

    /**
     * Compared against id, which is -1 when nothing is open and may be a chat room id, so a chat
     * room with the same number also matches.
     */
    fun isSameId(bundle: Bundle): Boolean {
        return bundle.containsKey("CONVERSATION_ID") && (bundle.getLong("CONVERSATION_ID") == id)
    }

    /**
     * Adding participants needs a registered account. ChatRoom and Collab kinds, SIP and SMS
     * conversations never qualify. XMPP one-on-one conversations depend on group-chat capability,
     * and group chats depend on their size and state.
     */
    fun canAddMoreParticipants(): Boolean {
        val account = account ?: return false
        if (account.state != ERegistrationState.Registered) return false
        if (chatRoom != null) {
            return when (chatRoom!!.kind) {
                ChatRoom.Kind.GroupChat -> {
                    // members other than self plus pending invitations
                    val member = ParticipantsSet(chatRoom!!.members).removeSelf() + chatRoom!!.invited
                    (member.size < 10
                            && chatRoom?.state == ChatRoomState.ACTIVE)
                }
                ChatRoom.Kind.ChatRoom -> {
                    false
                }
                ChatRoom.Kind.Collab -> {
                    false
                }
            }
        } else imConversationData?.let {
            return when (it.kind) {
                ImConversationData.Kind.Xmpp -> {
                    // The chat API decides from the participant key whether the remote side can
                    // join a group chat; a missing key is passed as an empty string.
                    chatApi.isGroupChatCapable(imConversationData?.participants ?: "")
                }
                ImConversationData.Kind.Sip,
                ImConversationData.Kind.Sms,
                ImConversationData.Kind.SmsApi -> {
                    false
                }
            }
        }
        // Reached only when neither a chat room nor a one-on-one record is open.
        return false
    }

    /**
     * No active SIP account means no call at all. SmsApi and SIP conversations can call; SMS needs
     * exactly one participant; XMPP needs a buddy whose vCard has a softphone or at least one
     * phone number. Chat rooms fall through to false.
     */
    open fun canCall(): Boolean {
        if (accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isEmpty()) return false
        if (this.chatRoom == null) {
            imConversationData?.let {
                when (it.kind) {
                    ImConversationData.Kind.SmsApi -> return true
                    ImConversationData.Kind.Sms -> {
                        val participants = ParticipantsSet(imConversationData!!.participants)
                        if (participants.size != 1) return false
                    }
                    ImConversationData.Kind.Xmpp -> {
                        val buddy = imConversationData?.participants?.let { participants -> buddies.getBuddyByNewKey(participants) }
                                ?: return false
                        val vCard = (buddy as XmppBuddy).vCard
                        if (vCard.softphone.isEmpty() && vCard.phoneList.isEmpty()) return false
                    }
                    ImConversationData.Kind.Sip -> return true
                }
                return true
            }
        }

        return false
    }

    // -------------
    // MENU_ITEM
    // -------------

    fun getStartConferenceMenuItemVisible(): Boolean {
        // A null chat room counts as not offline, so one-on-one conversations pass the last check.
        return collaborationController.isCollabAvailable()
                && !settings.getStr(ESetting.CollabHostConferenceLink).isNullOrEmpty()
                && (chatRoom == null || !chatRoom!!.isOffline)
    }

    /**
     * Requires everything the start item needs, plus a live conference in which the current user
     * is moderator.
     */
    fun getInviteToCurrentConferenceMenuItemVisible(): Boolean {
        return collaborationController.isCollabAvailable()
                && !settings.getStr(ESetting.CollabHostConferenceLink).isNullOrEmpty()
                && collaborationController.isConferenceLive
                && ParticipantManager.isCurrentUserModerator()
                && (chatRoom == null || !chatRoom!!.isOffline)
    }

    /**
     * No account means no quick responses. ChatRoom and group chats allow them and collab chats do
     * not. SIP depends on the account's IM and presence flag, SMS kinds on its SMS flag, and XMPP
     * always allows them.
     */
    fun getQuickResponsesMenuItemVisible(): Boolean {
        val account = account ?: return false
        chatRoom?.let {
            return when (chatRoom!!.kind) {
                ChatRoom.Kind.ChatRoom,
                ChatRoom.Kind.GroupChat -> {
                    true
                }
                ChatRoom.Kind.Collab -> {
                    false
                }
            }
        } ?: imConversationData?.let {
            return when (imConversationData!!.kind) {
                ImConversationData.Kind.Sip -> {
                    account.getBool(EAccountSetting.IsIMPresence)
                }
                ImConversationData.Kind.Sms,
                ImConversationData.Kind.SmsApi -> {
                    account.getBool(EAccountSetting.IsSMS)
                }
                ImConversationData.Kind.Xmpp -> {
                    true
                }
            }
        }
        return false
    }



    /**
     * A new flow is built on each access; it is true whenever a conversation is open and repeats
     * no equal values.
     */
    val isDeleteConversationMenuItemVisible: Flow<Boolean>
        get() = conversationStateFlow
                .map { it != null }
                .flowOn(Dispatchers.Default)
                .distinctUntilChanged()

    /**
     * Selected messages can only be deleted in one-on-one conversations.
     */
    fun isDeleteSelectedMessagesVisible(): Boolean {
        return imConversationData != null
    }

    /**
     * Only the owner of an active ChatRoom kind may delete it.
     */
    val isDeleteChatRoomMenuItemVisible : Boolean get() =
            chatRoom?.kind == ChatRoom.Kind.ChatRoom
                    && chatApi.chatRoomApi.isChatRoomActive(this.chatRoom!!.chatKey)
                    && this.chatRoom?.isUserOwner == true

    /**
     * A non-owner may leave an active room, and anyone may leave a room that is offline.
     */
    val isLeaveRoomMenuItemVisible : Boolean get() {
        return (chatRoom?.kind == ChatRoom.Kind.ChatRoom
                && chatApi.chatRoomApi.isChatRoomActive(this.chatRoom!!.chatKey)
                && this.chatRoom?.isUserOwner == false) || (chatRoom?.kind == ChatRoom.Kind.ChatRoom && this.chatRoom?.isOffline == true)
    }

    /**
     * Chat rooms and empty presenters are excluded. SMS kinds fall through to false, since SMS
     * numbers are saved as contacts through canSaveContact.
     */
    open fun canSaveBuddy(): Boolean {
        if (chatRoom != null || imConversationData == null) return false
        when (imConversationData!!.kind) {
            ImConversationData.Kind.Xmpp -> {
                val imid = imConversationData?.participants

                // There must *not* already be a buddy, and *must* be online.
                val buddy = imid?.let { buddies.getBuddyByNewKey(it) }
                val account = accounts
                        .getAccount(
                            AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, EAccountType.Xmpp)
                        )
                return buddy == null
                        && account?.state == ERegistrationState.Registered
            }

            ImConversationData.Kind.Sip -> {
                val imid = imConversationData?.participants

                // There must *not* already be a buddy, and *must* be online.
                val buddy = imid?.let { buddies.getBuddyByNewKey(it) }
                val account = accounts
                        .getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, EAccountType.Sip))
                return buddy == null
                        && account?.state == ERegistrationState.Registered
                        && account.getBool(EAccountSetting.IsIMPresence)
            }

            ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> {}
        }
        return false
    }

    /**
     * Own offline presence blocks saving only for XMPP accounts. The first participant decides:
     * SIP opens the contact editor in add mode for buddies, XMPP opens the add-XMPP-buddy screen,
     * and any other type returns from the whole method without an event. An empty participant set
     * shows a failure toast.
     */
    open fun handleSaveBuddy() {
            val presence = ownPresenceManager.presence
            if (presence.isStatusOffline) {
                if (account?.type == EAccountType.Xmpp) {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
                    return
                }
            }
            if (participantsSet.isNotEmpty()) {
                val participant = participantsSet.first()
                val b = Bundle()
                val account = account
                participant?.run {
                    if (account != null) b.putString(ContactEditPresenter.KEY_ACCOUNT_IDENTIFIER, account.identifier)

                    if (this.type === EAccountType.Sip) {
                        b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                        b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.BUDDIES)
                        b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, remoteAddress)
                        b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, -999)
                        b.putString(ContactEditPresenter.KEY_DISPLAY_NAME, imConversationData?.displayName)
                    }
                    else if (this.type === EAccountType.Xmpp) {
                        b.putString("KEY_REMOTE_ADDRESS", remoteAddress)
                        if (account != null) b.putString("KEY_ACCOUNT_IDENTIFIER", account.identifier)
                    }
                    else return
                }
                if (participant?.type === EAccountType.Xmpp) firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, b)
                else if (participant?.type === EAccountType.Sip) firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
            }
            else firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
    }

    /**
     * True for an SMS conversation with exactly one participant whose number matched no contact.
     */
    fun canSaveContact(): Boolean =
        isSmsType
                && contact == null
                && participantsSet.size == 1

    /**
     * Reference equality on enum constants behaves like ==. Only SIP and SMS conversations can be
     * added to an existing entry.
     */
    fun canAddToExisting(): Boolean =
        (type === ChatType.SIP || type === ChatType.SMS)
                && (canSaveBuddy() || canSaveContact())

    /**
     * Only SMS conversations open the contact editor, in add mode with the participant's number
     * stored as a mobile number.
     */
    fun handleSaveContact() {
        imConversationData?.participants?.also {
            val participant = Participant(it)
            if (isSmsType) {
                val b = Bundle(4)
                b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.CONTACTS)
                b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.numberForContact)
                b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
            }
        }
    }

    /**
     * Only SIP participants are handled; the editor opens in edit mode for contactId, with the
     * account resolved from the participant's own account id.
     */
    fun handleAddToExisting(contactId: String) {
        imConversationData?.participants?.also {
            val participant = Participant(it)
            if (participant.type === EAccountType.Sip) {
                val b = Bundle(7)
                val account = accounts
                        .getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, EAccountType.Sip))

                if (account != null) b.putString(ContactEditPresenter.KEY_ACCOUNT_IDENTIFIER, account.identifier)
                b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
                b.putString("CONTACT_ID", contactId)
                b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.BUDDIES)
                b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.remoteAddress)
                b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, -999)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
            }
        }
    }

    /**
     * Chat rooms and group chats give null. IM conversations use the matching buddy, and other
     * conversations use the contact matched to their SMS number; null means there is nothing to
     * display.
     */
    open val bundleForContactDisplay: Bundle? get() = when {
        chatRoom?.kind == ChatRoom.Kind.GroupChat -> null
        isChatRoom -> null
        isImType -> buddyIfAvailable?.let {
            bundleForContactDisplay(it)
        }
        contact != null -> bundleForContactDisplay(contact!!)
        else -> null
    }

    /**
     * SIP buddies open as Android contacts and XMPP buddies by their key; any other buddy type is
     * logged and gets an empty bundle.
     */
    private fun bundleForContactDisplay(buddy: Buddy): Bundle {
        if (buddy is SipBuddy) {
            return ContactDisplayScreen.bundleForAndroidContact(buddy.contact)
        } else if (buddy is XmppBuddy) {
            val b = Bundle()
            b.putString("XmppBuddyDisplayPresenter.KEY_BUDDY_ID", buddy.buddyKey)
            return b
        }
        Log.bug(TAG, "Buddy..? $buddy")
        return Bundle()
    }

    /**
     * Each lookup result kind maps to its own display bundle; voicemail has nothing to show and
     * gets an Android-contact bundle with an empty id.
     */
    private fun bundleForContactDisplay(contact: FindContactResult) = when (contact) {
        is FindContactResult.Xmpp -> bundleForContactDisplay(contact.buddy)

        is FindContactResult.VoiceMail -> {
            Log.bug(TAG, "Can't display voice mail.")
            ContactDisplayScreen.bundleForAndroidContact("")
        }

        is FindContactResult.LocalContact -> ContactDisplayScreen.bundleForAndroidContact(contact.contact)

        is FindContactResult.Ldap -> ContactDisplayScreen.bundleForLdapContact(contact.ldapContact)

        is FindContactResult.Genband ->
            ContactDisplayScreen.bundleForGenbandContact(contact.friendDataObject.uniqueIdentifier ?: "")
    }

    /**
     * A new list of buddy keys is built on each access.
     */
    val participantList : java.util.ArrayList<String> get() = ArrayList(participantsSet.setOfBuddyKeys)

    /**
     * Checks run in order: provisioning login, when that feature is on, then canCall. Calls are
     * then routed by one-on-one kind, and when no one-on-one record is open nothing is called.
     */
    fun call() {
        if (settings.getBool(ESetting.FeatureProvisioning)
            && provisioning.loginState != EProvisioningState.LoggedIn) {
            Log.w(TAG, "call - Trying to call when logged out")
            return
        }

        // Don't bother calling if we have no registered accounts.
        if (!canCall()) {
            Log.w(TAG, "call - Trying to call with no registered accounts")
            return
        }

        when (imConversationData?.kind) {
            ImConversationData.Kind.SmsApi,
            ImConversationData.Kind.Sip,
            ImConversationData.Kind.Sms ->
                callInSipOrSmsConversation()

            ImConversationData.Kind.Xmpp ->
                callXmppBuddy()

            else -> {}
        }
    }

    /**
     * Calls the first participant's address. SMS_API conversations use the primary account; others
     * use the conversation's account and fall back to the primary one when it does not resolve.
     * With no account at all nothing happens.
     */
    open fun callInSipOrSmsConversation() {
        val firstParticipant = participantsSet.firstParticipantKey
        if (TextUtils.isEmpty(firstParticipant)) {
            return // Nothing to do
        }

        val destUri = BuddyKeyUtils.getImAdressFromNewBuddyKey(firstParticipant)
        val title = conversationTitle

        // Use the same account that was used for the conversation.
        val account = if (type === ChatType.SMS_API)
            accounts.primaryAccount
        else
            account // return the account used to chat (sip, sms)

        // Otherwise, fall back to the primary account, if any.
        val accountToAttemptCall = account ?: accounts.primaryAccount
        if (accountToAttemptCall != null) {
            // A refused call reports the controller's last error to the view, if there is one.
            if (!phoneCtrl.call(destUri, accountToAttemptCall, title, CallData.ECallType.Generic, "im")) {
                val lastError = phoneCtrl.lastError
                if (lastError != null) {
                    firePresenterEvent(Events.ON_IM_ERROR, lastError)
                }
            }
        }
    }

    /**
     * One number is called directly and several let the user choose through the view, which later
     * calls callXmppNumber; a buddy with no numbers is only logged.
     */
    private fun callXmppBuddy() {
        val buddy = buddyIfAvailable
        if (buddy != null) {
            val xmppBuddy = buddy as? XmppBuddy
            if (xmppBuddy == null) {
                Log.bug(TAG, "Not an XMPP buddy.")
                return
            }
            val numbers = ChooseNumberOfBuddyPresenter.getNumbers(xmppBuddy)
            when {
                numbers.isEmpty() -> Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
                numbers.size == 1 -> callXmppNumber(numbers[0])
                numbers.size > 1 -> firePresenterEvent(Events.SHOW_XMPP_NUMBER_CHOOSER, xmppBuddy)
            }
        } else {
            Log.bug(TAG, "Buddy not found.")
        }
    }

    /**
     * XMPP calls use the primary account, with the buddy's display name or an empty name.
     */
    fun callXmppNumber(number: String?) {
        val buddy = buddyIfAvailable
        val name = (buddy as? XmppBuddy)?.formattedNames?.nameForDisplay ?: ""
        phoneCtrl.call(number, accounts.primaryAccount, name, "im")
    }

    /**
     * Leaves the conversation when the feature it belongs to is switched off; the early return
     * keeps cleanAndGoUp from running twice.
     */
    fun validateConversation() {
        if (isImType || chatRoom != null) {
            if (!settings.getBool(ESetting.ImPresence)) {
                cleanAndGoUp()
                return
            }
        }
        if (isSmsType && !settings.getBool(ESetting.Sms)) {
            cleanAndGoUp()
        }
    }

    /**
     * Deletes the selected messages and rejects the selected file transfers.
     */
    fun deleteSelectedMessages() {
        dataProvider.deleteSelectedMessages()
        dataProvider.getSelectedFileTransferMessages().forEach { data -> fileTransfer.rejectMessage(data.instantMessageData!!) }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess))
    }

    /**
     * Deletes a single message and rejects it if it is a file transfer.
     * @param id item id
     */
    fun deleteSelectedMessage(id: Long?) {
        // A missing id is logged and nothing is deleted.
        if (id == null) {
            Log.bug(TAG, "Id us null")
            return
        }
        dataProvider.deleteMessageWithDbId(id)
        // The message is read after the provider deletion and rejected only when it is a file
        // transfer.
        imData.getMessageById(id)
                ?.apply { if (isTransfer(this)) fileTransfer.rejectMessage(this) }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageDeleteSuccess))

    }

    fun copySelectedMessages(id: Long) {
        // The copy is handed to offloadLightWork through the top-level doCopySelectedMessages,
        // which calls copySelectedMessage with this id.
        offloadLightWork { doCopySelectedMessages(this, id) }
    }
    fun copySelectedMessage(messageId: Long) {
        // A null text from the provider ends in a failure toast instead of a clipboard event.
        val selectedMessageAsString = dataProvider.getSelectedMessageAsString(messageId)
        if (selectedMessageAsString != null) {
            firePresenterEvent(Events.SEND_SINGLE_MESSAGE_TO_CLIPBOARD, selectedMessageAsString)
        } else {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFailedToCopyMessageClipboard))
        }
    }

    /**
     * Typing stop and draft removal come first because both need conversationId and the account,
     * which cleanAndGoUp clears. A one-on-one record is removed from imData, and a chat room is
     * deleted asynchronously.
     */
    fun handleDeleteConversation() {
        offloadLightWork {
            sendTypingNotification(false)
            setLastUnsentMessage(null)
            imConversationData?.let { imData.removeConversation(it) }
            chatRoom?.let { chatApi.chatRoomApi.deleteRoomAsync(it) }
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
            cleanAndGoUp()
        }
    }

    /**
     * Thumbnails always forward their link text, and file-share messages only when forwardable;
     * otherwise nothing is sent. Any other message forwards its file when the transfer is valid
     * for forwarding, else its raw text. Example: a plain text message "ok" forwards text "ok"
     * with no files.
     */
    fun forwardMessageAtPosition(
        buddyList: Collection<Buddy>,
        id: Long,
    ) {
        val message = dataProvider.getMessageWithId(id) ?: return
        var text = ""
        if (message is MessageListItemData.CpFileShareThumbnail) {
            text = (message.conversationMessage?.text ?: "")
            forwardSelectedMessagesTo(buddyList, "", emptyList(), listOf(text))
        } else if (message is MessageListItemData.CpFileShareMessage) {
            if (message.canBeForwarded) {
                text = (message.conversationMessage?.text ?: "")
                forwardSelectedMessagesTo(buddyList, "", emptyList(), listOf(text))
            }
        } else {
            val fileInfos = ArrayList<FileInfo>()
            if (message.isTransferValidForForwarding) {
                message.fileInfo?.let {
                    fileInfos.add(it)
                }
            } else {
                text = message.rawText
            }
            forwardSelectedMessagesTo(buddyList, text, fileInfos, emptyList())
        }
    }

    /**
     * Items that cannot be forwarded trigger a toast, but the rest is still forwarded. Links from
     * thumbnails and forwardable file-share messages are sorted by time so they arrive in
     * conversation order, and the selected text is built on the IM executor.
     */
    fun forwardSelectedMessages(buddyList: Collection<Buddy>) {
        val fileTransferMessages = dataProvider.getSelectedFileTransferMessages()
        if (fileTransferMessages.any { !it.isTransferValidForForwarding }) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }
        val uiMessages = dataProvider.getSelectedUIMessages()
        val cpFileShareMessages: List<MessageListItemData.CpFileShareMessage> =
            uiMessages.asSequence().filterIsInstance<MessageListItemData.CpFileShareMessage>().toList()

        if (cpFileShareMessages.any { !it.canBeForwarded }) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }
        val cpShareThumbnails: List<MessageListItemData> =
            dataProvider.getSelectedUIMessages().asSequence().filterIsInstance<MessageListItemData.CpFileShareThumbnail>().toList()
        val fileInfos = dataProvider.getSelectedFileTransferMessages().filter { it.isTransferValidForForwarding && it.fileInfo != null }.mapNotNull { it.fileInfo }
        imExecutorService.execute {
            val inputText = dataProvider.getSelectedMessagesAsString().text
            val sortedCpFileShareMessages = (cpShareThumbnails + cpFileShareMessages.filter { it.canBeForwarded }).sortedBy {
                it.time
            }
            val cpLinks = sortedCpFileShareMessages
                .mapNotNull {
                    it.conversationMessage?.text
                }
            forwardSelectedMessagesTo(buddyList, inputText, fileInfos, cpLinks)
        }
    }

    /**
     * Builds the extras that the receiving conversation reads in initConversation: BUDDY_IDS,
     * FILES_TO_SEND, KEY_CP_FILE_SHARE_LINKS_TO_SEND and INPUT_TEXT. If any buddy lacks a
     * registered account, only a toast is shown.
     */
    private fun forwardSelectedMessagesTo(
        selectedBuddies: Collection<Buddy>,
        selectedMessageAsString: String,
        fileInfos: List<FileInfo>,
        cpFileShareMessageLinks: List<String>
    ) {
        offloadLightWork {
            if (!isBuddyListValid(selectedBuddies)) {
                firePresenterEvent(Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
                return@offloadLightWork
            }
            val extras = Bundle()
            val recipients = ArrayList<String>()
            recipients.addAll(selectedBuddies.map { it.buddyKey })
            extras.putStringArrayList("BUDDY_IDS", recipients)
            if (fileInfos.isNotEmpty()) {
                val fileStrings = fileInfos.map { it.pathOrUriAsString }

                extras.putStringArray("FILES_TO_SEND", fileStrings.toTypedArray())
            }

            if (cpFileShareMessageLinks.isNotEmpty()) {
                extras.putStringArray("KEY_CP_FILE_SHARE_LINKS_TO_SEND", cpFileShareMessageLinks.toTypedArray())
            }

            // Text longer than 1000 characters is cut with SdkStringCutter to length 1000 and the
            // user is told. Example: a 1200-character selection is forwarded truncated, while 1000
            // characters pass unchanged.
            val text = if (selectedMessageAsString.length > 1000) {
                val length = 1000
                firePresenterEvent(Events.SHOW_TOAST, R.string.tMaximumLengthOfMessageReached)
                SdkStringCutter.truncate(selectedMessageAsString, length)
            } else {
                selectedMessageAsString
            }
            // Blank text is left out, so a files-only forward sends no empty message.
            if (text.isNotBlank()) {
                extras.putString("INPUT_TEXT", text)
            }
            // Several recipients need a new group chat; its room id is added as CHAT_ROOM before
            // forwarding. Any earlier pending creation is disposed, so only the latest result
            // forwards.
            if (selectedBuddies.size > 1) {
                // chat room is necessary to create the group chat
                forwardToGroupChatDisposable?.dispose()
                forwardToGroupChatDisposable = chatApi.chatRoomApi.createGroupChat(selectedBuddies.map { it.buddyKey })
                    .subscribe({ response ->
                        when (response) {
                            is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
                                extras.putLong("CHAT_ROOM", response.chatRoom.id)
                                firePresenterEvent(Events.FORWARD_MESSAGES, extras)
                            }
                            is ChatRoomApiImpl.StartNewGroupChatResult.Error -> {
                                toaster.toastLongWhenInForeground(response.message)
                            }
                            ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> {
                                toaster.toastLongWhenInForeground(getString(R.string.tOperationHasTimedOut))
                            }
                        }
                    }) { throwable -> Log.fail("ConvPresenter", throwable) }
            } else {
                // One recipient gets a one-on-one conversation whose type comes from the buddy
                // key's account type: SIP, SMS_API, or XMPP for any other type.
                val accountType = Participant(selectedBuddies.first().buddyKey).type

                val conversationType = when (accountType) {
                    EAccountType.Sip -> ChatType.SIP
                    EAccountType.SmsApi -> ChatType.SMS_API
                    else -> ChatType.XMPP
                }
                extras.putInt("CONVERSATION_TYPE", conversationType.typeId)
                firePresenterEvent(Events.FORWARD_MESSAGES, extras)
            }
        }
    }

    /**
     * SIP buddies need a registered account for their server, and XMPP buddies need their own
     * account registered; other buddy types are accepted as they are.
     */
    private fun isBuddyListValid(buddyList: Collection<Buddy>): Boolean {
        return buddyList.all {
            when (it) {
                is SipBuddy -> {
                    sipBuddyAccounts.findRegisteredAccountForServer(it.key.server).hasValue
                }
                is XmppBuddy -> {
                    accounts.getAccount(it.key.accountIdentifier)?.state == ERegistrationState.Registered
                }
                else -> true
            }
        }
    }

    /**
     * Nothing is forwarded when the provider has no text for this id.
     */
    fun forwardSMSMessageTo(
        numbers: ArrayList<PhoneNumber>,
        id: Long,
    ) {
        val message = dataProvider.getSelectedMessageAsString(id)
        message?.let {
            forwardSMSTo(numbers, it)
        }
    }

    fun forwardSelectedSMSMessagesTo(numbers: ArrayList<PhoneNumber>) {
        forwardSMSTo(numbers, dataProvider.getSelectedMessagesAsString().text)
    }

    /**
     * Exactly one active SMS account is required. Example: two active SMS accounts count as none,
     * so the selection is cleared and a toast explains it. The conversation type follows the
     * account type, and the raw numbers and text travel in the extras.
     */
    private fun forwardSMSTo(
        numbers: ArrayList<PhoneNumber>,
        text: String,
    ) {
        offloadLightWork {
            val activeSms = accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
            val account = if (activeSms.size == 1) activeSms[0] else null
            if (account == null) {
                firePresenterEvent(Events.CLEAR_SELECTION)
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
                return@offloadLightWork
            }
            val extras = Bundle()
            if (account.type == EAccountType.SmsApi) {
                extras.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
            } else {
                extras.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
            }
            extras.putString("KEY_CHAT_ACCOUNT_IDENTIFIER", account.identifier)
            extras.putParcelableArrayList("RAW_SMS_NUMBERS", numbers)
            extras.putString("INPUT_TEXT", text)
            firePresenterEvent(Events.FORWARD_MESSAGES, extras)
        }
    }

    /**
     * Reaching the first branch after canAddMoreParticipants means an XMPP one-on-one
     * conversation, because ChatRoom, Collab, SIP and SMS kinds are rejected there.
     */
    fun addParticipants(buddyList: Collection<XmppBuddy>) {
        if (!canAddMoreParticipants()) {
            firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
            return
        }
        // A non-group conversation is turned into a new group chat with the existing and the new participants
        if (chatRoom?.kind != ChatRoom.Kind.GroupChat) {
            // The new group gets the added buddies plus the keys of the current participants, and
            // an earlier pending creation is disposed. On success the view starts the new room
            // with CHAT_ROOM set.
            val newParticipants = buddyList.map { it.buddyKey }
            addParticipantsDisposable?.dispose()
            addParticipantsDisposable = chatApi.chatRoomApi
                    .createGroupChat(newParticipants + participantsSet.map { it.key })
                    .subscribe({
                        when (it) {
                            is ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> {
                                toaster.toastLongWhenInForeground(getString(R.string.tOperationHasTimedOut))
                            }
                            is ChatRoomApiImpl.StartNewGroupChatResult.Error -> {
                                toaster.toastLongWhenInForeground(it.message)
                            }
                            is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
                                val bundle = Bundle()
                                bundle.putLong("CHAT_ROOM", it.chatRoom.id)
                                firePresenterEvent(Events.START_CONVERSATION, bundle)
                            }
                        }
                    }, { Log.fail(TAG, it) })
        } else {
            // An existing group chat is extended only when its type is PCR_GROUPCHAT, by the
            // buddies' jids; a refused add shows a retry toast.
            if (chatRoom != null && chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId) {
                val identities = buddyList.map { it.key.jid }
                if (!chatApi.chatRoomApi.addParticipantsToGroupChat(chatRoom!!, identities)) {
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tSomethingWrongTryAgain)
                }
            }
        }
    }

    /**
     * Logs up to 20 caller frames so the reason for leaving can be traced, after dropping the
     * title and the conversation.
     */
    private fun cleanAndGoUp() {
        mConversationTitle = ""
        clean()
        Log.d(TAG, Log.getCallerStackStr(20))
        firePresenterEvent(Events.GO_UP)
    }

    /**
     * True only for an XMPP one-on-one conversation whose account is registered and has remote
     * sync enabled.
     */
    fun remoteSyncEnabled(): Boolean {
        return ((imConversationData != null) && (imConversationData!!.type == ChatType.XMPP.typeId) &&
                (account?.state == ERegistrationState.Registered) && account?.getBool(EAccountSetting.RemoteSyncEnabled) == true)
    }

    /**
     * Buddies that are not participants of the open conversation are ignored.
     */
    private fun handleBuddyPresenceChanged(buddy: Buddy) {
        if (participantsSet.containtsBuddyKey(buddy.buddyKey)) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
            buddiesChangeProcessor.onNext(GenericSignal)
        }
    }

    /**
     * Builds the text "To" followed by one rounded chip per participant, each padded with spaces
     * and separated by two spaces. Example: participants A and B give "To", then "  " and " A ",
     * then "  " and " B ". A chip uses the inactive color when its participant is offline or the
     * PCR group chat is not active.
     */
    fun getParticipantsText(): CharSequence {

        val active = when (type) {
            ChatType.PCR_GROUPCHAT -> chatRoom?.state == ChatRoomState.ACTIVE
            else -> true
        }

        val result = SpannableStringBuilder(context.getString(R.string.tTo))
        val participants = participantsSet.list

        for (participant in participants) {
            // A contact lookup per participant, which is why the Flowables below call this on the
            // computation scheduler.
            val contact = findContactByNumber(participant.remoteAddress)
            val title = contact?.displayName ?: participant.name
            val space = SpannableString(" $title ")

            val color = when {
                participant.isOffline || !active -> R.color.participant_background_inactive_color
                else -> R.color.participant_background_active_color
            }

            space.setSpan(RoundedBackgroundSpan(context, color, R.color.black), 0, space.length, SPAN_INCLUSIVE_EXCLUSIVE)

            result.append("  ")
            result.append(space)
        }

        return result
    }

    /**
     * Built anew on each access. Every conversation update or buddy signal rebuilds the text,
     * LATEST keeps only the newest conversation under backpressure, and the 100 ms debounce passes
     * on only the last text of a burst.
     */
    val participantsTextFlowable: Flowable<CharSequence>
        get() {
            return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
                    .map { GenericSignal }
                    .mergeWith(buddiesChangeProcessor)
                    .observeOn(Schedulers.computation())
                    .map { getParticipantsText() }
                    .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
        }

    /**
     * Each participant shows its contact name when one matches, else a nickname from its address;
     * ParticipantsSet shortens the list for display.
     */
    fun getParticipantNames(): String {
        val names = participantsSet.list
                .map { it.remoteAddress }
                .map { it to findContactByNumber(it) }
                .map { (address, contact) -> if (contact != null) contact.displayName else Participant.getNickName(address) }
                .let { ParticipantsSet.getShortParticipantList(context, it) }
        return names
    }

    /**
     * Same naming rule as getParticipantNames, for a single address.
     */
    fun getParticipantName(addr: String) =
            findContactByNumber(addr).let { if (it != null) it.displayName else Participant.getNickName(addr) }


    /**
     * Same trigger, threading and debounce as participantsTextFlowable, producing the short names
     * list.
     */
    val participantNamesFlowable: Flowable<String>
        get() {
            return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
                    .map { GenericSignal }
                    .mergeWith(buddiesChangeProcessor)
                    .observeOn(Schedulers.computation())
                    .map { getParticipantNames() }
                    .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
        }

    fun shouldParseHyperlinks(): Boolean {
        return settings.getBool(ESetting.ImHyperlinkPreview)
    }

    /**
     * Upload is preferred when the account is ready for it, and images may fall back to file
     * transfer inside uploadFiles. Without upload, file transfer is used when enabled; with
     * neither, nothing is sent.
     */
    fun sendImages(selectedImages: List<FileInfo>) {
        val account = this.account
        with(fileUpload) {
            if (account != null && readyToUpload(account)) {
                uploadFiles(selectedImages, true, true)
            } else {
                if (fileTransfer.enabled) {
                    sendImagesWithFileTransfer(selectedImages)
                } else {
                    Log.bug(TAG, "Nothing to send with.")
                }
            }
        }
    }

    /**
     * All images go out as one transfer. This requires a one-on-one record; success highlights the
     * conversation.
     */
    private fun sendImagesWithFileTransfer(selectedImages: List<FileInfo>) {
        fileTransfer.sendImagesAsSingleTransfer(selectedImages, imConversationData!!)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    when (it) {
                        false -> firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
                        true -> highlightConversation()
                    }
                }, { Log.fail(TAG, it) })
                .addTo(disposables)
    }

    /**
     * Visible only when sending is allowed, a conversation is open, it is not a collab chat, the
     * chat API accepts a file for this account and conversation, and the account is registered.
     */
    val paperClipButtonVisible: Boolean
        get() {
            if (canSendMessage && conversation != null) {
                if (chatRoom?.kind != ChatRoom.Kind.Collab) {
                    if (account?.let { chatApi.canSendAFile(it, conversation!!) } == true && account?.state == ERegistrationState.Registered) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * Requires the host conference link to be set, as the menu visibility checks ensure. The link
     * is posted as a message and then a conference is started, or the live one is joined.
     */
    fun startHostWithParticipantInvite() {
        val sessionToken = settings.getStr(ESetting.CollabHostConferenceLink)!!
        sendMessage(sessionToken)
        if (!collaborationController.isConferenceLive) {
            collaborationController.startCollaboration(null, "im")
        } else {
            collaborationController.tryToJoinCollabConference(null, "im")
        }
    }

    /**
     * Only posts the host link into the conversation.
     */
    fun inviteParticipantToJoinConf() {
        val sessionToken = settings.getStr(ESetting.CollabHostConferenceLink)!!
        sendMessage(sessionToken)
    }

    /**
     * Same routing as sendImages, but files are sent as plain files and file transfer is used
     * without the image path.
     */
    fun sendFiles(selectedFiles: List<FileInfo>) {
        val account = account
        if (account != null && fileUpload.readyToUpload(account))
            uploadFiles(
                selectedFiles,
                images = false,
                fallbackToFileTransfer = true
            )
        else if (fileTransfer.enabled)
            sendFilesWithFileTransfer(selectedFiles)
        else {
            Log.bug(TAG, "Nothing to send with.")
        }
    }

    /**
     * Requires a one-on-one record. A failed send shows a toast and a successful one highlights
     * the conversation.
     */
    private fun sendFilesWithFileTransfer(selectedFiles: List<FileInfo>) {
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

    /**
     * Both callers pass this presenter; images choose the single-transfer image path.
     */
    private fun uploadFilesFallBackToFileTransfer(
        images: Boolean,
        presenter: ConvPresenter,
        files: List<FileInfo>
    ) {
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
        // Upload needs an open conversation. The initiation result decides what happens next, and
        // OK needs no further action here.
        val ir: FileUpload.InitiateUploadResult = fileUpload.uploadFiles(
            conversation!!,
            selectedFiles
        )
        ensure exhaustive when (ir) {
            FileUpload.InitiateUploadResult.OK -> {}
            is FileUpload.InitiateUploadResult.AccountNotReady -> {
                toaster.toastLongWhenInBackgroundOrForeground(ir.message)
            }
            is FileUpload.InitiateUploadResult.ServiceNotReady -> {
                // When the upload service is not ready, the whole list falls back to file transfer
                // if fallback is allowed, transfer is enabled and it can send here; otherwise the
                // reason is toasted.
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
                // Failed files are sorted one by one. Missing files are only reported, and files
                // that are too big are collected for file transfer when it can take them. Files
                // not listed as failed are not touched here.
                val filesAlwaysOkForFallBack = mutableListOf<FileInfo>()
                for (fail in ir.fails) {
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
                // Example: one missing and one oversized file with fallback allowed: the missing
                // one is toasted and the oversized one goes through file transfer. From
                // handlePhotoFromCamera fallback is off, so an oversized photo is only toasted.
                if (fallbackToFileTransfer && fileTransfer.enabled && filesAlwaysOkForFallBack.any()) {
                    uploadFilesFallBackToFileTransfer(
                        images,
                        this@ConvPresenter,
                        filesAlwaysOkForFallBack
                    )
                } else {}
            }
        }
    }

    /**
     * An empty one-on-one conversation is deselected in the list, for example a new SMS thread
     * with no messages yet; chat rooms and non-empty lists are highlighted.
     */
    private fun onListLoaded(size: Int) {
        Log.d(TAG, "onListLoaded size $size")
        if (size == 0 && !isChatRoom) {
            deselectConversation()
        } else {
            highlightConversation()
        }
    }

    /**
     * True only for a ChatRoom kind that has a creation time and is not public; one-on-one
     * conversations are false.
     */
    val privateChatRoomIconIsVisible: Flowable<Boolean>
        get() {
            return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.computation())
                .map { conversation ->
                    @Suppress("WHEN_ENUM_CAN_BE_NULL_IN_JAVA")
                    when (conversation) {
                        is Conversation.OneOnOne -> false
                        is Conversation.ChatRoom -> {
                            with(conversation.entity) {
                                creationTime > 0 &&
                                        kind == ChatRoom.Kind.ChatRoom &&
                                        !publicRoom
                            }
                        }
                    }
                }
        }

    /**
     * The selected text is built through offloadLightWork and then handed to the view for the
     * clipboard.
     */
    fun prepareSelectedMessagesForCopying() {
        offloadLightWork {
            val messages = dataProvider.getSelectedMessagesAsString()
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, messages)
        }
    }

    /**
     * Write permission decides the outcome: granted accepts the transfer, refused rejects it.
     */
    fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val explanation = getString(R.string.tFileWritePermissionRequestExplanation)
        mLazy.permissionHelper.executeDependingOnPermission(
            permission,
            { acceptFileTransfer(messageListItemData) },
            { rejectFileTransfer(messageListItemData) },
            132,
            explanation
        )
    }

    private fun acceptFileTransfer(messageListItemData: MessageListItemData) {
        // Accepting runs on the IM executor; the list item must carry its instant message data.
        imExecutorService.execute { fileTransfer.acceptMessage(messageListItemData.instantMessageData!!) }
    }

    fun retryFileTransfer(messageListItemData: MessageListItemData) {
        // Retries on the calling thread; the list item must carry its instant message data.
        fileTransfer.retryTransfer(messageListItemData.instantMessageData!!)
    }

    fun rejectFileTransfer(messageListItemData: MessageListItemData) {
        imExecutorService.execute { fileTransfer.rejectMessage(messageListItemData.instantMessageData!!) }
    }

    /**
     * Needs an open conversation and the item's conversation message. A null or empty failure text
     * means nothing is shown.
     */
    private fun retryFileUploadAndToastForError(messageListItemData: MessageListItemData) {
        val failMessage =
            fileUpload.retryUpload(conversation!!, messageListItemData.conversationMessage!!)
        if (failMessage?.isNotEmpty() == true) {
            toaster.toastLongWhenInForeground(failMessage)
        }
    }

    /**
     * Cancels by the handle of the upload's file transfer.
     */
    fun cancelFileUpload(upload: FileUpload.Upload) {
        fileUpload.cancelUpload(upload.fileTransfer.handle())
    }

    fun cancelDownload(download: FileDownloads.Info) {
        fileDownloads.cancelDownload(download)
    }

    /**
     * The WiFi message is chosen only when registration is WiFi-only and WiFi is missing;
     * otherwise the generic SMS and IM message is used.
     */
    private fun getSMSIMPresenceErrorMsg(): Int {
        if (isWifiOnlyRegistration && noWiFiConnectivity()) {
            return R.string.tNotConnectedToWiFi
        }
        return R.string.tSMSandIMDisabled
    }

    /**
     * False when no chat room is open; otherwise the chat room API decides by the room key.
     */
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
        // Room details come from the server rooms repository, or from a new LocalRoomInfo with
        // empty names and the current time. An active room is opened directly; otherwise an active
        // account with an SDK XMPP account is needed, and without one a join error toast is shown.
        val jid = Jid.fromString(roomInviteJid)
        val localRoomInfo = imData.chatRepo.serverRoomsRepo.get(jid)
            ?: LocalRoomInfo("", "", jid, null, false, System.currentTimeMillis())
        when (chatApi.chatRoomApi.isChatRoomActive(jid)) {
            true -> imData.chatRepo.getChatRoomByJid(jid)?.let { goToChatRoom(it) }
            false -> {
                val account = account
                if (account != null && account.isActive) {
                    account.sdkXmppAccount?.let { sdkAccount ->
                        // Both watchers are filtered to this jid and kept in disposables. Every
                        // call adds another pair. They listen before the room is asked for, so
                        // that the answer cannot pass unheard.
                        chatApi.chatRoomApi.onErrorEventObservable
                            .filter { joinRoomErrorMatches(jid, it) }
                            .subscribe({ joinRoomErrorReceived(this@ConvPresenter, it) }, { joinRoomErrorFailed(it) })
                            .addTo(disposables)
                        imData.chatRepo.onRoomAddedObservable
                            .flatMapIterable(::joinRoomAddedFlatten)
                            .filter { joinRoomAddedMatches(jid, it) }
                            .subscribe({ joinRoomAddedJoin(this@ConvPresenter, it) }, { joinRoomAddedFailed(it) })
                            .addTo(disposables)
                        // Asks for the join only after both watchers are in place.
                        chatApi.chatRoomApi.joinRooms(listOf(localRoomInfo), sdkAccount)
                    }
                } else {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tErrorJoiningChatRoom))
                }
            }
        }
    }

    private fun goToChatRoom(chatRoom: ChatRoom) {
        // The typed event carries the room to open.
        firePresenterEvent(TypedEvent.GoToChatRoom(chatRoom))
    }

    /**
     * An address is matched case-insensitively against SIP keys formatted as email addresses and
     * XMPP raw jids. An unknown address only produces a toast. A match builds a bundle with the
     * buddy key and conversation type and reruns initConversation on this presenter, replacing the
     * open conversation.
     */
    fun userWantsToChatWith(address: String) {
        val buddy = buddies.allBuddies.find { buddy ->
            val formattedEmail = when (buddy) {
                is SipBuddy -> {
                    buddy.key.formattedAsEmailAddress
                }
                is XmppBuddy -> {
                    buddy.key.jid.rawValue
                }
                else -> {
                    Log.bug("ConvPresenter", "Buddy? $buddy")
                    ""
                }
            }
            formattedEmail.equals(address, true)
        }
        if (buddy == null) {
            firePresenterEvent(
                Events.SHOW_TOAST,
                String.format(getString(R.string.tAddressNotInBuddyList), address)
            )
            return
        }

        when (buddy) {
            is XmppBuddy -> {
                val bundle = Bundle()
                bundle.putStringArrayList(
                    "BUDDY_IDS",
                    arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddy))
                )
                bundle.putInt(
                    "CONVERSATION_TYPE",
                    ChatType.XMPP.typeId
                )
                initConversation(bundle)
            }
            is SipBuddy -> {
                val list = arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddy))
                val bundle = Bundle()
                bundle.putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
                bundle.putStringArrayList("BUDDY_IDS", list)
                initConversation(bundle)
            }
            else -> {
                Log.bug("ConvPresenter", "Unknown buddy type $buddy")
            }
        }
    }

    fun userWantsToAudioCall(address: String) {
        // No account is given and the address doubles as the display name; a refused call toasts
        // the last error description, which may be null.
        if (!phoneCtrl.call(address, null, address, CallData.ECallType.Generic, "im")) {
            firePresenterEvent(
                Events.SHOW_TOAST,
                phoneCtrl.lastError?.description
            )
        }
    }

    fun userWantsToVideoCall(address: String) {
        // Same as userWantsToAudioCall, but for a video call.
        if (!phoneCtrl.callVideo(address, null, address, "im")) {
            firePresenterEvent(
                Events.SHOW_TOAST,
                phoneCtrl.lastError?.description
            )
        }
    }

    /**
     * SMS conversations never show a buddy; any other type shows one when there is a display
     * bundle.
     */
    open fun canViewBuddy(): Boolean {
        return when (this.type) {
            ChatType.SMS -> {
                false
            }
            else -> {
                bundleForContactDisplay != null
            }
        }
    }

    /**
     * Only a single-participant SMS conversation with a display bundle can show its contact.
     */
    fun canViewContact(): Boolean {
        return when (this.type) {
            ChatType.SMS -> {
                if (participantList.size == 1 && bundleForContactDisplay != null) {
                    true
                } else {
                    false
                }
            }
            else -> {
                false
            }
        }
    }

    /**
     * Search is offered only in ChatRoom and group chats.
     */
    val searchMenuItemVisible: Flowable<Boolean>
        get() {
            return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .map { conversation: Conversation ->
                    conversation is Conversation.ChatRoom &&
                            setOf(ChatRoom.Kind.ChatRoom, ChatRoom.Kind.GroupChat).contains(conversation.entity.kind)

                }
        }

    /**
     * Room settings exist only for a ChatRoom kind that is not offline.
     */
    val roomSetttingsMenuItemVisible: Flowable<Boolean>
        get() {
            return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .map { conversation: Conversation ->
                    conversation is Conversation.ChatRoom && conversation.entity.kind == ChatRoom.Kind.ChatRoom
                            && !conversation.entity.isOffline
                }
        }

    /**
     * Members are listed for ChatRoom and group chats that are not offline.
     */
    val membersMenuItemVisible: Flowable<Boolean>
        get() {
            return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .map { conversation: Conversation ->
                    conversation is Conversation.ChatRoom && setOf(ChatRoom.Kind.ChatRoom, ChatRoom.Kind.GroupChat).contains(conversation.entity.kind)
                            && !conversation.entity.isOffline
                }
        }

    /**
     * The participants strip appears for SMS conversations with more than one participant and for
     * group chats.
     */
    val isParticipantsContainerVisible: Flowable<Boolean>
        get() {
            return  conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST).observeOn(Schedulers.computation()).map { conversation: Conversation ->
                when (conversation) {
                    is Conversation.OneOnOne -> when (conversation.entity.kind) {
                        ImConversationData.Kind.Sms -> ParticipantsSet(conversation.entity.participants).size > 1
                        ImConversationData.Kind.Xmpp -> false
                        ImConversationData.Kind.Sip -> false
                        ImConversationData.Kind.SmsApi -> false
                    }
                    is Conversation.ChatRoom -> when (conversation.entity.kind) {
                        ChatRoom.Kind.ChatRoom -> false
                        ChatRoom.Kind.GroupChat -> true
                        ChatRoom.Kind.Collab -> false
                    }
                }
            }
        }

    /**
     * A chat room's name is used first and must be non-null. Then the matched SMS contact name,
     * then the participants string of the one-on-one record; with nothing open the title is empty.
     */
    private val conversationTitle: String
        get() {
            return when {
                chatRoom != null -> {
                    chatRoom!!.name!!
                }
                !mConversationTitle.isBlank() -> {
                    mConversationTitle
                }
                imConversationData == null -> {
                    ""
                }
                else -> {
                    ParticipantsSet(imConversationData!!.participants)
                        .participantsString
                }
            }
        }

    /**
     * Rebuilt on each access, with the one-on-one record first. Group chats count only their
     * members; other rooms count members, owners and invited, and the local user is removed from
     * rooms.
     */
    protected val participantsSet: ParticipantsSet
        get() {
            return when {
                imConversationData != null -> {
                    ParticipantsSet(imConversationData!!.participants)
                }
                chatRoom != null -> {
                    // Participants are read from a copy, so a room replaced by the room-update
                    // watcher does not change the lists midway.
                    val room = chatRoom!!.copy()
                    ParticipantsSet(
                        if (room.isGroupChat) {
                            room.members
                        } else {
                            room.members + room.owners + room.invited
                        }
                    )
                        .removeSelf()
                }
                else -> {
                    ParticipantsSet()
                }
            }
        }

    /**
     * Looks the buddy up by the one-on-one participant key; chat rooms give null.
     */
    val buddyIfAvailable: Buddy?
        get() {
            return if (imConversationData?.participants != null) {
                buddies.getBuddyByNewKey(imConversationData!!.participants!!)
            }
            else null
        }

    /**
     * Falls back to the chat room id when the one-on-one record has no id, and returns -1 when
     * nothing is open.
     */
    val id: Long
        get() {
            return if (imConversationData != null && imConversationData!!.id != null) {
                imConversationData!!.id!!
            }
            else if (chatRoom != null) {
                chatRoom!!.id
            }
            else -1
        }

    /**
     * When the initializer rejects the bundle, true is emitted without clearing or parsing, so
     * initConversation carries on with the conversation already held.
     */
    private fun parseFromBundle(bundle: Bundle?): Observable<Boolean> {
        if (!chatInitializer.isValid(bundle)) {
            Log.d("ConvPresenter", "Bundle not valid.")
            return Observable.just(true)
        }

        // Runs before parsing so that the old conversation's subscriptions and fields are gone
        // before the new ones arrive.
        clean()

        return chatInitializer.parse(bundle)
            .map { result ->
                Log.d("ConvPresenter", "Parsed chat room id ${result.chatRoom?.id}, im id ${result.imConversationData?.id}.")

                // Both fields are assigned from the result, so a result carrying only one of them
                // leaves the other null.
                imConversationData = result.imConversationData
                chatRoom = result.chatRoom

                // Pushes the new conversation to the subject-based streams and, through the scope,
                // to conversationStateFlow; nothing is pushed to the subject when neither field
                // was set.
                conversation?.let { conversationUpdatedSubject.onNext(it) }

                scope.launch {
                    conversationStateFlow.emit(conversation)
                }

                // Keep the opened room in sync with later updates of the same room
                chatRoom?.let { room ->
                    disposables.add(imData.chatRepo.getOnRoomUpdatedObservable().subscribe({ rooms ->
                        rooms.filter { it.chatKey == room.chatKey }
                            .forEach { updatedRoom ->
                                Log.d("ConvPresenter", "updated  $updatedRoom")
                                // The room is replaced by its updated copy, matched by chatKey,
                                // and both streams are republished so that title, menus and
                                // participants follow the change.
                                chatRoom = updatedRoom

                                conversation?.let { conversationUpdatedSubject.onNext(it) }

                                scope.launch {
                                    conversationStateFlow.emit(conversation)
                                }
                            }
                    }, {
                        Log.fail("ConvPresenter", it)
                    }))
                }
                // The initializer's own parsed flag becomes the valid value seen by
                // initConversation.
                result.parsed
            }
    }

    /**
     * Clears both fields and every conversation-bound subscription; the emitted value is null
     * because conversation is computed after the fields are cleared. conversationUpdatedSubject
     * keeps its last value.
     */
    fun clean() {
        imConversationData = null
        chatRoom = null
        disposables.clear()
        scope.launch {
            conversationStateFlow.emit(conversation)
        }
    }

    /**
     * The one-on-one record wins over the chat room; null when nothing is open.
     */
    val conversationId: ConversationId?
        get() {
            return if(imConversationData != null) {
                ConversationId.OneOnOneId(imConversationData!!.id)
            } else {
                chatRoom?.let { ConversationId.ChatRoomId(it.id) }
            }
        }

    /**
     * Wraps the one-on-one record first and the chat room second; null when nothing is open.
     */
    val conversation: Conversation?
        get() {
            return if(imConversationData != null) {
                Conversation.OneOnOne(imConversationData!!)
            } else {
                chatRoom?.let { Conversation.ChatRoom(it) }
            }
        }

    /**
     * The character counter is shown only for plain SMS conversations, and equal consecutive
     * values are dropped.
     */
    fun getSmsCharacterCounterVisible(): Flowable<Boolean> {
        return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
            .observeOn(Schedulers.computation())
            .map {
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

    /**
     * When write permission is needed, the download starts only after it is granted, and a refusal
     * refreshes the list instead. Without that need the download starts at once.
     */
    private fun startADownload(
        conversationId: ConversationId,
        conversationMessageId: ConversationMessageId,
        uriPathPartFromFileUrl: String,
        fileName: String
    ) {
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

    /**
     * Requires the snap-and-send feature, an account ready to upload, permission to send, a
     * conversation that is not a collab chat and can take a file, and a registered account.
     */
    fun getSnapAndSendVisible(): Boolean {
        val switchedOn = settings.getBool(ESetting.FeatureSnapAndSend)
        return switchedOn && (account?.let { fileUpload.readyToUpload(it) } ?: false) && canSendMessage
            && !(chatRoom != null && chatRoom!!.kind == ChatRoom.Kind.Collab)
            && conversation?.let { fileUpload.canSendAFile(it) } ?: false
            && account?.state == ERegistrationState.Registered
    }

    fun getSnapAndSendVisibleSignalStateFlow(): Flow<GenericSignal> {
        // combine emits once all three sources have a value and again on any change; the view then
        // re-evaluates getSnapAndSendVisible.
        return combine(fileUpload.readyToUploadStateFlow, conversationStateFlow, accountsFlowable.stateFlow) { _, _, _ ->
            GenericSignal
        }
    }

    fun getNextUriForCameraActivity(): Uri {
        // Creates a new temporary file in the photos directory with a photo prefix and a .jpg
        // suffix, and remembers it for handlePhotoFromCamera.
        fileForCameraActivity = File.createTempFile(
            "photo", // prefix
            ".jpg", // suffix
            photosDirectory.directory
        )
        val fileProviderAddress = FileInfo.getFileProviderAuthority(context)
        // The camera gets a content Uri from FileProvider with the app's authority.
        return FileProvider.getUriForFile(context, fileProviderAddress, fileForCameraActivity!!)
    }

    fun handlePhotoFromCamera() {
        // Without a prior getNextUriForCameraActivity call there is no file, and the photo is only
        // logged.
        if (fileForCameraActivity == null) {
            Log.bug(TAG, "No file for camera activity.")
            return
        } else {
            val path = FileInfo.FilePath(fileForCameraActivity!!.absolutePath)
            val selectedFiles = listOf(path)
            // The photo is copied to the media store, then uploaded as an image with no fallback
            // to file transfer.
            MediaStoreStorage.copyPhotoToMediaStore(context, contentResolver, path)
            uploadFiles(selectedFiles, true, false)
        }
    }


    /**
     * Plain event types fired to the view; data travels as extra arguments of firePresenterEvent.
     */
    enum class Events : IPresenterEventTypeEnum {
        GO_UP, SELECT_CONVERSATION_IN_LIST, CONVERSATION_UPDATED, SET_INPUT_TEXT, TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN, GO_TO_ADD_XMPP_BUDDY_SCREEN, SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR, SHOW_TOAST, FORWARD_MESSAGES, START_CONVERSATION, CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR, CLEAR_SELECTION, SEND_TO_CLIPBOARD, SEND_SINGLE_MESSAGE_TO_CLIPBOARD,
        INVALIDATE_MENU, CLOSE_SEARCH_VIEW
    }

    /**
     * Events that carry their own data, such as the room to open.
     */
    sealed class TypedEvent : IPresenterEventTypeEnum {
        class GoToChatRoom(val chatRoom: ChatRoom) : TypedEvent()
    }

    companion object {
        private const val TAG = "ConvPresenter"
        /**
         * Minimum gap, in milliseconds, between two accepted resend taps on the same message.
         */
        private const val RESEND_DEBOUNCE_INTERVAL = 2_000L

        /**
         * The values of these keys also appear as plain literals in this class, for example
         * "CHAT_ROOM", "CONVERSATION_ID", "FILES_TO_SEND" and "CONVERSATION_TYPE", so a changed
         * value must be changed in both places.
         */
        const val KEY_CHAT_ROOM_ID = "CHAT_ROOM"
        const val KEY_CONVERSATION_ID = "CONVERSATION_ID"
        const val KEY_FILES_TO_SEND = "FILES_TO_SEND"
        const val KEY_TEXT_FOR_TEXT_EDIT = "KEY_TEXT_FOR_TEXT_EDIT"
        const val KEY_CP_FILE_SHARE_LINKS_TO_SEND = "KEY_CP_FILE_SHARE_LINKS_TO_SEND"
        const val KEY_CONVERSATION_TYPE = "CONVERSATION_TYPE"
        const val KEY_CHAT_ACTION: String = "ACTION"

        const val ACTION_FORWARD_MESSAGE = "FORWARD_MESSAGE"
        const val ACTION_FORWARD_MESSAGES = "FORWARD_MESSAGES"

        const val ACCEPT_FILE_TRANSFER_MESSAGE_ID =
            "ACCEPT_FILE_TRANSFER_MESSAGE_ID"

        private fun canForwardSelectedMessages(presenter: ConvPresenter, data: Int): Boolean {
            return presenter.dataProvider.getSelectedMessagesAsString().text.isNotBlank()
                    ||
                    presenter.dataProvider.getSelectedFileTransferMessages().any { message ->
                        message.isTransferValidForForwarding
                    }
                    ||
                    presenter.dataProvider.getSelectedUIMessages().asSequence().filterIsInstance<MessageListItemData.CpFileShareMessage>().any { it.canBeForwarded }
                    || presenter.dataProvider.getSelectedUIMessages().asSequence().filterIsInstance<MessageListItemData.CpFileShareThumbnail>().any()
        }
    }

}

/**
 * Lets offloadLightWork call copySelectedMessage for one message id.
 */
private fun doCopySelectedMessages(presenter: ConvPresenter, id: Long) = presenter.copySelectedMessage(id)

/** A join error of the room being joined is shown; other rooms' errors are not. */
private fun joinRoomErrorMatches(jid: Jid, event: ChatRoomApiImpl.ErrorEvent) = event.key == jid

/**
 * Shows the error text of the join that failed.
 */
private fun joinRoomErrorReceived(presenter: ConvPresenter, event: ChatRoomApiImpl.ErrorEvent) =
    presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, event.errorText)

/**
 * Logs a failure of the join-error stream itself.
 */
private fun joinRoomErrorFailed(e: Throwable) = Log.fail("ConvPresenter", e)

/**
 * Passes a batch through unchanged, so flatMapIterable emits each added room on its own.
 */
private fun joinRoomAddedFlatten(rooms: List<ChatRoom>): Iterable<ChatRoom> = rooms

/**
 * Only the room whose key equals the requested jid ends the join.
 */
private fun joinRoomAddedMatches(jid: Jid, room: ChatRoom) = room.chatKey == jid

/** The joined room opens in place of the invite's conversation. */
private fun joinRoomAddedJoin(presenter: ConvPresenter, room: ChatRoom) =
    presenter.firePresenterEvent(ConvPresenter.TypedEvent.GoToChatRoom(room))

/**
 * Logs a failure of the room-added stream itself.
 */
private fun joinRoomAddedFailed(e: Throwable) = Log.fail("ConvPresenter", e)
