package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject
import java.util.Calendar
import java.util.EnumSet

/**
 * Presenter for one conversation. It is backed either by a chat room or by one-on-one conversation
 * data, and the chat room is checked first wherever both could be set.
 */
open class ConvPresenter : AbstractPresenter() {

	companion object {
		private const val TAG = "ConvPresenter"
		/**
		 * Window in milliseconds within which a repeated resend of the same message is ignored.
		 */
		private const val RESEND_DEBOUNCE_INTERVAL = 2_000L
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

	private var lastResendMessageExternalId: String? = null
	var mdmAllowsCopying: Boolean = false
		private set

	lateinit var copySelectedVisibleObservable: Observable<Boolean>
		private set

	lateinit var forwardSelectedVisibleObservable: Observable<Boolean>
		private set

	private lateinit var settingsOwnerObserver: ISettingsOwnerObserver
	private var conversationUpdateDisp: Disposable? = null

	private val observedSettings = EnumSet.of(ESetting.ImPresence, ESetting.Sms)
	private lateinit var settingsObserver: ISettingsObserver


	fun getTitle(): String {
		return when {
			// An SMS conversation with more than one participant counts as a group SMS. This check
			// runs before the chat room kinds are looked at.
			type == ChatType.SMS && participantList.size > 1 -> getString(R.string.tGroupSms)
			chatRoom?.kind == ChatRoom.Kind.Collab ||
					chatRoom?.kind == ChatRoom.Kind.GroupChat -> getString(R.string.tGroupChat)
			else -> getConversationTitle()
		}
	}

	open fun getPresenceIcon(): Int? {
		val iconId = when {
			// Plain chat rooms and collab rooms have no icon. A group chat shows the available
			// icon only while its state is ACTIVE.
			chatRoom != null -> when (chatRoom!!.kind) {
				ChatRoom.Kind.ChatRoom, ChatRoom.Kind.Collab -> null
				ChatRoom.Kind.GroupChat -> when (chatRoom?.state) {
					ChatRoomState.ACTIVE -> R.drawable.icon_group_available
					else -> R.drawable.icon_group_disabled
				}
			}
			imConversationData != null -> when (imConversationData!!.kind) {
				ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> R.drawable.new_ic_sms
				// Falls back to the unknown-presence icon when no buddy is found.
				ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip ->
					getBuddyIfAvailable()?.let { it.presence.status.iconResourceId } ?: R.drawable.new_ic_presence_unknown
			}
			else -> null
		}

		return iconId
	}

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

	fun sendMessage(message: String): Boolean {
		Log.d(TAG, "Sending message...")

		// A whitespace-only message is rejected. Anything else is sent trimmed.
		if (message.trim().isEmpty()) {
			Log.w(TAG, "Blank message.")
			return false
		}

		// Returns false when neither a chat room nor conversation data is set, so nothing was
		// sent.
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

	private var networkDisposable: Disposable? = null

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
			// Only the same message inside the window is ignored. With a click at 10,000 ms and
			// another at 11,500 ms, the gap of 1,500 is under 2,000, so the second click is
			// dropped. A different message goes through at once. The last click time starts at 0,
			// so the first click always passes.
			messageItem.externalId == lastResendMessageExternalId && now - lastTimeWhenUserClickResendButton < RESEND_DEBOUNCE_INTERVAL -> {
				Log.d(TAG, "resendMessage: disabling multiple clicks")
				return
			}
		}

		firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSending))
		// These are stored only for accepted clicks, so the window counts from the last resend
		// that actually went out.
		lastTimeWhenUserClickResendButton = now
		lastResendMessageExternalId = messageItem.externalId

		Log.d(TAG, "resendMessage: ${ImpsUtils.privateStringToLogFormat(messageItem.rawText)} with status: ${messageItem.status}")

		val messageFromDB = imData.getMessageByExternalId(messageItem.externalId)
		// The message is resent under its original external id. This happens only when the stored
		// copy is missing or its status is an outgoing error; any other status is just logged.
		if(messageFromDB == null || ImStatusData.OUTGOING_ERROR_STATE_LIST.contains(messageFromDB.status)) {
			when {
				chatRoom != null -> chatApi.sendMessage(chatRoom!!, messageItem.rawText, messageItem.externalId)
				imConversationData != null -> chatApi.sendMessage(imConversationData!!, messageItem.rawText, messageItem.externalId)
			}
		} else {
			Log.w(TAG, "resendMessage: sending message with incorrect status ${messageItem.status}")
		}
	}

	private var lastTimeWhenUserClickResendButton: Long = 0
	fun resendAllMessages() {
		firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSending))

		// Runs on the IM executor. The conversation fields are read when the task runs, not when
		// it is queued.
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

	private lateinit var mChatApiObserver: IChatApiObserver

	var chatRoom: ChatRoom? = null
		private set
	var imConversationData: ImConversationData? = null
		private set

	private lateinit var accountsChangeObserver: IAccountsChangeObserver
	private lateinit var accountsStateObserver: IAccountsStateObserver
	private lateinit var mBuddyCtrlObserver: Any

	private val disposables = CompositeDisposable()
	private var syncStateDisp: Disposable? = null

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

		conversationUpdateDisp = conversationUpdatedSubject.subscribe(
				{ firePresenterEvent(Events.CONVERSATION_UPDATED) },
				{ Log.fail(TAG, it) }
		)

		// Each time sync reaches Connected, the first 50 messages (offset 0) of a one-on-one
		// conversation are loaded. Chat rooms are not loaded here.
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

		buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
		accounts.attachChangeObserver(accountsChangeObserver)
		accounts.attachStateObserver(accountsStateObserver)

		settings.attachWeakObserver(settingsObserver, observedSettings)
		settings.attachWeakOwnerObserver(settingsOwnerObserver)
	}

	override fun onSubscribe() {
		super.onSubscribe()
		// The chat API observer lives only between subscribe and unsubscribe. The other observers
		// span the whole create-to-destroy period.
		chatApi.attachObserver(mChatApiObserver)
	}

	override fun onUnsubscribe() {
		super.onUnsubscribe()
		chatApi.detachObserver(mChatApiObserver)
	}

	override fun onDestroy() {
		buddies.observable.detachObserver(mBuddyCtrlObserver)
		accounts.detachChangeObserver(accountsChangeObserver)
		accounts.detachStateObserver(accountsStateObserver)
		settings.detachObserver(settingsObserver)
		dataProvider.clean()
		disposables.clear()
		syncStateDisp?.dispose()
		super.onDestroy()
	}

	lateinit var dataProvider: InstantMessageDataProvider
		private set

	private lateinit var conversationUpdatedSubject: Subject<Conversation>
}
