package com.lanvino.common.controller.calllog.db.calllogtable

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Reads and writes the call log. Lists are newest first; entries flagged deleted are left out unless
 * includeDeleted (and getByServerId, getById always include them).
 */
interface CallLogBaseDao {
    /** Inserts, or replaces the entry with the same id; the entry's id. */
    fun put(entity: CallLogEntity): Single<Long>
    fun put(entities: List<CallLogEntity>): Single<List<Long>>
    fun update(entity: CallLogEntity): Single<Int>
    fun updateRecordFileName(id: Long, fileName: String): Single<Int>
    fun get(id: Long, owner: String, includeDeleted: Boolean = false): Maybe<CallLogEntity>
    fun getBlocking(id: Long, owner: String, includeDeleted: Boolean = false): CallLogEntity?
    fun getById(id: Long): CallLogEntity?
    fun getByServerId(serverId: Long, owner: String): Maybe<CallLogEntity>
    fun getLast(callType: CallType, owner: String): Maybe<CallLogEntity>
    fun getAll(owner: String): Single<List<CallLogEntity>>
    fun getAllByCallTypes(callTypes: Array<out CallType>, owner: String): Single<List<CallLogEntity>>
    fun getAllUnread(owner: String): Single<List<CallLogEntity>>
    fun callLogChanges(owner: String): Flowable<List<CallLogEntity>>
    fun markAllRead(owner: String): Completable
    fun countOfUnreadMissedCallsChanges(owner: String): Flowable<Int>
    /** The unread missed calls, again on each change. */
    fun countUnreadMissedCallsChanges(owner: String): Flowable<List<CallLogEntity>>
    fun getCount(owner: String): Single<Int>
}
