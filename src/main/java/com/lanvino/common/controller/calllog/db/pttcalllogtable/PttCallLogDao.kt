/*
 * Declares the push-to-talk log queries. Most are scoped to an owner, but deleteAllByType and the
 * entity forms of update and delete act by type or id alone.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/** Reads and writes the push-to-talk log. Lists are newest first. */
interface PttCallLogDao {
    fun put(entity: PttCallLogEntity): Single<Long>
    fun put(entities: List<PttCallLogEntity>): Single<List<Long>>
    /** Keeps the owner's newest [limit] entries. */
    fun deleteRest(limit: Int, owner: String)
    fun update(entity: PttCallLogEntity): Single<Int>
    fun update(entities: List<PttCallLogEntity>): Single<Int>
    fun delete(entity: PttCallLogEntity): Single<Int>
    fun delete(entities: List<PttCallLogEntity>): Single<Int>
    /**
     * Removes entries of this type for every owner.
     */
    fun deleteAllByType(type: PttCallType): Single<Int>
    fun deleteById(id: Long, owner: String): Single<Int>
    fun deleteAll(owner: String): Single<Int>
    /**
     * Only unseen entries are changed.
     */
    fun markAllAsSeen(owner: String): Completable
    fun getByLocalId(id: Long, owner: String): Maybe<PttCallLogEntity>
    fun getAllByOwnerAndType(owner: String, type: PttCallType): Single<List<PttCallLogEntity>>
    /**
     * Emits the count again on each change to the table.
     */
    fun countOfUnseenMissedLogs(owner: String): Flowable<Int>
    fun changesBy(owner: String): Flowable<List<PttCallLogEntity>>
}
