package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.Editable
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.getAccountType
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

open class ConvPresenter : AbstractPresenter() {

    private var chatRoom: ChatRoom? = null
    private var imConversationData: ImConversationData? = null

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

    private fun highlightConversation() {
        Log.d("ConvPresenter", "highlightConversation")
        firePresenterEvent(Events.SELECT_CONVERSATION_IN_LIST, ConvScreen.SelectConversation(conversation))
    }

    private fun deselectConversation() {
        Log.d("ConvPresenter", "deselectConversation")
        firePresenterEvent(Events.SELECT_CONVERSATION_IN_LIST, ConvScreen.SelectConversation(null))
    }

    // -----------------//
    // ---COMPOSING---- //
    // -----------------//

    private val _canSendMessageFlow = MutableStateFlow(0)
    /**
     * Holds a string resource id for why sending is blocked; 0 means sending is allowed, which is
     * what getCanSendMessage checks.
     */
    val canSendMessageFlow: StateFlow<Int> = _canSendMessageFlow;
    fun getCanSendMessage() = _canSendMessageFlow.value == 0

    fun recalculateCanSendMessage() {
        scope.launch {
            val isKeyguardLocked = systemServices.keyguardManager.isKeyguardLocked
            // A locked keyguard overrides every account or room reason, so its hint is shown even
            // when the account is also unusable.
            val id = if (isKeyguardLocked) {
                R.string.tCallQuickResponsesErrorHint
            } else {
                val acc = getAccount()
                // Branch order sets priority: only the first matching reason is emitted, so
                // account state is reported before any chat-room offline state.
                when {
                    // With no account, sending is blocked only once a conversation exists;
                    // otherwise the result stays 0.
                    acc == null -> if (conversation != null) R.string.tIMAccountIsDisabled else 0

                    acc.state != ERegistrationState.Registered
                            && isSmsType()
                    -> getSMSIMPresenceErrorMsg()

                    // Unregistered XMPP accounts skip this branch and fall through to the
                    // chat-room checks and, failing those, to 0.
                    acc.state != ERegistrationState.Registered
                            && isImType()
                            && acc.type != EAccountType.Xmpp
                    -> R.string.tIMAccountIsDisabled

                    isImType()
                            && acc.type != EAccountType.Xmpp
                            && !acc.getBool(EAccountSetting.IsIMPresence)
                    -> R.string.tIMAndPresenceDisabledForThisAccount

                    isSmsType()
                            && !acc.getBool(EAccountSetting.IsSMS)
                    -> R.string.tSmsDisabledForThisAccount

                    // Both offline checks need a chat room; for a plain conversation getChatRoom()
                    // is null and these never match.
                    getChatRoom()?.kind == ChatRoom.Kind.ChatRoom && getChatRoom()?.isOffline == true
                    -> R.string.tUserLeftChatRoom

                    getChatRoom()?.kind == ChatRoom.Kind.GroupChat && getChatRoom()?.isOffline == true
                    -> R.string.tBuddiesGroupChatNotCapable

                    else -> 0
                }
            }
            _canSendMessageFlow.emit(id)
        }
    }

    // -------------------//
    // ---PROPERTIES---- //
    // -------------------//


    fun getAccountUserAtDomain(): String {
        // A chat room takes precedence over imConversationData; with neither set the result is an
        // empty string.
        return if (chatRoom != null) {
            chatRoom!!.accountId
        } else if (imConversationData != null) {
            imConversationData!!.accountId
        } else ""
    }

    fun getAccount(): Account? {
        return if (chatRoom != null) {
            // Chat-room accounts are always looked up as XMPP, while conversations use the type
            // derived from their own data.
            accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(chatRoom!!.accountId, EAccountType.Xmpp))
        } else if (imConversationData != null) {
            accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, imConversationData!!.getAccountType()))
        } else null
    }

// -----------------//
// ---MESSAGES------//
// -----------------//

    fun getLastUnsentMessage(): Editable? {
        val key = conversationId
        // Without a conversation id there is no key, so no draft is read; setLastUnsentMessage
        // likewise drops the text.
        return if (key == null) null else drafts.retrieve(key)
    }

    fun setLastUnsentMessage(lastUnsentMessage: Editable?) {
        val key = conversationId
        if (key != null) drafts.store(key, lastUnsentMessage)
    }

    fun sendTypingNotification(typing: Boolean) {
        if (conversation != null) {
            val account = getAccount()
            if (account != null) {
                chatApi.setComposingMessage(conversation!!, account, typing)
            }
        }
    }

    fun isSameId(bundle: Bundle): Boolean {
        // The presence check is needed because getLong returns 0 for a missing key, which could
        // wrongly match an id of 0.
        return bundle.containsKey("CONVERSATION_ID") && (bundle.getLong("CONVERSATION_ID") == getId())
    }

    fun canAddMoreParticipants(): Boolean {
        val account = getAccount() ?: return false
        if (account.state != ERegistrationState.Registered) return false
        if (chatRoom != null) {
            return when (chatRoom!!.kind) {
                // Allows at most 10 entries once adding: with 9 members plus invites, one more can
                // be added; the room must also be ACTIVE.
                ChatRoom.Kind.GroupChat -> {
                    // members other than self plus pending invitations
                    val member = chatRoom!!.members.removeSelf() + chatRoom!!.invited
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
                    // A null participant string is passed as empty rather than skipping the
                    // capability check.
                    chatApi.isGroupChatCapable(imConversationData?.participants ?: "")
                }
                ImConversationData.Kind.Sip,
                ImConversationData.Kind.Sms,
                ImConversationData.Kind.SmsApi -> {
                    false
                }
            }
        }
        return false
    }

    open fun canCall(): Boolean {
        // No call is possible without at least one active SIP account, whatever the conversation
        // kind.
        if (accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isEmpty()) return false
        // Chat rooms of any kind never offer calling.
        if (this.chatRoom == null) {
            imConversationData?.let {
                when (it.kind) {
                    ImConversationData.Kind.SmsApi -> return true
                    ImConversationData.Kind.Sms -> {
                        // SMS conversations are callable only with exactly one participant.
                        val participants = ParticipantsSet(imConversationData!!.participants)
                        if (participants.size != 1) return false
                    }
                    ImConversationData.Kind.Xmpp -> {
                        val buddy = imConversationData?.participants?.let { participants -> buddies.getBuddyByNewKey(participants) }
                                ?: return false
                        val vCard = (buddy as XmppBuddy).vCard
                        // An XMPP buddy is callable only if its vCard has a softphone or at least
                        // one phone number.
                        if (vCard.softphone.isEmpty() && vCard.phoneList.isEmpty()) return false
                    }
                    ImConversationData.Kind.Sip -> return true
                }
                // Reached by single-participant SMS and by XMPP buddies with a number.
                return true
            }
        }

        return false
    }

    // -------------
    // MENU_ITEM
    // -------------

    fun getStartConferenceMenuItemVisible(): Boolean {
        // Offline chat rooms hide the item; plain conversations (no chat room) do not block it.
        return collaborationController.isCollabAvailable
                && !settings.getStr(ESetting.CollabHostConferenceLink).isNullOrEmpty()
                && (chatRoom == null || !chatRoom!!.isOffline)
    }

    fun getInviteToCurrentConferenceMenuItemVisible(): Boolean {
        return collaborationController.isCollabAvailable
                && !settings.getStr(ESetting.CollabHostConferenceLink).isNullOrEmpty()
                && collaborationController.isConferenceLive
                && ParticipantManager.isCurrentUserModerator()
                && (chatRoom == null || !chatRoom!!.isOffline)
    }

    fun getQuickResponsesMenuItemVisible(): Boolean {
        // No account hides quick responses for every conversation kind.
        val account = getAccount() ?: return false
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


    val conversationStateFlow: MutableStateFlow<Conversation?> = MutableStateFlow(null)

    /**
     * Each read builds a new flow; distinctUntilChanged keeps repeated non-null conversations from
     * re-emitting true.
     */
    val isDeleteConversationMenuItemVisible: Flow<Boolean>
        get() = conversationStateFlow
                .map { it != null }
                .flowOn(Dispatchers.Default)
                .distinctUntilChanged()

    fun isDeleteSelectedMessagesVisible(): Boolean {
        // Chat rooms never offer deleting selected messages.
        return imConversationData != null
    }

    companion object {
        private fun canForwardSelectedMessages(presenter: ConvPresenter, data: Int): Boolean {
            // Forwarding is possible if any selection has non-blank text, a forwardable transfer,
            // a forwardable file share, or any file-share thumbnail.
            return presenter.dataProvider.selectedMessagesAsString.text.isNotBlank()
                    ||
                    presenter.dataProvider.selectedFileTransferMessages.any { message ->
                        message.isTransferValidForForwarding
                    }
                    ||
                    presenter.dataProvider.selectedUIMessages.asSequence().filterIsInstance<MessageListItemData.CpFileShareMessage>().any { it.canBeForwarded }
                    || presenter.dataProvider.selectedUIMessages.asSequence().filterIsInstance<MessageListItemData.CpFileShareThumbnail>().any()
        }
    }
}
