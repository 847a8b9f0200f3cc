/*
 * Keeps the current owner's chat rooms and room messages in the chat database and reports their
 * changes. Queries are raw SQL run through the sqlite helpers, and readRoom and readMessage map
 * the rows. Every room query is filtered by the owner held in ownerSubject, which changeOwner
 * replaces; only some message queries are. Each write is followed by a push on the matching
 * subject, which callers see as a hidden observable. The flowables built with owned start their
 * reads again for each new owner. Rooms store their member, owner and invited lists as
 * newline-joined text.
 */
package com.lanvino.common.controller.im.roomdb

import android.app.Application
import android.database.Cursor
import androidx.room.Room
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sqlite.changes
import com.lanvino.common.sqlite.count
import com.lanvino.common.sqlite.first
import com.lanvino.common.sqlite.list
import com.lanvino.common.sqlite.placeholders
import com.lanvino.common.sqlite.str
import com.lanvino.common.sqlite.write
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledExecutorService

/**
 * The column order here fixes the indices that readRoom uses: 0 is id, and 9 to 11 are the
 * newline-joined lists. The owner column is not selected.
 */
private const val ROOM_COLUMNS = "id, accountId, chatKey, type, kind, state, name, topic, isUserOwner, members, owners, invited, " +
    "creationTime, publicRoom, modTime"
private const val MESSAGE_COLUMNS = "id, chatId, remoteAddress, text, externalId, status, readState, time, filePath"

/**
 * Turns stored newline-joined text back into a list and drops empty pieces. An empty list is
 * stored as "" and so reads back as an empty list rather than [""].
 */
private fun keys(text: String) = text.split('\n').filter { it.isNotEmpty() }

/**
 * Kind and state are read back with valueOf, so the stored text must be an enum constant's name.
 * Checking isNull first keeps a null isUserOwner apart from false.
 */
private fun readRoom(c: Cursor) = ChatRoom(
    c.getLong(0), c.str(1), Jid.fromString(c.str(2)), c.getInt(3), ChatRoom.Kind.valueOf(c.str(4)), ChatRoomState.valueOf(c.str(5)),
    c.getString(6), c.getString(7), if (c.isNull(8)) null else c.getInt(8) != 0, keys(c.str(9)), keys(c.str(10)), keys(c.str(11)),
    c.getLong(12), c.getInt(13) != 0, c.getLong(14))

/**
 * The indices follow MESSAGE_COLUMNS, and readState is also read back by its enum name.
 */
private fun readMessage(c: Cursor) = Message(c.getLong(0), c.getLong(1), c.str(2), c.str(3), c.str(4), c.getInt(5),
    MessageReadState.valueOf(c.str(6)), c.getLong(7), c.str(8))

/**
 * The chat rooms and room messages of the current owner, in the chat database. Changes are told on the subjects
 * (after the write) and on change flowables, which follow owner switches.
 */
class ChatRepoImpl(application: Application, owner: String, private val executor: ScheduledExecutorService) {
    // allowMainThreadQueries lets the synchronous methods below run on whatever thread calls them,
    // the main thread included. The given executor does Room's background query work.
    private val db = Room.databaseBuilder(application, ChatDatabase::class.java, "chat_rooms.db").allowMainThreadQueries()
        .setQueryExecutor(executor).build()
    private val ownerSubject = BehaviorSubject.createDefault(owner)
    // Never null: the subject is created with the starting owner and is only ever given non-null
    // owners.
    private val owner get() = ownerSubject.value!!
    // Ends with WHERE owner = ?, so callers add further conditions with AND and pass the owner as
    // the first argument.
    private val rooms = "SELECT $ROOM_COLUMNS FROM rooms WHERE owner = ?"
    // Ends with a bare WHERE, so every use must append at least one condition.
    private val messages = "SELECT $MESSAGE_COLUMNS FROM room_messages WHERE"
    // SWIPED still counts as unread here. The two states fill the IN (?, ?) of the count queries,
    // in this order.
    private val unread = listOf(MessageReadState.UNREAD, MessageReadState.SWIPED)

    val serverRoomsRepo = ServerRoomsRepo()

    // Serialized subjects, so pushes from several threads are delivered one at a time. A
    // PublishSubject gives late subscribers none of the earlier events.
    private val roomAdded: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
    private val roomUpdated: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
    private val roomRead: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
    private val messageAdded: Subject<Message> = PublishSubject.create<Message>().toSerialized()
    private val messagesRemoved: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()
    private val messagesUpdated: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()
    private val messagesRead: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()

    val onRoomAddedObservable: Observable<List<ChatRoom>> get() = roomAdded.hide()
    fun getOnRoomUpdatedObservable(): Observable<List<ChatRoom>> = roomUpdated.hide()
    val onRoomReadObservable: Observable<List<ChatRoom>> get() = roomRead.hide()
    val onMessageAddedObservable: Observable<Message> get() = messageAdded.hide()
    val onMessagesRemovedObservable: Observable<List<Message>> get() = messagesRemoved.hide()
    val onMessagesUpdatedObservable: Observable<List<Message>> get() = messagesUpdated.hide()
    val onMessagesReadObservable: Observable<List<Message>> get() = messagesRead.hide()

    fun changeOwner(owner: String) {
        // An owner equal to the current one is not pushed, so the owned flowables do not restart
        // their reads for the same owner.
        if (owner != this.owner) ownerSubject.onNext(owner)
    }

    /** [read] for the current owner, again on each change of the tables or of the owner. */
    private fun <T : Any> owned(read: (String) -> T): Flowable<T> =
        ownerSubject.toFlowable(BackpressureStrategy.LATEST).switchMap { o -> db.changes(*ChatDatabase_Impl.TABLES) { read(o) } }

    // region rooms

    fun getChatRoom(id: Long): ChatRoom? = db.first("$rooms AND id = ?", owner, id, row = ::readRoom)

    /** The room with this JID (of any of the owner's accounts). */
    fun getChatRoomByJid(jid: Jid): ChatRoom? = db.first("$rooms AND chatKey = ?", owner, jid.toString(), row = ::readRoom)

    // Matches the whole unique key of the rooms table, so at most one row can match.
    fun getChatRoom(accountId: String, jid: Jid): ChatRoom? =
        db.first("$rooms AND accountId = ? AND chatKey = ?", owner, accountId, jid.toString(), row = ::readRoom)

    // Most recently modified first. addMessage raises modTime, so rooms that get new messages move
    // up.
    fun getAllRooms(): List<ChatRoom> = db.list("$rooms ORDER BY modTime DESC", owner, row = ::readRoom)

    // Loads every room of the owner and then filters them in memory.
    fun getAllGroupChats(): List<ChatRoom> = getAllRooms().filter { it.kind == ChatRoom.Kind.GroupChat }

    /** Stores a new room (told as added) or the room with the same account and JID (told as updated); the stored one. */
    fun saveRoom(room: ChatRoom): ChatRoom {
        // Looked up by the same columns as the unique key. Saving a room with a known account and
        // JID therefore updates the row instead of breaking the constraint.
        val known = getChatRoom(room.accountId, room.chatKey)
        // Twelve values, in the column order that the INSERT (after owner, accountId, chatKey) and
        // the UPDATE's SET list share. For the insert, 3 key columns + 12 values =
        // placeholders(15).
        val values = arrayOf(room.type, room.kind, room.state, room.name, room.topic, room.isUserOwner, room.members.joinToString("\n"),
            room.owners.joinToString("\n"), room.invited.joinToString("\n"), room.creationTime, room.publicRoom, room.modTime)
        return if (known == null) {
            val id = db.write("INSERT INTO rooms (owner, accountId, chatKey, type, kind, state, name, topic, isUserOwner, members, " +
                "owners, invited, creationTime, publicRoom, modTime) VALUES (${placeholders(15)})",
                owner, room.accountId, room.chatKey.toString(), *values, insert = true)
            // The returned room carries the new row id; any id on the passed room is ignored.
            room.copy(id = id).also { roomAdded.onNext(listOf(it)) }
        } else {
            // Owner, account and JID form the lookup key, so they stay as stored; only the other
            // twelve columns change.
            db.write("UPDATE rooms SET type = ?, kind = ?, state = ?, name = ?, topic = ?, isUserOwner = ?, members = ?, owners = ?, " +
                "invited = ?, creationTime = ?, publicRoom = ?, modTime = ? WHERE id = ?", *values, known.id)
            room.copy(id = known.id).also { roomUpdated.onNext(listOf(it)) }
        }
    }

    /** Deletes the room and its messages. */
    fun deleteRoom(room: ChatRoom) {
        // The messages are listed while they can still be read, because the removal notification
        // needs them after the room row is gone.
        val removed = db.list("$messages chatId = ?", room.id, row = ::readMessage)
        db.write("DELETE FROM rooms WHERE id = ?", room.id)
        if (removed.isNotEmpty()) messagesRemoved.onNext(removed)
        // There is no separate room-removed event: the room is reported as updated, with state
        // DESTROYED.
        roomUpdated.onNext(listOf(room.copy(state = ChatRoomState.DESTROYED)))
    }

    fun getRoomIdsFlowable(): Flowable<Collection<Long>> = owned { o -> db.list("SELECT id FROM rooms WHERE owner = ?", o) { it.getLong(0) } }

    // Emits the same GenericSignal object every time, so only the timing of the emissions carries
    // information.
    fun trackAllRoomChanges(): Flowable<GenericSignal> = owned { GenericSignal }

    // Takes no owner, unlike owned, and does not restart when the owner switches.
    fun trackAllMessageChanges(): Flowable<GenericSignal> = db.changes("room_messages") { GenericSignal }

    // DISTINCT counts each room once, so a room holding three unread messages adds 1. The kind and
    // both unread states are bound in that order.
    private fun unreadThreadCount(kind: ChatRoom.Kind): Flowable<Int> = owned { o ->
        db.count("SELECT COUNT(DISTINCT r.id) FROM rooms r JOIN room_messages m ON m.chatId = r.id WHERE r.owner = ? AND r.kind = ? " +
            "AND m.readState IN (?, ?)", o, kind, *unread.toTypedArray())
    }

    /** The number of chat rooms (not conferences' rooms nor group chats) with unread messages. */
    fun getUnreadNonCollabThreadCountFlowable(): Flowable<Int> = unreadThreadCount(ChatRoom.Kind.ChatRoom)

    fun getUnreadGroupChatThreadCountFlowable(): Flowable<Int> = unreadThreadCount(ChatRoom.Kind.GroupChat)

    /** The number of the room's unread (or swiped) messages. */
    fun getNumberOfUnreadMessagesForChat(chatId: Long): Int =
        db.count("SELECT COUNT(*) FROM room_messages WHERE chatId = ? AND readState IN (?, ?)", chatId, *unread.toTypedArray())

    // endregion
    // region messages

    private fun ownedMessages(where: String, vararg values: Any?) = db.list(
        "$messages chatId IN (SELECT id FROM rooms WHERE owner = ?) AND $where ORDER BY time DESC, id DESC", owner, *values, row = ::readMessage)

    // Not limited to the current owner's rooms, unlike ownedMessages.
    fun getMessageByIdSynchronously(id: Long): Message? = db.first("$messages id = ?", id, row = ::readMessage)

    // Also not limited by owner; returns the first row that matches the external id.
    fun getMessageByExternalId(externalId: String): Message? = db.first("$messages externalId = ?", externalId, row = ::readMessage)

    // The query runs only when the Single is subscribed, on whatever scheduler the caller picks.
    fun getMessagesWithIds(ids: List<Long>): Single<List<Message>> =
        Single.fromCallable { db.list("$messages id IN (${placeholders(ids.size)})", ids, row = ::readMessage) }

    /** Newest first. */
    fun getNMessageWithOffsetForChat(chatId: Long, offset: Int, count: Int): List<Message> =
        db.list("$messages chatId = ? ORDER BY time DESC, id DESC LIMIT ? OFFSET ?", chatId, count, offset, row = ::readMessage)

    // File-share links are removed in memory after the SQL status match, so only text messages
    // remain.
    fun getTextMessagesForChatRoomWithErrorStatus(chatId: Long): List<Message> =
        db.list("$messages chatId = ? AND status IN (${placeholders(ImStatusData.OUTGOING_ERROR_STATE_LIST.size)})", chatId,
            ImStatusData.OUTGOING_ERROR_STATE_LIST, row = ::readMessage).filter { !it.text.startsWith(ConversationMessage.CP_FILE_SHARE_SCHEME) }

    // Takes only UNREAD, whereas the unread counts in this class also take SWIPED.
    fun getUnreadNotSwipedGroupChatMessages(): List<Message> = ownedMessages(
        "readState = ? AND chatId IN (SELECT id FROM rooms WHERE kind = ?)", MessageReadState.UNREAD, ChatRoom.Kind.GroupChat)

    /** Stores the message (its id is the new row's) and makes it its room's newest change. */
    fun addMessage(message: Message): Message {
        val id = db.write("INSERT INTO room_messages (chatId, remoteAddress, text, externalId, status, readState, time, filePath) " +
            "VALUES (${placeholders(8)})", message.chatId, message.remoteAddress, message.text, message.externalId, message.status,
            message.readState, message.time, message.filePath, insert = true)
        // max stops modTime from moving back. A room at modTime 500 that gets a message with time
        // 300 stays at 500; a message with time 800 moves it to 800.
        db.write("UPDATE rooms SET modTime = max(modTime, ?) WHERE id = ?", message.time, message.chatId)
        // Subscribers receive the message with its new row id.
        return message.copy(id = id).also { messageAdded.onNext(it) }
    }

    // Only status, readState and filePath are written, all in one transaction. The result is the
    // sum of the per-row write results.
    private fun update(list: List<Message>) = db.runInTransaction(Callable {
        list.sumOf {
            db.write("UPDATE room_messages SET status = ?, readState = ?, filePath = ? WHERE id = ?", it.status, it.readState, it.filePath, it.id).toInt()
        }
    })

    fun updateMessages(list: List<Message>) {
        // Once any row changed, the whole passed list is pushed, even if some ids matched nothing.
        if (update(list) > 0) messagesUpdated.onNext(list)
    }

    /** Stores the messages' read state, as the caller set it. */
    fun markRead(list: List<Message>) {
        // Runs the same update as updateMessages, so status and filePath are written too; only the
        // subject that gets the push differs.
        if (update(list) > 0) messagesRead.onNext(list)
    }

    /** Marks every message of the room read. */
    fun markReadChatRoom(chatId: Long) {
        // Rows that are already READ are skipped, so changed counts only messages that really
        // flipped, and a fully read room pushes nothing.
        val changed = db.write("UPDATE room_messages SET readState = ? WHERE chatId = ? AND readState != ?", MessageReadState.READ, chatId,
            MessageReadState.READ)
        // getChatRoom is owner-scoped, so a room of another owner is updated but not reported.
        if (changed > 0) getChatRoom(chatId)?.let { roomRead.onNext(listOf(it)) }
    }

    fun deleteMessages(list: List<Message>) {
        // Each message is deleted by its own statement, all inside one transaction.
        db.runInTransaction { list.forEach { db.write("DELETE FROM room_messages WHERE id = ?", it.id) } }
        // Pushed even when no row matched.
        messagesRemoved.onNext(list)
    }

    /** Received file-share links not downloaded yet, each time the messages change. */
    fun getCpFileShareMessagesToAutoDownload(): Flowable<Message> = db.changes("room_messages") {
        // Reads the owner each time it runs rather than going through owned. flatMapIterable then
        // emits the messages one at a time, and each rerun emits every still-matching message
        // again until its filePath or status changes.
        db.list("$messages chatId IN (SELECT id FROM rooms WHERE owner = ?) AND text LIKE ? AND status IN (?, ?) AND filePath = ''",
            owner, ConversationMessage.CP_FILE_SHARE_SCHEME + "%",
            ImStatusData.INCOMING_UNREAD, ImStatusData.INCOMING_READ, row = ::readMessage)
    }.flatMapIterable { it }

    // endregion
}
