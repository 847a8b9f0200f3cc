/*
 * A one-table Room database wired up without generated code. The _Impl subclass supplies an open
 * helper that creates account_stats at version 1, an invalidation tracker that knows only that
 * table, and table clearing through a DELETE inside a transaction. Its DAO is created lazily, once
 * per database.
 */
package com.lanvino.common.analytics.cp.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/** The per-account statistics. Built with Room.databaseBuilder, which finds [CpAnalyticsDatabase_Impl]. */
abstract class CpAnalyticsDatabase : RoomDatabase() {
    abstract fun accountStatsDao(): AccountStatsDao
}

/** Implementation of [CpAnalyticsDatabase], written by hand in place of Room's generated one. */
class CpAnalyticsDatabase_Impl : CpAnalyticsDatabase() {
    private val accountStatsDao by lazy { AccountStatsDao_Impl(this) }

    override fun accountStatsDao(): AccountStatsDao = accountStatsDao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL(
                "CREATE TABLE account_stats (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, account_identifier TEXT, " +
                    "failed_registrations INTEGER NOT NULL, outgoing_ims INTEGER NOT NULL, incoming_ims INTEGER NOT NULL)")

            // Version 1 is the only schema, so there is nothing to migrate.
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Room works through mDatabase, and the tracker has to be set up on the open
                // database before Room can report table changes.
                mDatabase = db
                internalInitInvalidationTracker(db)
            }
        }
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build())
    }

    override fun createInvalidationTracker() = InvalidationTracker(this, emptyMap(), emptyMap(), "account_stats")

    override fun clearAllTables() = runInTransaction { compileStatement("DELETE FROM account_stats").use { statement -> statement.executeUpdateDelete() } }
}
