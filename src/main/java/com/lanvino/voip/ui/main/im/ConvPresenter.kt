package com.lanvino.voip.ui.main.im

import android.content.ContentResolver
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.Utils
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.io.File
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import kotlin.reflect.KFunction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConvPresenter : AbstractPresenter() {
    private val disposables = CompositeDisposable()
    private var imConversationData: ImConversationData? = null
    /**
     * These getters go to BriaGraph on every access instead of caching, so they always return the
     * current graph instance.
     */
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

    private var conversationUpdateDisp: Disposable? = null
    private val chatApi: ChatApi get() = BriaGraph.chatApi
    private val provisioning: Provisioning get() = BriaGraph.provisioning
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val isComposingSource: IsComposingSource get() = BriaGraph.isComposingSource
    /**
     * A reference to the lookup function, not a cached result. It is invoked each time a contact
     * is needed.
     */
    private val findContactByNumber: KFunction<FindContactResult?> get() = BriaGraph::findContactByNumber
    private var contact: FindContactResult? = null
    private var chatRoom: ChatRoom? = null
    private val toaster: Toaster get() = BriaGraph.toaster
    private val sipBuddyAccounts: SipBuddyAccounts get() = BriaGraph.sipBuddyAccounts
    private val drafts: DraftInstantMessages get() = BriaGraph.draftInstantMessages
    /**
     * Matches the settings that trigger an action bar update in settingsObserver.
     */
    private val observedSettings: EnumSet<ESetting> = EnumSet.of(
        ESetting.ImPresence,
        ESetting.Sms
    )
    private var mConversationTitle = ""
    private val buddiesChangeProcessor: BehaviorProcessor<GenericSignal>
    private val dataProvider: InstantMessageDataProvider

    private var lastResendMessageExternalId: String? = ""
    /**
     * Computed once when the presenter is built, so a policy that changes later does not affect
     * copying until a new presenter exists. It is declared before init because the copy observable
     * there reads it.
     */
    private val mdmAllowsCopying: Boolean =
        !Utils.Build.isGoodDynamicsBuild(getContext()) && !MdmUtils.isDataLeakagePolicyEnforced()
    private val copySelectedVisibleObservable: Observable<Boolean>
    private val forwardSelectedVisibleObservable: Observable<Boolean>
    private val _canSendMessageFlow = MutableStateFlow(0)
    val canSendMessageFlow: StateFlow<Int> = _canSendMessageFlow.asStateFlow()
    private var addParticipantsDisposable: Disposable? = null
    private var forwardToGroupChatDisposable: Disposable? = null
    private var networkDisposable: Disposable? = null
    private var syncStateDisp: Disposable? = null
    /**
     * toSerialized lets onNext be called from several threads without overlapping emissions.
     * BehaviorSubject replays the current conversation to each new subscriber, which
     * isTypingVisible relies on. isTypingVisible is declared below this line, so the subject
     * already exists when that chain is built.
     */
    private val conversationUpdatedSubject: Subject<Conversation> = BehaviorSubject.create<Conversation>().toSerialized()
    val conversationStateFlow = MutableStateFlow<Conversation?>(null)

    private val chatInitializer: ChatInitializer

    init {
        chatInitializer = ChatInitializer(imData, chatApi, accounts)

        // createDefault emits one signal to every new subscriber, so listeners refresh once
        // without waiting for a real buddy change.
        buddiesChangeProcessor = BehaviorProcessor.createDefault(GenericSignal)

        // Must be created before the two selection observables below, which subscribe to it during
        // init.
        dataProvider = InstantMessageDataProvider(
            getContext(),
            { getString(it) }, this::resendMessage, this::cancelFileUpload,
            this::retryFileUploadAndToastForError, this::cancelDownload,
            this::onListLoaded, imExecutorService,
            fileUpload, xmppBuddies, accounts, fileDownloads,
            this::startADownload, imData
        )

        // startWith(0) makes the copy state evaluate once with no selection.
        // replay(1).autoConnect(0) starts tracking the selection at once, and a late subscriber
        // still gets the latest value. The text is built on the io scheduler, not on the thread
        // that changed the selection.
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
                    // Forwarding is offered if any one of these holds. A file share thumbnail
                    // needs no further check. Unlike copying, this is not gated by
                    // mdmAllowsCopying.
                    dataProvider.getSelectedMessagesAsString().text.isNotBlank()
                            || dataProvider.getSelectedFileTransferMessages().any { it.isTransferValidForForwarding() }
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

    private val settingsOwnerObserver = ISettingsOwnerObserver {
        firePresenterEvent(Events.INVALIDATE_MENU)
        firePresenterEvent(Events.UPDATE_ACTION_BAR)
    }

    private val settingsObserver = ISettingsObserver { changedSettings ->
        firePresenterEvent(Events.INVALIDATE_MENU)
        // Any setting change may alter the menu. The action bar only depends on the settings
        // listed in observedSettings.
        if (changedSettings.contains(ESetting.ImPresence) || changedSettings.contains(ESetting.Sms)) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
        }
    }

    /**
     * Callbacks with a null or empty error are ignored. Only real errors reach the view.
     */
    private val mChatApiObserver = IChatApiObserver { _, error, _ ->
        if (!error.isNullOrEmpty()) {
            firePresenterEvent(Events.ON_IM_ERROR, error)
        }
    }

    private val accountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            // Registration changes of other accounts do not affect this conversation.
            if (account == this@ConvPresenter.account) {
                firePresenterEvent(Events.CHAT_STATE_CHANGED)
            }
        }

        // Channel-level changes are deliberately not forwarded. Only the overall registration
        // state matters here.
        override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
        }
    }

    private val mBuddyCtrlObserver = object : Buddies.IObserver {
        // Removing a buddy changes both the title area and anything keyed on the buddy list.
        override fun onBuddyRemoved(buddy: Buddy) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
            buddiesChangeProcessor.onNext(GenericSignal)
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            handleBuddyPresenceChanged(buddy)
        }

        override fun onBuddyListUpdated() {
            buddiesChangeProcessor.onNext(GenericSignal)
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
        }
    }

    private val accountsChangeObserver = IAccountsChangeObserver { _ ->
        firePresenterEvent(Events.UPDATE_ACTION_BAR)
    }

    // Shows the typing indicator only while the current conversation's peer is composing
    private val isTypingVisible: Observable<Boolean> = conversationUpdatedSubject
        .map { it.id }
        .distinctUntilChanged()
        .switchMap { isComposingSource.observable }
        .map {
            // The composing source reports every conversation. Events for any other conversation
            // count as not composing, so a stale peer never shows as typing here.
            if (it.conversationId == conversationId) {
                it.isComposing
            } else {
                false
            }
        }
        .distinctUntilChanged()
        .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())

    private var lastTimeWhenUserClickResendButton = 0L
    private var lastVisibleItemPosition = 0
    private var fileForCameraActivity: File? = null

    enum class Events : IPresenterEventTypeEnum {
        GO_UP, SELECT_CONVERSATION_IN_LIST, CONVERSATION_UPDATED, SET_INPUT_TEXT, TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN, GO_TO_ADD_XMPP_BUDDY_SCREEN, SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR, SHOW_TOAST, FORWARD_MESSAGES, START_CONVERSATION, CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR, CLEAR_SELECTION, SEND_TO_CLIPBOARD, SEND_SINGLE_MESSAGE_TO_CLIPBOARD,
        INVALIDATE_MENU, CLOSE_SEARCH_VIEW
    }

    companion object {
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
    }

}
