/*
 * Keeps the sync rows with raw SQL on the RoomDatabase and joins them to call_log where an entry's
 * data is needed. Writes run at once on the caller's thread, and list writes run in one
 * transaction; reads are deferred Rx sources. The joined select puts the five sync columns first,
 * so readJoined reads the call log row from column 5.
 */
package com.lanvino.common.controller.calllog.db.synctable

import android.database.Cursor
import androidx.room.RoomDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CALL_LOG_COLUMNS
import com.lanvino.common.controller.calllog.db.calllogtable.readCallLog
import com.lanvino.common.sqlite.first
import com.lanvino.common.sqlite.list
import com.lanvino.common.sqlite.placeholders
import com.lanvino.common.sqlite.write
import com.lanvino.common.sqlite.chunkForSqlQuery
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.Callable

class SyncDao_Impl(private val db: RoomDatabase) : SyncDao {
    private val columns = "s.id, s.logId, s.action, s.requestId, s.tryCount"
    /**
     * This is an inner join, so a sync row only comes back with its call log row. c.id lands at
     * column 5 and c.deleted at column 19.
     */
    private val joined = "SELECT $columns, " + CALL_LOG_COLUMNS.split(", ").joinToString { "c.$it" } +
        " FROM sync s JOIN call_log c ON c.id = s.logId WHERE"

    /**
     * id is column 0 but the constructor's last argument.
     */
    private fun read(c: Cursor) = SyncEntity(c.getLong(1), Action.valueOf(c.getString(2)), c.getLong(3), c.getInt(4), c.getLong(0))

    private fun readJoined(c: Cursor) = SyncItemWithCallLog(read(c), readCallLog(c, 5))

    private fun <T> inTransaction(block: () -> T) = db.runInTransaction(Callable(block))

    override fun put(entity: SyncEntity) {
        // Writes the assigned row id back into entity, so a later update or delete of the same
        // object targets that row; id 0 gets a new id.
        entity.id = db.write("INSERT OR REPLACE INTO sync (id, logId, action, requestId, tryCount) VALUES (nullif(?, 0), ?, ?, ?, ?)",
            entity.id, entity.logId, entity.action, entity.requestId, entity.tryCount, insert = true)
    }

    /**
     * One failing put rolls back the whole list.
     */
    override fun put(entities: List<SyncEntity>) = inTransaction { entities.forEach(::put) }

    override fun update(entities: List<SyncEntity>) = inTransaction {
        entities.forEach {
            db.write("UPDATE sync SET logId = ?, action = ?, requestId = ?, tryCount = ? WHERE id = ?",
                it.logId, it.action, it.requestId, it.tryCount, it.id)
        }
    }

    override fun delete(entity: SyncEntity) {
        db.write("DELETE FROM sync WHERE id = ?", entity.id)
    }

    override fun deleteBy(logId: Long, action: Action) {
        db.write("DELETE FROM sync WHERE logId = ? AND action = ?", logId, action)
    }

    override fun deletePendingBy(logId: Long, action: Action) = deletePendingBy(listOf(logId), action)

    override fun deletePendingBy(logIds: List<Long>, action: Action) = chunkForSqlQuery(logIds) {
        // Binds -1 and action before the ids, in placeholder order. Rows already carried by a
        // request stay.
        db.write("DELETE FROM sync WHERE requestId = ? AND action = ? AND logId IN (${placeholders(it.size)})", -1L, action, *it.toTypedArray())
    }

    override fun deleteByRequestId(requestId: Long) {
        db.write("DELETE FROM sync WHERE requestId = ?", requestId)
    }

    override fun getByRequestId(requestId: Long) = Single.fromCallable {
        db.list("SELECT $columns FROM sync s WHERE s.requestId = ?", requestId, row = ::read)
    }

    override fun getByActionAndLogIdBlocking(logId: Long, action: Action, owner: String): Maybe<SyncItemWithCallLog> = Maybe.fromCallable {
        // Runs when subscribed. Empty when nothing matches or the entry belongs to another owner.
        db.first("$joined s.logId = ? AND s.action = ? AND c.provisioningUser = ?", logId, action, owner, row = ::readJoined)
    }

    override fun getAllJoinedItemsBy(owner: String) = Single.fromCallable {
        // Sorted by sync row id.
        db.list("$joined c.provisioningUser = ? ORDER BY s.id", owner, row = ::readJoined)
    }

    override fun getJoinedByCallLogId(callLogId: Long): Maybe<CallLogWithSyncItems> = Maybe.fromCallable {
        // Two queries, not in a transaction. There is no owner check, deleted entries are
        // included, and items is empty for an entry with no sync rows.
        db.first("SELECT $CALL_LOG_COLUMNS FROM call_log WHERE id = ?", callLogId, row = ::readCallLog)?.let { log ->
            CallLogWithSyncItems(log, db.list("SELECT $columns FROM sync s WHERE s.logId = ?", callLogId, row = ::read))
        }
    }
}
