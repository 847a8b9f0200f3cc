/*
 * Runs the call log queries as raw SQL on the given RoomDatabase and maps rows back with
 * readCallLog. Writes and one-shot reads are Rx sources built with fromCallable, so nothing runs
 * until subscription; getBlocking and getById run at once on the caller's thread. The change
 * streams re-run their query through changes on call_log. Per-owner lists leave out rows flagged
 * deleted and sort newest first.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

import android.database.Cursor
import androidx.room.RoomDatabase
import com.lanvino.common.sqlite.changes
import com.lanvino.common.sqlite.first
import com.lanvino.common.sqlite.list
import com.lanvino.common.sqlite.placeholders
import com.lanvino.common.sqlite.write
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.Callable

/**
 * readCallLog, values and the joined select in SyncDao_Impl all rely on this column order, so
 * changing it means changing all of them.
 */
internal const val CALL_LOG_COLUMNS = "id, provisioningUser, number, remoteDomain, remoteDisplayName, accountDomain, " +
    "callType, date, durationSeconds, unread, recordFileName, externalId, serverId, syncRevision, deleted"

/** The call log row whose columns ([CALL_LOG_COLUMNS]) start at [at]. */
internal fun readCallLog(c: Cursor, at: Int = 0) = CallLogEntity(
    c.getLong(at), c.getString(at + 1), c.getString(at + 2), c.getString(at + 3), c.getString(at + 4),
    c.getString(at + 5), CallType.valueOf(c.getString(at + 6)), c.getLong(at + 7), c.getInt(at + 8),
    c.getInt(at + 9) != 0, c.getString(at + 10), c.getString(at + 11), c.getLong(at + 12), c.getLong(at + 13),
    c.getInt(at + 14) != 0)

class CallLogBaseDao_Impl(private val db: RoomDatabase) : CallLogBaseDao {
    private val select = "SELECT $CALL_LOG_COLUMNS FROM call_log WHERE"
    // Ties on date go to the higher id, so of two calls at the same ms the one with id 9 comes
    // before id 8.
    private val newestFirst = "ORDER BY date DESC, id DESC"
    // Binds owner first, then callType.
    private val unreadMissed = "$select provisioningUser = ? AND deleted = 0 AND unread = 1 AND callType = ? $newestFirst"

    // The 14 columns after id, in the order values lists them.
    private val columns = CALL_LOG_COLUMNS.substringAfter("id, ")

    private fun values(e: CallLogEntity) = arrayOf<Any?>(e.provisioningUser, e.number, e.remoteDomain, e.remoteDisplayName,
        e.accountDomain, e.callType, e.date, e.durationSeconds, e.unread, e.recordFileName, e.externalId, e.serverId,
        e.syncRevision, e.deleted)

    // Sets all 14 columns and binds id last for the WHERE. Returns the changed row count, which is
    // 0 when no row has e.id.
    private fun updateNow(e: CallLogEntity) =
        db.write("UPDATE call_log SET ${columns.split(", ").joinToString { "$it = ?" }} WHERE id = ?", *values(e), e.id).toInt()

    /** id 0 asks for a new id; an existing id updates that row in place (its sync rows stay). */
    private fun insert(e: CallLogEntity): Long = db.runInTransaction(Callable {
        // An existing id keeps its row, so no cascade removes its sync rows. Otherwise nullif
        // turns id 0 into NULL to get a new id, and a missing nonzero id such as 7 is inserted as
        // 7.
        if (e.id != 0L && updateNow(e) > 0) e.id
        else db.write("INSERT INTO call_log ($CALL_LOG_COLUMNS) VALUES (nullif(?, 0), ${placeholders(14)})", e.id, *values(e), insert = true)
    })

    private fun all(owner: String) = db.list("$select provisioningUser = ? AND deleted = 0 $newestFirst", owner, row = ::readCallLog)

    override fun put(entity: CallLogEntity) = Single.fromCallable { insert(entity) }

    // The outer transaction makes the whole list all or nothing; the ids come back in the list's
    // order.
    override fun put(entities: List<CallLogEntity>): Single<List<Long>> =
        Single.fromCallable { db.runInTransaction(Callable { entities.map(::insert) }) }

    override fun update(entity: CallLogEntity) = Single.fromCallable { updateNow(entity) }

    override fun updateRecordFileName(id: Long, fileName: String) =
        Single.fromCallable { db.write("UPDATE call_log SET recordFileName = ? WHERE id = ?", fileName, id).toInt() }

    override fun get(id: Long, owner: String, includeDeleted: Boolean): Maybe<CallLogEntity> =
        Maybe.fromCallable { getBlocking(id, owner, includeDeleted) }

    // With includeDeleted true the OR holds for every row, so flagged rows come back too. Returns
    // null when nothing matches or the row has another owner.
    override fun getBlocking(id: Long, owner: String, includeDeleted: Boolean) =
        db.first("$select id = ? AND provisioningUser = ? AND (deleted = 0 OR ?)", id, owner, includeDeleted, row = ::readCallLog)

    override fun getById(id: Long) = db.first("$select id = ?", id, row = ::readCallLog)

    // Unsynced entries all have serverId 0, so 0 matches any of them, and which one comes back is
    // not ordered.
    override fun getByServerId(serverId: Long, owner: String): Maybe<CallLogEntity> = Maybe.fromCallable {
        db.first("$select serverId = ? AND provisioningUser = ?", serverId, owner, row = ::readCallLog)
    }

    override fun getLast(callType: CallType, owner: String): Maybe<CallLogEntity> = Maybe.fromCallable {
        db.first("$select callType = ? AND provisioningUser = ? AND deleted = 0 $newestFirst", callType, owner, row = ::readCallLog)
    }

    override fun getAll(owner: String) = Single.fromCallable { all(owner) }

    override fun getAllByCallTypes(callTypes: Array<out CallType>, owner: String) = Single.fromCallable {
        // The types are spread before owner to follow the placeholders, so two types bind (type1,
        // type2, owner).
        db.list("$select callType IN (${placeholders(callTypes.size)}) AND provisioningUser = ? AND deleted = 0 $newestFirst",
            *callTypes, owner, row = ::readCallLog)
    }

    override fun getAllUnread(owner: String) = Single.fromCallable {
        db.list("$select provisioningUser = ? AND deleted = 0 AND unread = 1 $newestFirst", owner, row = ::readCallLog)
    }

    override fun callLogChanges(owner: String) = db.changes("call_log") { all(owner) }

    // Also touches rows flagged deleted; only unread rows are rewritten.
    override fun markAllRead(owner: String) =
        Completable.fromAction { db.write("UPDATE call_log SET unread = 0 WHERE provisioningUser = ? AND unread = 1", owner) }

    // Loads the full unread missed rows on each change and emits only their count.
    override fun countOfUnreadMissedCallsChanges(owner: String) =
        countUnreadMissedCallsChanges(owner).map { it.size }

    override fun countUnreadMissedCallsChanges(owner: String) =
        db.changes("call_log") { db.list(unreadMissed, owner, CallType.MISSED, row = ::readCallLog) }

    override fun getCount(owner: String) = Single.fromCallable {
        // COUNT(*) always yields exactly one row, so single() holds.
        db.list("SELECT COUNT(*) FROM call_log WHERE provisioningUser = ? AND deleted = 0", owner) { it.getInt(0) }.single()
    }
}
