// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk

import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** A room on the server: made by the first to join it, who owns it. Members-only rooms admit the invited. */
internal class XmppRoom(val jid: String, val name: String, val owner: String, val isPublic: Boolean) {
    val creationTime = System.currentTimeMillis()
    val allowed = HashSet<String>()
    val participants = LinkedHashMap<String, XmppAccount>()
    val topic = ""
}

/**
 * Multi-user chat rooms of one account. Joining a room that does not exist creates it (public, or members-only for
 * [joinRoom]'s isPublic false); participants hear of each other, of messages and of composing; the owner can destroy
 * it. A request that cannot be met answers with an error event for the room.
 */
class XmppMultiUserChatApi internal constructor(val account: XmppAccount) {
    data class RoomInfo(val roomJid: String, val name: String, val isPublic: Boolean)
    data class RoomJoinedEvent(
        val roomJid: String, val name: String, val topic: String, val owner: String, val participants: List<String>,
        val isPublic: Boolean, val creationTime: Long
    )
    data class RoomParticipantsEvent(val roomJid: String, val participants: List<String>)
    data class RoomLeftEvent(val roomJid: String, val destroyed: Boolean)
    data class RoomInvitationEvent(val roomJid: String, val from: String, val reason: String)
    data class RoomMessageEvent(val roomJid: String, val messageId: Long, val from: String, val content: String, val timestamp: Long)
    data class RoomDeliveryStatusEvent(val roomJid: String, val messageId: Long, val delivered: Boolean)
    data class RoomComposingEvent(val roomJid: String, val from: String, val isComposing: Boolean)
    data class RoomErrorEvent(val roomJid: String, val errorText: String)
    data class RoomListEvent(val rooms: List<RoomInfo>)

    private val phone = account.phone
    private val server = account.server
    private val handlers = CopyOnWriteArrayList<XmppMultiUserChatHandler>()
    private val me get() = account.address.lowercase()

    fun addHandler(handler: XmppMultiUserChatHandler) { handlers.add(handler) }
    fun removeHandler(handler: XmppMultiUserChatHandler) { handlers.remove(handler) }

    fun joinRoom(roomJid: String, name: String, isPublic: Boolean) = synchronized(phone.lock) {
        val jid = roomJid.lowercase()
        if (account.state != XmppAccount.State.Connected) return@synchronized error(jid, "Not connected")
        val room = server.rooms.getOrPut(jid) { XmppRoom(jid, name.ifEmpty { jid.substringBefore('@') }, me, isPublic) }
        if (!room.isPublic && room.owner != me && me !in room.allowed) return@synchronized error(jid, "Not allowed")
        room.participants[me] = account
        val joined = RoomJoinedEvent(jid, room.name, room.topic, room.owner, room.participants.keys.toList(), room.isPublic, room.creationTime)
        emit { it.onRoomJoined(this, joined) }
        others(room) { it.participantsChanged(room) }
    }

    fun leaveRoom(roomJid: String) = synchronized(phone.lock) {
        val room = participating(roomJid) ?: return@synchronized
        room.participants.remove(me)
        emit { it.onRoomLeft(this, RoomLeftEvent(room.jid, false)) }
        others(room) { it.participantsChanged(room) }
    }

    fun destroyRoom(roomJid: String) = synchronized(phone.lock) {
        val room = participating(roomJid) ?: return@synchronized
        if (room.owner != me) return@synchronized error(room.jid, "Only the owner destroys the room")
        server.rooms.remove(room.jid)
        room.participants.values.forEach { it.mucApi.emit { h -> h.onRoomLeft(it.mucApi, RoomLeftEvent(room.jid, true)) } }
        room.participants.clear()
    }

    fun invite(roomJid: String, jid: String, reason: String) = synchronized(phone.lock) {
        val room = participating(roomJid) ?: return@synchronized
        val invitee = account.normalize(jid)
        room.allowed.add(invitee)
        val invited = server.connected(invitee)?.mucApi ?: return@synchronized
        invited.emit { it.onRoomInvitation(invited, RoomInvitationEvent(room.jid, me, reason)) }
    }

    /** Returns the message id; the other participants get the message, the sender its delivery status. */
    fun sendMessage(roomJid: String, content: String): Long = synchronized(phone.lock) {
        val id = phone.newHandle().toLong()
        val room = participating(roomJid)
        if (room != null) {
            val event = RoomMessageEvent(room.jid, id, me, content, System.currentTimeMillis())
            others(room) { it.emit { h -> h.onRoomMessage(it, event) } }
        }
        emit { it.onRoomDeliveryStatus(this, RoomDeliveryStatusEvent(roomJid.lowercase(), id, room != null)) }
        id
    }

    fun setIsComposing(roomJid: String, isComposing: Boolean) = synchronized(phone.lock) {
        val room = server.rooms[roomJid.lowercase()]?.takeIf { me in it.participants } ?: return@synchronized
        val event = RoomComposingEvent(room.jid, me, isComposing)
        others(room) { it.emit { h -> h.onRoomComposing(it, event) } }
    }

    /** The public rooms of the server. */
    fun requestRoomList() = synchronized(phone.lock) {
        val event = RoomListEvent(server.rooms.values.filter { it.isPublic }.map { RoomInfo(it.jid, it.name, true) })
        emit { it.onRoomList(this, event) }
    }

    /** On disconnect: the account drops out of its rooms (it hears nothing, the others do). */
    internal fun leaveAll() = server.rooms.values.filter { me in it.participants }.forEach { room ->
        room.participants.remove(me)
        others(room) { it.participantsChanged(room) }
    }

    private fun participating(roomJid: String): XmppRoom? {
        val room = server.rooms[roomJid.lowercase()]?.takeIf { me in it.participants }
        if (room == null) error(roomJid.lowercase(), "Not in room")
        return room
    }

    private fun participantsChanged(room: XmppRoom) =
        emit { it.onRoomParticipants(this, RoomParticipantsEvent(room.jid, room.participants.keys.toList())) }

    private fun others(room: XmppRoom, block: (XmppMultiUserChatApi) -> Unit) =
        room.participants.filterKeys { it != me }.values.forEach { block(it.mucApi) }

    private fun error(roomJid: String, text: String) = emit { it.onRoomError(this, RoomErrorEvent(roomJid, text)) }

    private fun emit(call: (XmppMultiUserChatHandler) -> Unit) = phone.post { handlers.forEach(call) }

    companion object {
        @JvmStatic fun get(account: XmppAccount): XmppMultiUserChatApi = account.mucApi
    }
}

/**
 * File transfer between connected accounts. The receiver hears of an offered file and accepts it into a folder of
 * its choice (the file is copied there) or rejects it; the sender can cancel. Both sides get each state change.
 */
class XmppFileTransferApi internal constructor(val account: XmppAccount) {
    data class IncomingFileEvent(val transferId: Long, val from: String, val fileName: String, val fileSize: Long)
    /** [path] is the file on this side: the sent file, or the received copy once completed. */
    data class FileTransferStateEvent(val transferId: Long, val state: Int, val path: String)

    internal class Transfer(val id: Long, val from: XmppAccount, val to: XmppAccount, val file: File)

    private val phone = account.phone
    private val handlers = CopyOnWriteArrayList<XmppFileTransferHandler>()

    fun addHandler(handler: XmppFileTransferHandler) { handlers.add(handler) }
    fun removeHandler(handler: XmppFileTransferHandler) { handlers.remove(handler) }

    /** Returns the transfer id; fails at once when the file is missing or the receiver is not connected. */
    fun sendFile(to: String, path: String): Long = synchronized(phone.lock) {
        val id = phone.newHandle().toLong()
        val file = File(path)
        val receiver = account.server.connected(account.normalize(to))
        if (account.state != XmppAccount.State.Connected || receiver == null || !file.isFile) {
            state(id, FAILED, path)
            return id
        }
        transfers[id] = Transfer(id, account, receiver, file)
        state(id, WAITING, path)
        val offer = IncomingFileEvent(id, account.address.lowercase(), file.name, file.length())
        receiver.fileTransferApi.emit { it.onIncomingFile(receiver.fileTransferApi, offer) }
        id
    }

    fun accept(transferId: Long, folder: String) = synchronized(phone.lock) {
        val t = transfers[transferId]?.takeIf { it.to === account } ?: return@synchronized
        transfers.remove(transferId)
        val copy = File(folder, t.file.name)
        val ok = runCatching { File(folder).mkdirs(); t.file.copyTo(copy, overwrite = true) }.isSuccess
        t.to.fileTransferApi.state(transferId, if (ok) COMPLETED else FAILED, copy.path)
        t.from.fileTransferApi.state(transferId, if (ok) COMPLETED else FAILED, t.file.path)
    }

    fun reject(transferId: Long) = end(transferId, REJECTED)

    fun cancel(transferId: Long) = end(transferId, CANCELLED)

    private fun end(transferId: Long, state: Int) = synchronized(phone.lock) {
        val t = transfers.remove(transferId) ?: return@synchronized
        t.to.fileTransferApi.state(transferId, state, "")
        t.from.fileTransferApi.state(transferId, state, t.file.path)
    }

    internal fun failAll() = transfers.values.filter { it.from === account || it.to === account }.forEach { end(it.id, FAILED) }

    private val transfers get() = account.server.transfers

    private fun state(id: Long, state: Int, path: String) =
        emit { it.onFileTransferState(this, FileTransferStateEvent(id, state, path)) }

    private fun emit(call: (XmppFileTransferHandler) -> Unit) = phone.post { handlers.forEach(call) }

    companion object {
        const val WAITING = 0
        const val COMPLETED = 1
        const val REJECTED = 2
        const val CANCELLED = 3
        const val FAILED = 4

        @JvmStatic fun get(account: XmppAccount): XmppFileTransferApi = account.fileTransferApi
    }
}
