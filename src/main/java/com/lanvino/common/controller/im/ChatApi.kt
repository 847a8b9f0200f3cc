/*
 * Binds each account's SDK accounts when the account is first seen, added, or changes registration
 * state, and routes the handlers' events into stored conversations and messages. An outgoing
 * one-on-one message is stored as sending before the SDK call. Its SDK id then waits in pending
 * until a delivery status arrives, and a delivered message moves to delivered until a displayed
 * notice comes. Incoming messages find or create their conversation by a buddy key built from the
 * account and the lowercased sender. Is-composing events use the same key but never create a
 * conversation.
 */
package com.lanvino.common.controller.im

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.XmppChatApi
import com.counterpath.sdk.handler.SipInstantMessageHandler
import com.counterpath.sdk.handler.XmppChatHandler
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sip.SipResponseCode
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Instant messages over the SDK: sends one-on-one messages (SIP, SMS through a SIP account, XMPP) and, through
 * [chatRoomApi], room messages; stores what arrives, keeps the outgoing status (sent, delivered or failed,
 * displayed), relays is-composing both ways and tells the sender when messages were read.
 *
 * It takes up each account's SDK account as soon as registration makes one (SIP instant messages; the XMPP chat,
 * roster, vCard, rooms and file transfer, through an XmppSdk). The SDK's events are handled on its thread.
 */
class ChatApi(
    private val accounts: IAccounts,
    private val isComposingSource: IsComposingSource,
    private val rosterAggregator: XmppRosterEventAggregator,
    private val vCardAggregator: XmppVCardEventAggregator
) {
    private val imData get() = BriaGraph.imData
    private val observers = SyncObservableDelegate<IChatApiObserver>()
    /**
     * Records which SDK SIP accounts already carry a SipHandler; putIfAbsent in bind keeps
     * repeated state changes from adding a second handler.
     */
    private val sipBound = ConcurrentHashMap<SipAccount, Account>()
    /**
     * Holds one XmppSdk per account identifier; bind replaces it only when the account's SDK XMPP
     * account is a different object.
     */
    private val xmppSdks = ConcurrentHashMap<String, XmppSdk>()
    /** SDK message id to message id: sent, waiting for the delivery status; then delivered, waiting to be displayed. */
    private val pending = HashMap<Long, Long>()
    /**
     * Filled by deliveryStatus and emptied by displayed, both without taking the pending lock.
     */
    private val delivered = ConcurrentHashMap<Long, Long>()

    val chatRoomApi = ChatRoomApiImpl(this, accounts, isComposingSource)

    /**
     * Every state or channel change rebinds the account; bind adds only what is new, so repeated
     * calls change nothing.
     */
    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) = bind(account)

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) =
            bind(account)
    }

    /**
     * A removed account's SIP binding is matched by identity of the Account object, and its
     * XmppSdk by identifier. Added accounts are bound like any other.
     */
    private val changeObserver = IAccountsChangeObserver { changes: AccountsChangeInfo ->
        changes.removedAccounts.forEach { removed ->
            sipBound.entries.removeIf { it.value === removed }
            xmppSdks.remove(removed.identifier)
        }
        changes.addedAccounts.forEach { bind(it) }
    }

    /**
     * The observers are attached before the existing accounts are bound. An account that registers
     * in between is still bound by the state observer.
     */
    init {
        accounts.attachStateObserver(stateObserver)
        accounts.attachChangeObserver(changeObserver)
        accounts.accounts.forEach { bind(it) }
    }

    fun attachObserver(observer: IChatApiObserver) = observers.attachWeakObserver(observer)

    fun detachObserver(observer: IChatApiObserver) = observers.detachObserver(observer)

    /** The XMPP interfaces of the account, once it has an SDK account. */
    fun xmppSdk(account: Account): XmppSdk? = xmppSdks[account.identifier]

    /**
     * Runs many times for the same account, from several observers. The SIP side binds once per
     * SDK SIP account, and the XMPP side once per SDK XMPP account object; after that, the room
     * and file-transfer APIs are bound to the new XmppSdk.
     */
    private fun bind(account: Account) {
        account.sdkSipAccount?.let { sdk ->
            if (sipBound.putIfAbsent(sdk, account) == null) SipInstantMessageApi.get(sdk).addHandler(SipHandler(account))
        }
        val sdkXmpp = account.sdkXmppAccount ?: return
        if (xmppSdks[account.identifier]?.account === sdkXmpp) return
        val sdk = XmppSdk(account.identifier, sdkXmpp, rosterAggregator, vCardAggregator)
        xmppSdks[account.identifier] = sdk
        sdk.chat.addHandler(XmppHandler(account))
        chatRoomApi.bind(account, sdk)
        BriaGraph.fileTransfer.bind(account, sdk)
    }

    /** The conversation's account: of its type, at its user@domain. */
    fun accountOf(conversation: ImConversationData): Account? =
        accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(conversation.accountId, conversation.getAccountType()))

    fun sendMessage(chatRoom: ChatRoom, text: String) = chatRoomApi.sendMessage(chatRoom, text, null)

    /** Sends [text] again as the room message [externalId] (a new one when there is none). */
    fun sendMessage(chatRoom: ChatRoom, text: String, externalId: String) = chatRoomApi.sendMessage(chatRoom, text, externalId)

    fun sendMessage(conversation: ImConversationData, text: String) = send(conversation, text, null)

    /** Sends [text] again as the message [externalId] (a new one when there is none). */
    fun sendMessage(conversation: ImConversationData, text: String, externalId: String) = send(conversation, text, externalId)

    /** Stores the message as sending, then sends it; a failure (no account, not registered, rejected) marks it failed. */
    private fun send(conversation: ImConversationData, text: String, externalId: String?) {
        val stored = externalId?.let { imData.getMessageByExternalId(it) }
        // A resend with a known externalId reuses the stored row and only resets its status. An
        // unknown or absent id makes a new message, with a random UUID when no id is given.
        val message = stored?.apply { status = ImStatusData.OUTGOING_SENDING }
            ?: InstantMessageData(conversation.id, externalId ?: UUID.randomUUID().toString(), ImStatusData.OUTGOING_SENDING, text, System.currentTimeMillis())
        // The message is stored before any SDK call, so the failure path below always has a stored
        // row to mark.
        if (stored == null) imData.addMessageBlocking(message, false) else imData.updateMessageNotSyncedSynchronously(message)
        val account = accountOf(conversation)
        // Takes the third part of the buddy key; a key that is no buddy key gives an empty
        // address.
        val to = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey).orEmpty()
        // The SDK call and the map entry happen under the pending lock. A delivery status arriving
        // on the SDK thread right after sendMessage then waits until the id is recorded, instead
        // of finding no entry.
        synchronized(pending) {
            val sdkId = when {
                account == null -> null
                // XMPP conversations send through the account's XmppSdk chat, and every other
                // kind, SMS included, through the SIP account. Any missing piece yields a null id.
                conversation.kind == ImConversationData.Kind.Xmpp -> xmppSdk(account)?.chat?.sendMessage(to, text)
                else -> account.sdkSipAccount?.let { SipInstantMessageApi.get(it).sendMessage(to, text) }
            }
            if (sdkId != null) {
                pending[sdkId] = message.id
                return
            }
        }
        Log.w(TAG, "No account to send ${message.externalId} with")
        // Every null id lands here and is reported with code 503, whether the account, its SDK
        // account or the XmppSdk was missing.
        failed(message, 503, "No account")
    }

    /**
     * Shared by local send failures and negative delivery statuses: it stores the failed status,
     * then tells the observers the code and error.
     */
    private fun failed(message: InstantMessageData, code: Int, error: String) {
        message.status = ImStatusData.OUTGOING_FAILED
        imData.updateMessageSyncedSynchronously(message)
        observers.notifyObservers { it.onMessageNotDelivered(SipResponseCode(code), error, ConversationId.OneOnOneId(message.conversationId)) }
    }

    private fun deliveryStatus(sdkId: Long, isDelivered: Boolean, code: Int, error: String) {
        // Only ids recorded by send are handled. An unknown or repeated status is ignored, because
        // its entry is already gone.
        val id = synchronized(pending) { pending.remove(sdkId) } ?: return
        val message = imData.getMessageById(id) ?: return
        // A failed delivery reports the given code: the SIP response code, or 404 from XMPP.
        if (!isDelivered) return failed(message, code, error)
        // Recorded so that a later displayed event can move the message on to displayed.
        delivered[sdkId] = id
        message.status = ImStatusData.OUTGOING_DELIVERED
        imData.updateMessageSyncedSynchronously(message)
    }

    /**
     * Ignored unless the message was first marked delivered here.
     */
    private fun displayed(sdkId: Long) {
        val message = delivered.remove(sdkId)?.let { imData.getMessageById(it) } ?: return
        message.status = ImStatusData.OUTGOING_DISPLAYED
        imData.updateMessageSyncedSynchronously(message)
    }

    /** The conversation of [account] with [from], made when there is none yet. */
    internal fun conversationWith(account: Account, type: ChatType, from: String, displayName: String): ImConversationData {
        val userAtDomain = ImpsUtils.removePortFromDomain(account.userAtDomain)
        val key = BuddyKeyUtils.getNewBuddyKey(account.type, userAtDomain, from.lowercase())
        // An existing conversation, even one marked deleted, is reused and revived. Otherwise one
        // is created and added at once.
        return imData.getConversationByRemoteKeyAndType(key, type.typeId)?.also { revive(it) }
            ?: ImConversationData(type.typeId, key, key, userAtDomain, displayName, System.currentTimeMillis())
                .also { imData.addConversationBlocking(it) }
    }

    /** A conversation deleted here, still waiting for the sync server to confirm it, is in use again. */
    internal fun revive(conversation: ImConversationData) {
        if (conversation.isDeleted) {
            conversation.isDeleted = false
            imData.updateConversation(conversation)
        }
    }

    private fun received(account: Account, type: ChatType, from: String, displayName: String, text: String, externalId: String, time: Long) {
        val conversation = conversationWith(account, type, from, displayName)
        // The message is stored as unread under the SDK's message id. Receiving it also ends any
        // is-composing state shown for the conversation.
        imData.addMessageBlocking(InstantMessageData(conversation.id, externalId, ImStatusData.INCOMING_UNREAD, text, time))
        if (isComposingSource.isComposing(ConversationId.OneOnOneId(conversation.id))) {
            isComposingSource.publish(ConversationId.OneOnOneId(conversation.id), false)
        }
    }

    private fun composing(account: Account, type: ChatType, from: String, isComposing: Boolean) {
        val key = BuddyKeyUtils.getNewBuddyKey(account.type, ImpsUtils.removePortFromDomain(account.userAtDomain), from.lowercase())
        // Composing from a party with no conversation yet is dropped rather than creating one.
        val conversation = imData.getConversationByRemoteKeyAndType(key, type.typeId) ?: return
        isComposingSource.publish(ConversationId.OneOnOneId(conversation.id), isComposing)
    }

    /** Tells the senders of these received XMPP messages that they were displayed. */
    fun notifyMessagesRead(messages: List<InstantMessageData>) {
        // Only incoming messages qualify, already-read ones included. Grouping by conversation
        // means each account and SDK is looked up once.
        messages.filter { it.status == ImStatusData.INCOMING_UNREAD || it.status == ImStatusData.INCOMING_READ }.groupBy { it.conversationId }.forEach { (conversationId, read) ->
            val conversation = imData.getConversationById(conversationId)?.takeIf { it.kind == ImConversationData.Kind.Xmpp } ?: return@forEach
            val chat = accountOf(conversation)?.let { xmppSdk(it)?.chat } ?: return@forEach
            val to = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey).orEmpty()
            // The SDK takes the numeric SDK id kept as externalId. Messages whose externalId is
            // not a number are skipped.
            read.forEach { m -> m.externalId.toLongOrNull()?.let { chat.notifyDisplayed(to, it) } }
        }
    }

    fun setComposingMessage(conversation: Conversation, account: Account, isComposing: Boolean) {
        when (conversation) {
            is Conversation.ChatRoom -> chatRoomApi.setComposing(conversation.entity, account, isComposing)
            is Conversation.OneOnOne -> {
                // A one-on-one key that is no buddy key sends no composing state.
                val to = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.entity.remoteKey) ?: return
                if (account.type == EAccountType.Xmpp) xmppSdk(account)?.chat?.setIsComposing(to, isComposing)
                else account.sdkSipAccount?.let { SipInstantMessageApi.get(it).setIsComposing(to, isComposing) }
            }
        }
    }

    /** A conversation with XMPP parties only can grow into a group chat. */
    fun isGroupChatCapable(participants: String): Boolean {
        // An empty set is not capable, even though all alone would be true for it.
        val set = ParticipantsSet(participants)
        return set.isNotEmpty() && set.all { it.type == EAccountType.Xmpp }
    }

    /** Whether files can go to this conversation from [account]: by file transfer, or by upload. */
    fun canSendAFile(account: Account, conversation: Conversation): Boolean =
        account.isActive && (BriaGraph.fileTransfer.canSendAFile(conversation) || BriaGraph.fileUpload.canSendAFile(conversation))

    /**
     * One handler exists per bound SDK SIP account. isSms is read on each message, so a settings
     * change applies from the next message on.
     */
    private inner class SipHandler(private val account: Account) : SipInstantMessageHandler {
        /** On an account that sends SMS and no IMs (as a declined call's reply chooses), a message is an SMS from the number. */
        private val isSms get() = !account.getBool(EAccountSetting.IsIMPresence) && account.getBool(EAccountSetting.IsSMS)

        override fun onIncomingMessage(api: SipInstantMessageApi, event: SipInstantMessageApi.IncomingMessageEvent) {
            val sms = isSms
            // For SMS only the user part of the sender is kept; for example, "5551234@host"
            // becomes "5551234", so the conversation key holds the bare number.
            received(account, if (sms) ChatType.SMS else ChatType.SIP, if (sms) event.from.substringBefore('@') else event.from,
                event.fromDisplayName, event.content, event.messageId.toString(), event.timestamp)
        }

        // The SIP code is passed on as is, with an empty error text.
        override fun onMessageDeliveryStatus(api: SipInstantMessageApi, event: SipInstantMessageApi.DeliveryStatusEvent) =
            deliveryStatus(event.messageId, event.delivered, event.sipCode, "")

        override fun onIsComposing(api: SipInstantMessageApi, event: SipInstantMessageApi.IsComposingEvent) =
            composing(account, ChatType.SIP, event.from, event.isComposing)
    }

    private inner class XmppHandler(private val account: Account) : XmppChatHandler {
        /**
         * XMPP messages arrive without a display name here, so a new conversation gets an empty
         * one.
         */
        override fun onIncomingMessage(api: XmppChatApi, event: XmppChatApi.IncomingMessageEvent) =
            received(account, ChatType.XMPP, event.from, "", event.content, event.messageId.toString(), event.timestamp)

        /**
         * XMPP statuses carry no response code: delivered maps to 200 and undelivered to 404,
         * along with the SDK's error text.
         */
        override fun onMessageDeliveryStatus(api: XmppChatApi, event: XmppChatApi.DeliveryStatusEvent) =
            deliveryStatus(event.messageId, event.delivered, if (event.delivered) 200 else 404, event.errorText)

        override fun onMessageDisplayed(api: XmppChatApi, event: XmppChatApi.DisplayedEvent) = displayed(event.messageId)

        override fun onIsComposing(api: XmppChatApi, event: XmppChatApi.IsComposingEvent) =
            composing(account, ChatType.XMPP, event.from, event.isComposing)
    }

    private companion object {
        const val TAG = "ChatApi"
    }
}
