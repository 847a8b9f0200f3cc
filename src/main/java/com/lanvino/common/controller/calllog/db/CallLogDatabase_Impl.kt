/*
 * Builds the call log SQLite database by hand on Room's RoomDatabase. createOpenHelper creates the
 * three tables and their indexes when the file is new, and every open switches on foreign keys and
 * hands the connection to Room's invalidation tracker. The DAOs are created lazily and each one
 * shares this database; the hard and soft delete DAOs are the same class and differ only in the
 * soft flag. clearAllTables empties every table in one transaction.
 */
package com.lanvino.common.controller.calllog.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao_Impl
import com.lanvino.common.controller.calllog.db.calllogtable.DeleteDao_Impl
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogDao_Impl
import com.lanvino.common.controller.calllog.db.synctable.SyncDao_Impl

/** Implementation of [CallLogDatabase], written by hand in place of Room's generated one. */
class CallLogDatabase_Impl : CallLogDatabase() {
    /**
     * Created on first use and then reused, so every caller shares one DAO instance per kind.
     */
    private val callLogDao by lazy { CallLogBaseDao_Impl(this) }
    /**
     * false removes rows outright; the soft instance on the next line only sets deleted = 1.
     */
    private val hardDeleteDao by lazy { DeleteDao_Impl(this, false) }
    private val softDeleteDao by lazy { DeleteDao_Impl(this, true) }
    private val syncDao by lazy { SyncDao_Impl(this) }
    private val pttCallLogDao by lazy { PttCallLogDao_Impl(this) }

    override fun callLogDao() = callLogDao
    override fun hardDeleteDao() = hardDeleteDao
    override fun softDeleteDao() = softDeleteDao
    override fun syncDao() = syncDao
    override fun pttCallLogDao() = pttCallLogDao

    /**
     * Room opens the file named config.name through the returned helper, using the callback below.
     */
    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // Schema version 1; onCreate runs only when the file is new.
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            // Runs SCHEMA in list order, so each index is created after its table.
            override fun onCreate(db: SupportSQLiteDatabase) = SCHEMA.forEach(db::execSQL)

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Stores the open connection in RoomDatabase's field before change tracking is set
                // up on it.
                mDatabase = db
                // A sync row needs its call log row; deleting the call log row drops its sync rows.
                db.execSQL("PRAGMA foreign_keys = ON")
                // Sets up Room's change tracking on this connection for the TABLES named in
                // createInvalidationTracker.
                internalInitInvalidationTracker(db)
            }
        }
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build())
    }

    /**
     * Tracks writes to the three TABLES, with no views or shadow tables; a table left out here
     * would not be reported as changed.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, emptyMap(), emptyMap(), *TABLES)

    /**
     * Deletes in reverse order of TABLES (ptt_call_log, then sync, then call_log), so sync rows go
     * before the call_log rows they reference. Because it runs in one transaction, either all
     * tables are emptied or none are.
     */
    override fun clearAllTables() = runInTransaction { TABLES.reversed().forEach { compileStatement("DELETE FROM $it").use { statement -> statement.executeUpdateDelete() } } }

    companion object {
        /**
         * These names are given to the invalidation tracker and cleared by clearAllTables; they
         * have to match the tables in SCHEMA.
         */
        private val TABLES = arrayOf("call_log", "sync", "ptt_call_log")
        /**
         * The indexes fit the queries: call_log_owner serves per-owner lookups sorted by date, and
         * sync_log serves lookups and cascading deletes by logId.
         */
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
