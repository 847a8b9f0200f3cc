package com.lanvino.common.controller.calllog.db.calllogtable

/** Deletes call log entries: [HardDelete] removes them, the soft one flags them deleted. */
interface DeleteDao {
    /** Keeps the owner's newest [limit] entries. */
    fun deleteRest(limit: Int, owner: String)
    fun delete(ids: List<Long>)
    fun delete(id: Long)
    fun delete(callTypes: Array<out CallType>, owner: String)
    fun deleteAll(owner: String)
}
