/*
 * Keeps each account's sync revision in the sync_state table, reading and writing it through raw
 * SQL on the given Room database.
 */
package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.RoomDatabase
import com.lanvino.common.sqlite.first
import com.lanvino.common.sqlite.write

/** The newest sync revision fetched for each synced account. */
class ImSyncDao(private val db: RoomDatabase) {
    /**
     * Gives 0 when the query finds no revision, so an account never synced starts from 0.
     */
    fun getRevision(account: String): Long = db.first("SELECT revision FROM sync_state WHERE account = ?", account) { it.getLong(0) } ?: 0

    fun setRevision(account: String, revision: Long) =
        db.write("INSERT OR REPLACE INTO sync_state (account, revision) VALUES (?, ?)", account, revision)
}
