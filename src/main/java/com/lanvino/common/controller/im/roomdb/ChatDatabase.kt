/*
 * Defines the chat database: a rooms table, a room_messages table that points at it, an index on
 * messages by room and time, and the Room plumbing that opens it. The open helper is built from
 * the schema statements. Its callback stores the opened database and starts the invalidation
 * tracker, which watches both table names.
 */
package com.lanvino.common.controller.im.roomdb

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import com.lanvino.common.sqlite.openHelper

/**
 * Chat rooms of every owner and their messages (deleting a room deletes its messages). Built with
 * Room.databaseBuilder, which finds [ChatDatabase_Impl]; ChatRepoImpl reads and writes it.
 */
abstract class ChatDatabase : RoomDatabase()

/** Implementation of [ChatDatabase], written by hand in place of Room's generated one. */
class ChatDatabase_Impl : ChatDatabase() {
    override fun createOpenHelper(config: DatabaseConfiguration) = openHelper(config, SCHEMA) { db ->
        mDatabase = db
        internalInitInvalidationTracker(db)
    }

    override fun createInvalidationTracker() = InvalidationTracker(this, emptyMap(), emptyMap(), *TABLES)

    /**
     * Tables are deleted in reversed order, room_messages before rooms, so no message row is left
     * pointing at a removed room. All the deletes run in one transaction.
     */
    override fun clearAllTables() = runInTransaction { TABLES.reversed().forEach { compileStatement("DELETE FROM $it").use { statement -> statement.executeUpdateDelete() } } }

    companion object {
        /**
         * Public, unlike the table list in ImDatabase, because ChatRepoImpl passes these names to
         * the change flowables it builds in owned.
         */
        val TABLES = arrayOf("rooms", "room_messages")
        /**
         * UNIQUE (owner, accountId, chatKey) allows one owner only one room per account and JID.
         * The index on (chatId, time) serves the per-room message queries that are ordered by
         * time.
         */
        private val SCHEMA = listOf(
            "CREATE TABLE rooms (id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL, accountId TEXT NOT NULL, " +
                "chatKey TEXT NOT NULL, type INTEGER NOT NULL, kind TEXT NOT NULL, state TEXT NOT NULL, name TEXT, topic TEXT, " +
                "isUserOwner INTEGER, members TEXT NOT NULL, owners TEXT NOT NULL, invited TEXT NOT NULL, " +
                "creationTime INTEGER NOT NULL, publicRoom INTEGER NOT NULL, modTime INTEGER NOT NULL, " +
                "UNIQUE (owner, accountId, chatKey))",
            "CREATE TABLE room_messages (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "chatId INTEGER NOT NULL REFERENCES rooms (id) ON DELETE CASCADE, remoteAddress TEXT NOT NULL, " +
                "text TEXT NOT NULL, externalId TEXT NOT NULL, status INTEGER NOT NULL, readState TEXT NOT NULL, " +
                "time INTEGER NOT NULL, filePath TEXT NOT NULL)",
            "CREATE INDEX room_messages_chat ON room_messages (chatId, time)")
    }
}
