/*
 * Builds every delete from one prefix. The soft instance turns it into an update that sets deleted
 * = 1 on rows not yet flagged; the hard one turns it into a DELETE, after which the foreign key
 * drops the row's sync rows.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.RoomDatabase
import com.lanvino.common.sqlite.placeholders
import com.lanvino.common.sqlite.write
import com.lanvino.common.sqlite.chunkForSqlQuery

/** Both deletes: [soft] flags the rows deleted instead of removing them. */
class DeleteDao_Impl(private val db: RoomDatabase, private val soft: Boolean) : HardDelete {
    private val remove = if (soft) "UPDATE call_log SET deleted = 1 WHERE deleted = 0 AND" else "DELETE FROM call_log WHERE"

    override fun deleteRest(limit: Int, owner: String) {
        // The subquery keeps the owner's newest limit unflagged rows. With limit 2 and rows dated
        // 1 to 5, the rows dated 5 and 4 stay and the rest are removed.
        db.write("$remove provisioningUser = ? AND id NOT IN (SELECT id FROM call_log WHERE provisioningUser = ? " +
            "AND deleted = 0 ORDER BY date DESC, id DESC LIMIT ?)", owner, owner, limit)
    }

    override fun delete(ids: List<Long>) =
        chunkForSqlQuery(ids) { db.write("$remove id IN (${placeholders(it.size)})", *it.toTypedArray()) }

    override fun delete(id: Long) {
        db.write("$remove id = ?", id)
    }

    override fun delete(callTypes: Array<out CallType>, owner: String) {
        db.write("$remove callType IN (${placeholders(callTypes.size)}) AND provisioningUser = ?", *callTypes, owner)
    }

    override fun deleteAll(owner: String) {
        db.write("$remove provisioningUser = ?", owner)
    }

    override fun deleteByServerId(serverId: Long) {
        // serverId 0 matches every unsynced row of any owner.
        db.write("$remove serverId = ?", serverId)
    }

    override fun deleteByServerIds(ids: List<Long>) {
        db.write("$remove serverId IN (${placeholders(ids.size)})", *ids.toTypedArray())
    }
}
