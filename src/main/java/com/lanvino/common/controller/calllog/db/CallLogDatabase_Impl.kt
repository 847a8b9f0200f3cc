package com.lanvino.common.controller.calllog.db

import android.database.Cursor
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao_Impl
import com.lanvino.common.controller.calllog.db.calllogtable.DeleteDao_Impl
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogDao_Impl
import com.lanvino.common.controller.calllog.db.synctable.SyncDao_Impl
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.util.concurrent.Callable

/** Implementation of [CallLogDatabase], written by hand in place of Room's generated one. */
class CallLogDatabase_Impl : CallLogDatabase() {
    private val callLogDao by lazy { CallLogBaseDao_Impl(this) }
    private val hardDeleteDao by lazy { DeleteDao_Impl(this, false) }
    private val softDeleteDao by lazy { DeleteDao_Impl(this, true) }
    private val syncDao by lazy { SyncDao_Impl(this) }
    private val pttCallLogDao by lazy { PttCallLogDao_Impl(this) }

    override fun callLogDao() = callLogDao
    override fun hardDeleteDao() = hardDeleteDao
    override fun softDeleteDao() = softDeleteDao
    override fun syncDao() = syncDao
    override fun pttCallLogDao() = pttCallLogDao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) = SCHEMA.forEach(db::execSQL)

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}

            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                // A sync row needs its call log row; deleting the call log row drops its sync rows.
                db.execSQL("PRAGMA foreign_keys = ON")
                internalInitInvalidationTracker(db)
            }
        }
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build())
    }

    override fun createInvalidationTracker() = InvalidationTracker(this, emptyMap(), emptyMap(), *TABLES)

    override fun clearAllTables() = runInTransaction { TABLES.reversed().forEach { compileStatement("DELETE FROM $it").executeUpdateDelete() } }

    companion object {
        private val TABLES = arrayOf("call_log", "sync", "ptt_call_log")
        private val SCHEMA = listOf(
            "CREATE TABLE call_log (id INTEGER PRIMARY KEY AUTOINCREMENT, provisioningUser TEXT NOT NULL, " +
                "number TEXT NOT NULL, remoteDomain TEXT NOT NULL, remoteDisplayName TEXT NOT NULL, " +
                "accountDomain TEXT NOT NULL, callType TEXT NOT NULL, date INTEGER NOT NULL, " +
                "durationSeconds INTEGER NOT NULL, unread INTEGER NOT NULL, recordFileName TEXT NOT NULL, " +
                "externalId TEXT NOT NULL, serverId INTEGER NOT NULL, syncRevision INTEGER NOT NULL, deleted INTEGER NOT NULL)",
            "CREATE INDEX call_log_owner ON call_log (provisioningUser, date)",
            "CREATE TABLE sync (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "logId INTEGER NOT NULL REFERENCES call_log (id) ON DELETE CASCADE, action TEXT NOT NULL, " +
                "requestId INTEGER NOT NULL, tryCount INTEGER NOT NULL)",
            "CREATE INDEX sync_log ON sync (logId)",
            "CREATE TABLE ptt_call_log (id INTEGER PRIMARY KEY AUTOINCREMENT, ppnAdded TEXT NOT NULL, " +
                "sessionType TEXT NOT NULL, callType TEXT NOT NULL, sipUriOrChannel TEXT NOT NULL, " +
                "displayName TEXT NOT NULL, date INTEGER NOT NULL, seen INTEGER NOT NULL)")
    }
}

// Helpers of the DAO implementations. Values are bound as parameters (enums by name, booleans as 1/0).

private fun args(values: Array<out Any?>) = Array(values.size) { i -> values[i].let { if (it is Enum<*>) it.name else it } }

internal fun <T> RoomDatabase.list(sql: String, vararg values: Any?, row: (Cursor) -> T): List<T> =
    query(SimpleSQLiteQuery(sql, args(values))).use { c -> List(c.count) { c.moveToNext(); row(c) } }

internal fun <T> RoomDatabase.first(sql: String, vararg values: Any?, row: (Cursor) -> T): T? =
    list("$sql LIMIT 1", *values, row = row).firstOrNull()

/** Runs an INSERT, UPDATE or DELETE in a transaction (so change streams hear of it); the new row id or the row count. */
internal fun RoomDatabase.write(sql: String, vararg values: Any?, insert: Boolean = false): Long =
    runInTransaction(Callable {
        compileStatement(sql).use {
            SimpleSQLiteQuery.bind(it, args(values))
            if (insert) it.executeInsert() else it.executeUpdateDelete().toLong()
        }
    })

/** [read] now and again after each change of [table]. */
internal fun <T : Any> RoomDatabase.changes(table: String, read: () -> T): Flowable<T> =
    Flowable.create<Unit>({ emitter ->
        val observer = object : InvalidationTracker.Observer(arrayOf(table)) {
            override fun onInvalidated(tables: Set<String>) = emitter.onNext(Unit)
        }
        invalidationTracker.addObserver(observer)
        emitter.setCancellable { invalidationTracker.removeObserver(observer) }
        emitter.onNext(Unit)
    }, BackpressureStrategy.LATEST).map { read() }

/** "?, ?, ?" for [n] values. */
internal fun placeholders(n: Int) = List(n) { "?" }.joinToString()
