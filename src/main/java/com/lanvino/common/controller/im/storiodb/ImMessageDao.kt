/*
 * Reads and writes the messages table, mapping rows with read. Status and type filters come in as
 * int arrays, and inList makes one placeholder for each value. The deleted, swiped and serverId
 * columns split messages into deleted or not, swiped or not, and serverId zero or not. The counts
 * and the thread-count flowable join conversations to filter by conversation type.
 */
package com.lanvino.common.controller.im.storiodb

import android.database.Cursor
import androidx.room.RoomDatabase
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.sqlite.bool
import com.lanvino.common.sqlite.changes
import com.lanvino.common.sqlite.count
import com.lanvino.common.sqlite.first
import com.lanvino.common.sqlite.list
import com.lanvino.common.sqlite.placeholders
import com.lanvino.common.sqlite.str
import com.lanvino.common.sqlite.write
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.concurrent.Callable

/**
 * The column order sets read's indices and the order of the INSERT's 13 values, id first.
 */
private const val COLUMNS = "id, conversationId, externalId, serverId, syncRev, status, message, time, modTime, deleted, swiped, filePath, fileSize"

/**
 * Five columns go to the constructor (conversationId, externalId, status, message, time); the rest
 * are set afterwards.
 */
private fun read(c: Cursor) = InstantMessageData(c.getLong(1), c.str(2), c.getInt(5), c.str(6), c.getLong(7)).apply {
    id = c.getLong(0); serverId = c.getLong(3); syncRev = c.getLong(4); modTime = c.getLong(8); isDeleted = c.bool(9)
    isSwiped = c.bool(10); filePath = c.str(11); fileSize = c.getLong(12)
}

/**
 * The messages table. Parameters named isDeleted select on the deleted flag (0 or 1); lists of a conversation are
 * newest first. A "thread" is a conversation with unread messages.
 */
class ImMessageDao(private val db: RoomDatabase) {
    private val select = "SELECT $COLUMNS FROM messages WHERE"
    /**
     * id DESC orders messages that share a time, so pages taken with LIMIT and OFFSET do not
     * shift.
     */
    private val newestFirst = "ORDER BY time DESC, id DESC"
    /**
     * Gives one placeholder per value: an array of three gives (?, ?, ?).
     */
    private fun inList(values: IntArray) = "(${placeholders(values.size)})"

    fun insert(m: InstantMessageData): Long = db.write(
        "INSERT INTO messages ($COLUMNS) VALUES (${placeholders(13)})", m.id, m.conversationId, m.externalId, m.serverId,
        m.syncRev, m.status, m.message, m.time, m.modTime, m.isDeleted, m.isSwiped, m.filePath, m.fileSize, insert = true)

    fun update(m: InstantMessageData): Int = db.write(
        "UPDATE messages SET conversationId = ?, externalId = ?, serverId = ?, syncRev = ?, status = ?, message = ?, time = ?, " +
            "modTime = ?, deleted = ?, swiped = ?, filePath = ?, fileSize = ? WHERE id = ?", m.conversationId, m.externalId,
        m.serverId, m.syncRev, m.status, m.message, m.time, m.modTime, m.isDeleted, m.isSwiped, m.filePath, m.fileSize, m.id).toInt()

    /**
     * All updates share one transaction, and the result sums the count each row's update returns.
     */
    fun update(messages: List<InstantMessageData>): Int = db.runInTransaction(Callable { messages.sumOf { update(it) } })

    fun delete(m: InstantMessageData): Int = db.write("DELETE FROM messages WHERE id = ?", m.id).toInt()

    /**
     * All deletes share one transaction, and the result sums the count each row's delete returns.
     */
    fun delete(messages: List<InstantMessageData>): Int = db.runInTransaction(Callable { messages.sumOf { delete(it) } })

    /**
     * Removes the rows by conversation id and leaves the conversation row in place.
     */
    fun deleteMessagesForConversation(conversationId: Long) = db.write("DELETE FROM messages WHERE conversationId = ?", conversationId)

    fun getById(id: Long) = db.first("$select id = ?", id, row = ::read)

    fun getMessageByExternalId(externalId: String) = db.first("$select externalId = ?", externalId, row = ::read)

    fun getMessageByServerId(serverId: Long) = db.first("$select serverId = ?", serverId, row = ::read)

    /**
     * In this DAO, serverId != 0 is what counts as synced; the unsynced list below takes serverId
     * = 0.
     */
    fun getAllSyncedMessagesForConversation(conversationId: Long) =
        db.list("$select conversationId = ? AND serverId != 0 $newestFirst", conversationId, row = ::read)

    fun getAllUnSyncedMessagesForConversation(conversationId: Long) =
        db.list("$select conversationId = ? AND serverId = 0 $newestFirst", conversationId, row = ::read)

    /** Synced messages, but not the one with server id [exceptServerId]. */
    fun getAllMessagesForConversationIsSync(conversationId: Long, isDeleted: Int, exceptServerId: Long) =
        db.list("$select conversationId = ? AND deleted = ? AND serverId != 0 AND serverId != ? $newestFirst",
            conversationId, isDeleted, exceptServerId, row = ::read)

    fun getAllMessagesForConversationIsNotSync(conversationId: Long, isDeleted: Int) =
        db.list("$select conversationId = ? AND deleted = ? AND serverId = 0 $newestFirst", conversationId, isDeleted, row = ::read)

    /** Text messages (not transfers) whose status is one of [statuses]. */
    fun getAllTextMessagesForConversationWithErrorStatus(conversationId: Long, statuses: IntArray) =
        db.list("$select conversationId = ? AND deleted = 0 AND status < ? AND status IN ${inList(statuses)} $newestFirst",
            conversationId, ImStatusData.INCOMING_FT_UNREAD, statuses, row = ::read)

    /** The newest message whose status is not [exceptStatus]. */
    fun getLastMessageForConversation(conversationId: Long, isDeleted: Int, exceptStatus: Int) =
        db.first("$select conversationId = ? AND deleted = ? AND status != ? $newestFirst", conversationId, isDeleted, exceptStatus, row = ::read)

    /** As getLastMessageForConversation, deleted or not. */
    fun getLastMessageForConversationDeleteFlagExcluded(conversationId: Long, exceptStatus: Int) =
        db.first("$select conversationId = ? AND status != ? $newestFirst", conversationId, exceptStatus, row = ::read)

    /**
     * The arguments are bound count first, then offset, to match LIMIT ? OFFSET ?. Offset 40 with
     * count 20 returns the 41st to 60th newest messages.
     */
    fun getNMessageWithOffsetForConversation(conversationId: Long, isDeleted: Int, offset: Int, count: Int) =
        db.list("$select conversationId = ? AND deleted = ? $newestFirst LIMIT ? OFFSET ?", conversationId, isDeleted, count, offset, row = ::read)

    /**
     * Counts messages, not conversations; the caller's status list decides what counts as unread.
     */
    fun getNumberOfUnreadMessagesForConversation(conversationId: Long, statuses: IntArray, isDeleted: Int) =
        db.count("SELECT COUNT(*) FROM messages WHERE conversationId = ? AND status IN ${inList(statuses)} AND deleted = ?",
            conversationId, statuses, isDeleted)

    /** Messages with one of [statuses] in conversations of one of [types]. */
    fun getNumberOfMessages(types: IntArray, statuses: IntArray, isDeleted: Int) = db.count(
        "SELECT COUNT(*) FROM messages m JOIN conversations c ON c.id = m.conversationId WHERE c.type IN ${inList(types)} " +
            "AND m.status IN ${inList(statuses)} AND m.deleted = ?", types, statuses, isDeleted)

    /**
     * The query runs only on subscription; swiped and isDeleted pick the flag values, 0 or 1.
     */
    fun getUnreadMessagesNotSwiped(statuses: IntArray, swiped: Int, isDeleted: Int): Single<List<InstantMessageData>> = Single.fromCallable {
        db.list("$select status IN ${inList(statuses)} AND swiped = ? AND deleted = ? $newestFirst", statuses, swiped, isDeleted, row = ::read)
    }

    /**
     * Filters by conversation type through a subquery and always leaves out deleted messages,
     * unlike getUnreadMessagesNotSwiped, which takes the deleted flag as a parameter.
     */
    fun getUnreadIMsNotSwiped(types: IntArray, statuses: IntArray, swiped: Int): Single<List<InstantMessageData>> = Single.fromCallable {
        db.list("$select conversationId IN (SELECT id FROM conversations WHERE type IN ${inList(types)}) AND " +
            "status IN ${inList(statuses)} AND swiped = ? AND deleted = 0 $newestFirst", types, statuses, swiped, row = ::read)
    }

    /**
     * Uses the same filter as getNumberOfUnreadMessagesForConversation but returns the rows,
     * newest first.
     */
    fun getUnreadMessagesForConversation(conversationId: Long, statuses: IntArray, isDeleted: Int) =
        db.list("$select conversationId = ? AND status IN ${inList(statuses)} AND deleted = ? $newestFirst", conversationId, statuses, isDeleted, row = ::read)

    /**
     * Covers every conversation and ignores the deleted flag.
     */
    fun getUnfinishedFileTransfers(statuses: IntArray) = db.list("$select status IN ${inList(statuses)} $newestFirst", statuses, row = ::read)

    /** The number of conversations of [types] holding a message with one of [statuses], now and after each change. */
    fun getFlowableThreadCountBy(types: IntArray, statuses: IntArray): Flowable<Int> = db.changes("messages", "conversations") {
        // Watches both tables because a change to a conversation's type or deleted flag also
        // changes the count. DISTINCT counts a conversation with five matching messages once.
        db.count("SELECT COUNT(DISTINCT m.conversationId) FROM messages m JOIN conversations c ON c.id = m.conversationId " +
            "WHERE c.type IN ${inList(types)} AND c.deleted = 0 AND m.status IN ${inList(statuses)} AND m.deleted = 0", types, statuses)
    }

    /**
     * Only rows whose status is exactly fromStatus move to toStatus; messages in any other state
     * keep theirs.
     */
    fun markMessagesInConversationRead(conversationId: Long, fromStatus: Int, toStatus: Int) =
        db.write("UPDATE messages SET status = ? WHERE conversationId = ? AND status = ?", toStatus, conversationId, fromStatus)

    /**
     * Flags every message of the conversation, whatever its status or deleted flag.
     */
    fun markConversationSwiped(conversationId: Long) = db.write("UPDATE messages SET swiped = 1 WHERE conversationId = ?", conversationId)

    /** Incoming file-share links not downloaded yet, now and after each change. */
    fun getCpFileShareMessagesToAutoDownload(): Flowable<List<InstantMessageData>> = db.changes("messages") {
        // Matches the message text by a prefix, with a trailing % in the LIKE pattern. Each rerun
        // emits the whole list rather than one message at a time.
        db.list("$select message LIKE ? AND status IN (?, ?) AND filePath = '' AND deleted = 0",
            "cp-file-share://%", ImStatusData.INCOMING_UNREAD, ImStatusData.INCOMING_READ, row = ::read)
    }

    /**
     * Emits Unit, so only the timing of the emissions carries information.
     */
    fun trackAllMessageChanges(): Flowable<Unit> = db.changes("messages") {}
}
