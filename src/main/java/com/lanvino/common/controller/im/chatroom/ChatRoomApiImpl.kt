package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppMultiUserChatApi
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppSdk
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Chat rooms and group chats over XMPP multi-user chat: join (the server makes a room that does not exist),
 * list the server's rooms, leave, delete (the owner destroys the room); group chats are members-only rooms whose
 * members are invited and join at once. The rooms, their members and messages are kept in the chat repository.
 */
class ChatRoomApiImpl internal constructor(
    private val chatApi: ChatApi,
    private val accounts: IAccounts,
    private val isComposingSource: IsComposingSource
) {
    sealed class StartNewGroupChatResult {
        class Success(val chatRoom: ChatRoom) : StartNewGroupChatResult()
        class Error(val message: String) : StartNewGroupChatResult()
        object Timeout : StartNewGroupChatResult()
    }

    data class ChatRoomStateEvent(val key: Jid, val state: ChatRoomState)
    data class ErrorEvent(val key: Jid, val errorText: String)

    private val repo: ChatRepoImpl get() = BriaGraph.imData.chatRepo
    private val stateEvents = PublishSubject.create<ChatRoomStateEvent>().toSerialized()
    private val errors = PublishSubject.create<ErrorEvent>().toSerialized()
    /** Rooms this app asked to make as group chats, and who is composing in each room. */
    private val newGroupChats = ConcurrentHashMap.newKeySet<Jid>()
    private val typing = ConcurrentHashMap<Jid, MutableSet<String>>()

    val onErrorEventObservable: Observable<ErrorEvent> get() = errors.hide()

    fun getOnChatRoomStateObservable(): Observable<ChatRoomStateEvent> = stateEvents.hide()

    internal fun bind(account: Account, sdk: XmppSdk) = sdk.muc.addHandler(Handler(account))

    private fun muc(room: ChatRoom) = accountOf(room)?.let { chatApi.xmppSdk(it)?.muc }

    private fun accountOf(room: ChatRoom) = accounts.accounts.firstOrNull {
        it.type == EAccountType.Xmpp && ImpsUtils.removePortFromDomain(it.userAtDomain).equals(room.accountId, true)
    }

    fun isChatRoomActive(jid: Jid): Boolean = repo.getChatRoomByJid(jid)?.state == ChatRoomState.ACTIVE

    /** Whether someone in the room is composing now (also told on the IsComposingSource). */
    fun isSomebodyTyping(chatKey: Jid, roomId: Long): Boolean =
        !typing[chatKey].isNullOrEmpty() || isComposingSource.isComposing(ConversationId.ChatRoomId(roomId))

    /** Joins the rooms with [sdkAccount] (the server makes one that does not exist: public or members-only as listed). */
    fun joinRooms(rooms: List<LocalRoomInfo>, sdkAccount: XmppAccount) {
        val muc = XmppMultiUserChatApi.get(sdkAccount)
        rooms.forEach { muc.joinRoom(it.jid.getUserAtDomain(), it.name, it.publicRoom) }
    }

    /** Asks the server of [account] for its public rooms; they land in the repository's serverRoomsRepo. */
    fun requestRoomList(account: Account) = chatApi.xmppSdk(account)?.muc?.requestRoomList()

    fun leaveRoom(room: ChatRoom) = muc(room)?.leaveRoom(room.chatKey.getUserAtDomain())

    /** The owner destroys the room, others leave it; either way it goes from the repository with its messages. */
    fun deleteRoomAsync(room: ChatRoom) {
        muc(room)?.let { if (room.isUserOwner == true) it.destroyRoom(room.chatKey.getUserAtDomain()) else it.leaveRoom(room.chatKey.getUserAtDomain()) }
        repo.deleteRoom(room)
    }

    /** A conference's room: left and deleted when the conference ends. */
    fun deleteCollabChatRoom(jid: Jid) {
        repo.getChatRoomByJid(jid)?.let { deleteRoomAsync(it) }
    }

    /**
     * A new group chat with the XMPP buddies [buddyKeys] (of one account): a members-only room they are invited to,
     * asked for at once. Success once joined; Error on a bad list or a room error; Timeout after 30 s.
     */
    fun createGroupChat(buddyKeys: List<String>): Single<StartNewGroupChatResult> {
        val userAtDomain = buddyKeys.map { it.split('|').getOrNull(1).orEmpty() }.distinct().singleOrNull()
        val account = accounts.accounts.firstOrNull { it.type == EAccountType.Xmpp && it.isActive && ImpsUtils.removePortFromDomain(it.userAtDomain).equals(userAtDomain, true) }
        val muc = account?.let { chatApi.xmppSdk(it)?.muc }
        if (muc == null || buddyKeys.any { !it.startsWith("${EAccountType.Xmpp}|") }) {
            return Single.just(StartNewGroupChatResult.Error("No active XMPP account for these buddies"))
        }
        val jid = Jid.fromString("groupchat-${UUID.randomUUID()}@conference.${ImpsUtils.removePortFromDomain(account.userAtDomain).substringAfter('@')}")
        // listens before the room is asked for, so that the answer cannot pass unheard
        val result = Observable.merge(
            repo.onRoomAddedObservable.flatMapIterable { it }.filter { it.chatKey == jid }.map<StartNewGroupChatResult> { StartNewGroupChatResult.Success(it) },
            errors.filter { it.key == jid }.map { StartNewGroupChatResult.Error(it.errorText) })
            .firstOrError()
            .timeout(30, TimeUnit.SECONDS, Single.just(StartNewGroupChatResult.Timeout))
            .cache()
        result.subscribe({}, { Log.fail(TAG, it) })
        newGroupChats.add(jid)
        muc.joinRoom(jid.getUserAtDomain(), "", false)
        buddyKeys.forEach { muc.invite(jid.getUserAtDomain(), BuddyKeyUtils.getImAdressFromNewBuddyKey(it).orEmpty(), GROUP_CHAT) }
        return result
    }

    /** Invites more buddies into a group chat; false when its account cannot. */
    fun addParticipantsToGroupChat(room: ChatRoom, jids: List<BareJid>): Boolean {
        val muc = muc(room)?.takeIf { room.state == ChatRoomState.ACTIVE } ?: return false
        jids.forEach { muc.invite(room.chatKey.getUserAtDomain(), it.rawValue, GROUP_CHAT) }
        repo.saveRoom(room.copy(invited = (room.invited + jids.map { memberKey(room.accountId, it.rawValue) }).distinct()))
        return true
    }

    /** Stores the message as sending and sends it (again, for [externalId] of a failed one). */
    internal fun sendMessage(room: ChatRoom, text: String, externalId: String?) {
        val muc = muc(room)
        val stored = externalId?.let { repo.getMessageByExternalId(it) }
        val message = stored ?: repo.addMessage(Message(chatId = room.id, remoteAddress = room.accountId, text = text,
            externalId = externalId ?: UUID.randomUUID().toString(), status = ImStatusData.OUTGOING_SENDING, readState = MessageReadState.READ))
        if (muc == null || room.isOffline) {
            message.status = ImStatusData.OUTGOING_FAILED
            repo.updateMessages(listOf(message))
            return
        }
        synchronized(pending) { pending[muc.sendMessage(room.chatKey.getUserAtDomain(), text)] = message.id }
    }

    private val pending = HashMap<Long, Long>()

    fun setComposing(room: ChatRoom, account: Account, isComposing: Boolean) =
        chatApi.xmppSdk(account)?.muc?.setIsComposing(room.chatKey.getUserAtDomain(), isComposing)

    private fun memberKey(accountId: String, jid: String) = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, jid)

    private fun stateChanged(room: ChatRoom) = stateEvents.onNext(ChatRoomStateEvent(room.chatKey, room.state))

    private inner class Handler(private val account: Account) : XmppMultiUserChatHandler {
        private val accountId get() = ImpsUtils.removePortFromDomain(account.userAtDomain).lowercase()

        private fun room(roomJid: String) = repo.getChatRoom(accountId, Jid.fromString(roomJid))

        override fun onRoomJoined(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomJoinedEvent) {
            val jid = Jid.fromString(event.roomJid)
            val known = room(event.roomJid)
            val groupChat = newGroupChats.remove(jid) || known?.kind == ChatRoom.Kind.GroupChat
            val members = event.participants.filter { it != accountId }.map { memberKey(accountId, it) }
            val saved = repo.saveRoom(ChatRoom(
                accountId = accountId, chatKey = jid,
                type = if (groupChat) ChatType.PCR_GROUPCHAT.typeId else ChatType.CHAT_ROOM.typeId,
                kind = known?.kind ?: if (groupChat) ChatRoom.Kind.GroupChat else ChatRoom.Kind.ChatRoom,
                state = ChatRoomState.ACTIVE, name = event.name, topic = event.topic, isUserOwner = event.owner == accountId,
                members = members, owners = listOf(memberKey(accountId, event.owner)),
                invited = known?.invited.orEmpty() - members.toSet(), creationTime = event.creationTime, publicRoom = event.isPublic))
            stateChanged(saved)
        }

        override fun onRoomParticipants(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomParticipantsEvent) {
            val known = room(event.roomJid) ?: return
            val members = event.participants.filter { it != accountId }.map { memberKey(accountId, it) }
            repo.saveRoom(known.copy(members = members, invited = known.invited - members.toSet()))
        }

        override fun onRoomLeft(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomLeftEvent) {
            val known = room(event.roomJid) ?: return
            stateChanged(repo.saveRoom(known.copy(state = if (event.destroyed) ChatRoomState.DESTROYED else ChatRoomState.INACTIVE)))
        }

        /** Group chat invitations are taken at once; others are for the user to take up. */
        override fun onRoomInvitation(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomInvitationEvent) {
            if (event.reason == GROUP_CHAT) {
                newGroupChats.add(Jid.fromString(event.roomJid))
                api.joinRoom(event.roomJid, "", false)
            } else {
                Log.i(TAG, "Invitation to ${event.roomJid} from ${event.from}")
            }
        }

        override fun onRoomMessage(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomMessageEvent) {
            val known = room(event.roomJid) ?: return
            repo.addMessage(Message(chatId = known.id, remoteAddress = event.from, text = event.content, externalId = event.messageId.toString(),
                status = ImStatusData.INCOMING_UNREAD, readState = MessageReadState.UNREAD, time = event.timestamp))
            composing(known, event.from, false)
        }

        override fun onRoomDeliveryStatus(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomDeliveryStatusEvent) {
            val id = synchronized(pending) { pending.remove(event.messageId) } ?: return
            val message = repo.getMessageByIdSynchronously(id) ?: return
            message.status = if (event.delivered) ImStatusData.OUTGOING_DELIVERED else ImStatusData.OUTGOING_FAILED
            repo.updateMessages(listOf(message))
        }

        override fun onRoomComposing(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomComposingEvent) {
            composing(room(event.roomJid) ?: return, event.from, event.isComposing)
        }

        private fun composing(room: ChatRoom, from: String, isComposing: Boolean) {
            val set = typing.getOrPut(room.chatKey) { ConcurrentHashMap.newKeySet() }
            val changed = if (isComposing) set.add(from) else set.remove(from)
            if (changed) isComposingSource.publish(ConversationId.ChatRoomId(room.id), set.isNotEmpty())
        }

        override fun onRoomError(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomErrorEvent) {
            Log.w(TAG, "Room ${event.roomJid}: ${event.errorText}")
            newGroupChats.remove(Jid.fromString(event.roomJid))
            errors.onNext(ErrorEvent(Jid.fromString(event.roomJid), event.errorText))
        }

        override fun onRoomList(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomListEvent) {
            repo.serverRoomsRepo.rooms = event.rooms.map { LocalRoomInfo(it.name, "", Jid.fromString(it.roomJid), null, it.isPublic, 0) }
        }
    }

    private companion object {
        const val TAG = "ChatRoomApiImpl"
        /** The invitation reason that marks a group chat. */
        const val GROUP_CHAT = "group chat"
    }
}
