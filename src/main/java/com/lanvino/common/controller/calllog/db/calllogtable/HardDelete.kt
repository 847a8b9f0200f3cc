/*
 * Adds deletes keyed by the sync server's id to DeleteDao.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

interface HardDelete : DeleteDao {
    fun deleteByServerId(serverId: Long)
    fun deleteByServerIds(ids: List<Long>)
}
