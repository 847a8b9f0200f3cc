/*
 * Runs the push-to-talk log queries as raw SQL on the RoomDatabase and maps rows with read.
 * Single-row calls are deferred through fromCallable, and list calls go through inTransaction so
 * each list is written all or nothing; deleteRest runs at once. changesBy and
 * countOfUnseenMissedLogs re-run their query through changes on ptt_call_log.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

import android.database.Cursor
import androidx.room.RoomDatabase
import com.lanvino.common.sqlite.changes
import com.lanvino.common.sqlite.first
import com.lanvino.common.sqlite.list
import com.lanvino.common.sqlite.write
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.Callable

class PttCallLogDao_Impl(private val db: RoomDatabase) : PttCallLogDao {
    /**
     * id comes first here but last in PttCallLogEntity's constructor, so read takes it from column
     * 0 and passes it last.
     */
    private val select = "SELECT id, ppnAdded, sessionType, callType, sipUriOrChannel, displayName, date, seen FROM ptt_call_log WHERE"
    private val newestFirst = "ORDER BY date DESC, id DESC"

    private fun read(c: Cursor) = PttCallLogEntity(c.getString(1), PttSessionType.valueOf(c.getString(2)),
        PttCallType.valueOf(c.getString(3)), c.getString(4), c.getString(5), c.getLong(6), c.getInt(7) != 0, c.getLong(0))

    /**
     * id 0 becomes NULL and gets a new id. An existing id replaces its row, unlike the call log,
     * which updates in place.
     */
    private fun insert(e: PttCallLogEntity) = db.write("INSERT OR REPLACE INTO ptt_call_log (id, ppnAdded, sessionType, " +
        "callType, sipUriOrChannel, displayName, date, seen) VALUES (nullif(?, 0), ?, ?, ?, ?, ?, ?, ?)",
        e.id, e.ppnAdded, e.sessionType, e.callType, e.sipUriOrChannel, e.displayName, e.date, e.seen, insert = true)

    private fun updateNow(e: PttCallLogEntity) = db.write("UPDATE ptt_call_log SET ppnAdded = ?, sessionType = ?, " +
        "callType = ?, sipUriOrChannel = ?, displayName = ?, date = ?, seen = ? WHERE id = ?",
        e.ppnAdded, e.sessionType, e.callType, e.sipUriOrChannel, e.displayName, e.date, e.seen, e.id).toInt()

    /**
     * Matches on id only, whatever the owner.
     */
    private fun deleteNow(e: PttCallLogEntity) = db.write("DELETE FROM ptt_call_log WHERE id = ?", e.id).toInt()

    /**
     * Deferred: the transaction opens only on subscription.
     */
    private fun <T> inTransaction(block: () -> T) = Single.fromCallable { db.runInTransaction(Callable(block)) }

    override fun put(entity: PttCallLogEntity) = Single.fromCallable { insert(entity) }

    /**
     * The ids come back in the list's order.
     */
    override fun put(entities: List<PttCallLogEntity>) = inTransaction { entities.map(::insert) }

    /**
     * Keeps the owner's newest limit rows whatever their seen flag.
     */
    override fun deleteRest(limit: Int, owner: String) {
        db.write("DELETE FROM ptt_call_log WHERE ppnAdded = ? AND id NOT IN " +
            "(SELECT id FROM ptt_call_log WHERE ppnAdded = ? $newestFirst LIMIT ?)", owner, owner, limit)
    }

    override fun update(entity: PttCallLogEntity) = Single.fromCallable { updateNow(entity) }

    /**
     * Sums the changed rows. Entities without a row add 0, so 3 entities with one missing give 2.
     */
    override fun update(entities: List<PttCallLogEntity>) = inTransaction { entities.sumOf(::updateNow) }

    override fun delete(entity: PttCallLogEntity) = Single.fromCallable { deleteNow(entity) }

    override fun delete(entities: List<PttCallLogEntity>) = inTransaction { entities.sumOf(::deleteNow) }

    /**
     * Every owner's rows of that type are removed.
     */
    override fun deleteAllByType(type: PttCallType) =
        Single.fromCallable { db.write("DELETE FROM ptt_call_log WHERE callType = ?", type).toInt() }

    override fun deleteById(id: Long, owner: String) =
        Single.fromCallable { db.write("DELETE FROM ptt_call_log WHERE id = ? AND ppnAdded = ?", id, owner).toInt() }

    override fun deleteAll(owner: String) =
        Single.fromCallable { db.write("DELETE FROM ptt_call_log WHERE ppnAdded = ?", owner).toInt() }

    override fun markAllAsSeen(owner: String) =
        Completable.fromAction { db.write("UPDATE ptt_call_log SET seen = 1 WHERE ppnAdded = ? AND seen = 0", owner) }

    override fun getByLocalId(id: Long, owner: String): Maybe<PttCallLogEntity> =
        Maybe.fromCallable { db.first("$select id = ? AND ppnAdded = ?", id, owner, row = ::read) }

    override fun getAllByOwnerAndType(owner: String, type: PttCallType) =
        Single.fromCallable { db.list("$select ppnAdded = ? AND callType = ? $newestFirst", owner, type, row = ::read) }

    override fun countOfUnseenMissedLogs(owner: String) = db.changes("ptt_call_log") {
        // COUNT(*) gives one row, so single() holds.
        db.list("SELECT COUNT(*) FROM ptt_call_log WHERE ppnAdded = ? AND callType = ? AND seen = 0", owner, PttCallType.MISSED) { it.getInt(0) }.single()
    }

    override fun changesBy(owner: String) = db.changes("ptt_call_log") { db.list("$select ppnAdded = ? $newestFirst", owner, row = ::read) }
}
