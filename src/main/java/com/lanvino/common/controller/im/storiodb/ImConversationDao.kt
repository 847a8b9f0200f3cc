/*
 * Reads and writes the conversations table with raw SQL through the sqlite helpers, mapping each
 * row with read. Inserts and updates write every column, and inserts write the id as well. The two
 * flowables watch this table for changes.
 */
package com.lanvino.common.controller.im.storiodb

import android.database.Cursor
import androidx.room.RoomDatabase
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.sqlite.bool
import com.lanvino.common.sqlite.changes
import com.lanvino.common.sqlite.first
import com.lanvino.common.sqlite.list
import com.lanvino.common.sqlite.str
import com.lanvino.common.sqlite.write
import io.reactivex.Flowable

/**
 * The column order sets read's indices and the order of the INSERT values: id first, the deleted
 * flag last.
 */
private const val COLUMNS = "id, type, remoteKey, participants, accountId, displayName, modTime, deleted"

/**
 * The id and the deleted flag are set after construction; participants and displayName may be
 * null.
 */
private fun read(c: Cursor) = ImConversationData(c.getInt(1), c.str(2), c.getString(3), c.str(4), c.getString(5), c.getLong(6))
    .apply { id = c.getLong(0); isDeleted = c.bool(7) }

/**
 * The conversations table. Lists and the lookup by participants leave out conversations flagged deleted; getById,
 * getAll and the lookup by remote key do not.
 */
class ImConversationDao(private val db: RoomDatabase) {
    private val select = "SELECT $COLUMNS FROM conversations WHERE"
    /**
     * id DESC breaks ties between conversations with the same modTime.
     */
    private val newestFirst = "ORDER BY modTime DESC, id DESC"

    /** The new row id. */
    fun insert(c: ImConversationData): Long = db.write(
        "INSERT INTO conversations ($COLUMNS) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        c.id, c.type, c.remoteKey, c.participants, c.accountId, c.displayName, c.modTime, c.isDeleted, insert = true)

    fun update(c: ImConversationData): Int = db.write(
        "UPDATE conversations SET type = ?, remoteKey = ?, participants = ?, accountId = ?, displayName = ?, modTime = ?, deleted = ? WHERE id = ?",
        c.type, c.remoteKey, c.participants, c.accountId, c.displayName, c.modTime, c.isDeleted, c.id).toInt()

    /** Deletes the conversation and its messages. */
    fun delete(c: ImConversationData): Int = db.write("DELETE FROM conversations WHERE id = ?", c.id).toInt()

    fun getById(id: Long) = db.first("$select id = ?", id, row = ::read)

    /**
     * WHERE 1 matches every row. It lets the shared select, which ends in WHERE, serve a list with
     * no filter.
     */
    fun getAll() = db.list("$select 1 $newestFirst", row = ::read)

    fun getAllConversationsByType(type: Int) = db.list("$select type = ? AND deleted = 0 $newestFirst", type, row = ::read)

    /**
     * There is no ORDER BY, so when several rows match, SQLite decides which one is returned.
     */
    fun getConversationByParticipants(participants: String) =
        db.first("$select participants = ? AND deleted = 0", participants, row = ::read)

    fun getConversationByRemoteKeyAndType(remoteKey: String, type: Int) =
        db.first("$select remoteKey = ? AND type = ?", remoteKey, type, row = ::read)

    /**
     * The same query as the SMS one below; the two differ only in the type ids the caller passes.
     */
    fun getAllImConversationsByModTime(sipTypeId: Int, xmppTypeId: Int) =
        db.list("$select type IN (?, ?) AND deleted = 0 $newestFirst", sipTypeId, xmppTypeId, row = ::read)

    fun getAllSmsConversationsByModTime(smsTypeId: Int, smsApiTypeId: Int) =
        db.list("$select type IN (?, ?) AND deleted = 0 $newestFirst", smsTypeId, smsApiTypeId, row = ::read)

    /** The ids of the conversations not flagged deleted, now and after each change. */
    fun getConversationIdsFlowable(): Flowable<List<Long>> =
        db.changes("conversations") { db.list("SELECT id FROM conversations WHERE deleted = 0") { it.getLong(0) } }

    /**
     * The read block returns nothing, so only the timing of the emissions carries information.
     */
    fun trackAllConversationChanges(): Flowable<Unit> = db.changes("conversations") {}
}
