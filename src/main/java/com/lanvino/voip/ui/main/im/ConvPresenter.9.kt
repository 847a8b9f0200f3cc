package com.lanvino.voip.ui.main.im

import android.os.Bundle
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import kotlinx.coroutines.launch

open class ConvPresenter() : AbstractPresenter() {

    private var chatRoom: ChatRoom? = null
    private var imConversationData: ImConversationData? = null
    private var mConversationTitle: String = ""
    /**
     * BehaviorSubject replays the last conversation, so the menu and participant flows built later
     * still get the current state at once.
     */
    private val conversationUpdatedSubject: Subject<Conversation> = BehaviorSubject.create()

    private val chatInitializer: ChatInitializer

    // Typing indicator for the conversation currently shown
    val isTypingVisible: Observable<Boolean> = conversationUpdatedSubject
        .map { it.id }
        .switchMap {
            // switchMap drops the previous composing subscription whenever a new conversation
            // arrives, so only one source is observed at a time.
            isComposingSource.observable
        }
        .map {
            // Composing events for any other conversation map to false, so the indicator hides
            // instead of showing another chat's typing.
            if (it.conversationId == conversationId) it.isComposing else false
        }

    sealed class TypedEvent : IPresenterEventTypeEnum {
        class GoToChatRoom(val chatRoom: ChatRoom) : TypedEvent()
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

    private fun goToChatRoom(chatRoom: ChatRoom) {
        firePresenterEvent(TypedEvent.GoToChatRoom(chatRoom))
    }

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
                    // Unknown buddy types are logged and compared as an empty string.
                    Log.bug("ConvPresenter", "Buddy? $buddy")
                    ""
                }
            }
            // Matching ignores case; the first buddy that matches wins.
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
        // On failure the toast shows the last error's description, which may be null.
        if (!phoneCtrl.call(address, null, address, CallData.ECallType.Generic, "im")) {
            firePresenterEvent(
                Events.SHOW_TOAST,
                phoneCtrl.lastError?.description
            )
        }
    }

    fun userWantsToVideoCall(address: String) {
        if (!phoneCtrl.callVideo(address, null, address, "im")) {
            firePresenterEvent(
                Events.SHOW_TOAST,
                phoneCtrl.lastError?.description
            )
        }
    }

    open fun canViewBuddy(): Boolean {
        // SMS conversations never offer the buddy view.
        return when (this.type) {
            ChatType.SMS -> {
                false
            }
            else -> {
                getBundleForContactDisplay() != null
            }
        }
    }

    fun canViewContact(): Boolean {
        return when (this.type) {
            ChatType.SMS -> {
                // A contact is viewable only for SMS with exactly one participant and a display
                // bundle.
                if (participantList.size == 1 && getBundleForContactDisplay() != null) {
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

    val searchMenuItemVisible: Flowable<Boolean>
        get() {
            return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .map { conversation: Conversation ->
                    conversation is Conversation.ChatRoom &&
                            setOf(ChatRoom.Kind.ChatRoom, ChatRoom.Kind.GroupChat).contains(conversation.entity.kind)

                }
        }

    val roomSetttingsMenuItemVisible: Flowable<Boolean>
        get() {
            return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .map { conversation: Conversation ->
                    conversation is Conversation.ChatRoom && conversation.entity.kind == ChatRoom.Kind.ChatRoom
                            && !conversation.entity.isOffline()
                }
        }

    val membersMenuItemVisible: Flowable<Boolean>
        get() {
            return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .map { conversation: Conversation ->
                    conversation is Conversation.ChatRoom && setOf(ChatRoom.Kind.ChatRoom, ChatRoom.Kind.GroupChat).contains(conversation.entity.kind)
                            && !conversation.entity.isOffline()
                }
        }

    val isParticipantsContainerVisible: Flowable<Boolean>
        get() {
            // The participant set is built on the computation scheduler rather than the caller's
            // thread.
            return  conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST).observeOn(Schedulers.computation()).map { conversation: Conversation ->
                when (conversation) {
                    is Conversation.OneOnOne -> when (conversation.entity.kind) {
                        // For example, an SMS conversation with two participants shows the
                        // container, and one with a single participant does not.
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

    private val conversationTitle: String
        get() {
            return when {
                chatRoom != null -> {
                    // The room name has priority over any set title and throws if the room has no
                    // name.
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

    protected val participantsSet: ParticipantsSet
        get() {
            return when {
                // One-on-one data is checked first, so when both fields are set its participants
                // win over the room's.
                imConversationData != null -> {
                    ParticipantsSet(imConversationData!!.participants)
                }
                chatRoom != null -> {
                    val room = chatRoom!!.copy()
                    ParticipantsSet(
                        if (room.isGroupChat) {
                            room.members
                        } else {
                            // Non-group rooms count owners and invited users as participants;
                            // group chats count members only. Self is removed in both cases.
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

    val buddyIfAvailable: Buddy?
        get() {
            return if (imConversationData?.participants != null) {
                buddies.getBuddyByNewKey(imConversationData!!.participants!!)
            }
            else null
        }

    val id: Long
        get() {
            // IM conversation id first, then room id, and -1 when neither is loaded.
            return if (imConversationData != null && imConversationData!!.id != null) {
                imConversationData!!.id!!
            }
            else if (chatRoom != null) {
                chatRoom!!.id
            }
            else -1
        }

    private fun parseFromBundle(bundle: Bundle?): Observable<Boolean> {
        // An invalid bundle returns early without calling clean(), so the conversation already
        // open stays as it is.
        if (!chatInitializer.isValid(bundle)) {
            Log.d("ConvPresenter", "Bundle not valid.")
            return Observable.just(true)
        }

        clean()

        return chatInitializer.parse(bundle)
            .map { result ->
                Log.d("ConvPresenter", "Parsed chat room id ${result.chatRoom?.id}, im id ${result.imConversationData?.id}.")

                // Both fields are overwritten from the result, even with null, so nothing from the
                // previous conversation survives.
                imConversationData = result.imConversationData
                chatRoom = result.chatRoom

                // Only a non-null conversation is pushed to the subject, while the state flow
                // below also receives null.
                conversation?.let { conversationUpdatedSubject.onNext(it) }

                // emit() suspends, so it runs in a coroutine instead of inside the Rx map.
                scope.launch {
                    conversationStateFlow.emit(conversation)
                }

                // Keep the opened room in sync with later updates of the same room
                chatRoom?.let { room ->
                    disposables.add(imData.chatRepo.getOnRoomUpdatedObservable().subscribe({ rooms ->
                        rooms.filter { it.chatKey == room.chatKey }
                            .forEach { updatedRoom ->
                                Log.d("ConvPresenter", "updated  $updatedRoom")
                                // The whole room reference is replaced, so title, participants and
                                // id are recomputed from the updated room.
                                chatRoom = updatedRoom

                                conversation?.let { conversationUpdatedSubject.onNext(it) }

                                scope.launch {
                                    conversationStateFlow.emit(conversation)
                                }
                            }
                    }, {
                        // After an error this subscription ends, and later room updates are no
                        // longer applied.
                        Log.fail("ConvPresenter", it)
                    }))
                }
                result.parsed
            }
    }
}
