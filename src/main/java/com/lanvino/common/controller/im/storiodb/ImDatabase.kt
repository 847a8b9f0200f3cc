/*
 * Defines the IM database: conversations, their messages, per-account sync revisions, and the Room
 * plumbing that opens it. The open helper runs the schema statements. Its callback stores the
 * opened database and starts the invalidation tracker on the three tables. The three DAOs are made
 * together on first use and share this database.
 */
package com.lanvino.common.controller.im.storiodb

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao
import com.lanvino.common.sqlite.openHelper

/**
 * One owner's one-on-one conversations and their messages (deleting a conversation row deletes its messages), and
 * the IM sync state. Built with Room.databaseBuilder, which finds [ImDatabase_Impl].
 */
abstract class ImDatabase : RoomDatabase() {
    abstract fun getConversationDao(): ImConversationDao
    abstract fun getMessageDao(): ImMessageDao
    abstract fun getSyncDao(): ImSyncDao
}

/** Implementation of [ImDatabase], written by hand in place of Room's generated one. */
class ImDatabase_Impl : ImDatabase() {
    /**
     * Lazy, so the three DAOs are created together on the first request, after construction, and
     * each getter then returns the same instance.
     */
    private val daos by lazy { Triple(ImConversationDao(this), ImMessageDao(this), ImSyncDao(this)) }

    override fun getConversationDao() = daos.first
    override fun getMessageDao() = daos.second
    override fun getSyncDao() = daos.third

    override fun createOpenHelper(config: DatabaseConfiguration) = openHelper(config, SCHEMA) { db ->
        mDatabase = db
        internalInitInvalidationTracker(db)
    }

    override fun createInvalidationTracker() = InvalidationTracker(this, emptyMap(), emptyMap(), *TABLES)

    /**
     * The reversed order deletes sync_state, then messages, then conversations, so messages go
     * before the conversations they reference. All the deletes run in one transaction.
     */
    override fun clearAllTables() = runInTransaction { TABLES.reversed().forEach { compileStatement("DELETE FROM $it").use { statement -> statement.executeUpdateDelete() } } }

    companion object {
        private val TABLES = arrayOf("conversations", "messages", "sync_state")
        /**
         * sync_state holds one revision per account, keyed by the account text. The index on
         * (conversationId, time) serves the per-conversation reads that are ordered by time.
         */
        private val SCHEMA = listOf(
            "CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, " +
                "remoteKey TEXT NOT NULL, participants TEXT, accountId TEXT NOT NULL, displayName TEXT, " +
                "modTime INTEGER NOT NULL, deleted INTEGER NOT NULL)",
            "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "conversationId INTEGER NOT NULL REFERENCES conversations (id) ON DELETE CASCADE, externalId TEXT NOT NULL, " +
                "serverId INTEGER NOT NULL, syncRev INTEGER NOT NULL, status INTEGER NOT NULL, message TEXT NOT NULL, " +
                "time INTEGER NOT NULL, modTime INTEGER NOT NULL, deleted INTEGER NOT NULL, swiped INTEGER NOT NULL, " +
                "filePath TEXT NOT NULL, fileSize INTEGER NOT NULL)",
            "CREATE INDEX messages_conversation ON messages (conversationId, time)",
            "CREATE TABLE sync_state (account TEXT PRIMARY KEY, revision INTEGER NOT NULL)")
    }
}
