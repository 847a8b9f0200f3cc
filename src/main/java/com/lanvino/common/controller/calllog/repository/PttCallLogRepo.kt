/*
 * Wraps the call-log database's PTT DAO in Rx streams that are subscribed and observed on the io
 * scheduler. The single and list overloads call the same DAO method. Most operations are scoped to
 * the owner read from settings at the moment the method is called. The two Flowable methods
 * instead follow the owner stream and query again whenever the owner changes. Adding entries also
 * calls deleteRest once the put succeeds.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

class PttCallLogRepo(
    private val db: CallLogDatabase,
    private val settings: Settings,
    private val rxSettingsOwner: RxSettingsOwner)
{
    //----------------------------------------------methods--------------------------------------

    fun add(entity: PttCallLogEntity) = db.pttCallLogDao()
        .put(entity)
        .doOnSuccess { db.pttCallLogDao().deleteRest(200, settings.owner) }
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    /**
     * As in the single-entity add, deleteRest runs with 200 and the current owner inside the
     * success callback, after the batch put completes.
     */
    fun add(entity: List<PttCallLogEntity>) = db.pttCallLogDao()
        .put(entity)
        .doOnSuccess { db.pttCallLogDao().deleteRest(200, settings.owner) }
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    fun update(entity: PttCallLogEntity) = db.pttCallLogDao()
        .update(entity)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    fun update(entity: List<PttCallLogEntity>) = db.pttCallLogDao()
        .update(entity)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    fun delete(entity: PttCallLogEntity) = db.pttCallLogDao()
        .delete(entity)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    fun delete(entity: List<PttCallLogEntity>) = db.pttCallLogDao()
        .delete(entity)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    /**
     * Only the type is passed to the DAO here; settings.owner is not read.
     */
    fun deleteAllByType(type: PttCallType) = db.pttCallLogDao()
        .deleteAllByType(type)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    /**
     * The owner is read from settings when this method is called, not when the returned stream is
     * subscribed.
     */
    fun deleteById(id: Long) = db.pttCallLogDao()
        .deleteById(id, settings.owner)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    fun deleteAll() = db.pttCallLogDao()
        .deleteAll(settings.owner)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    fun markAllAsSeen() = db.pttCallLogDao()
        .markAllAsSeen(settings.owner)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    /**
     * The id goes to getByLocalId together with the current owner.
     */
    fun getById(id: Long) = db.pttCallLogDao()
        .getByLocalId(id, settings.owner)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    fun getAllByType(type: PttCallType) = db.pttCallLogDao()
        .getAllByOwnerAndType(settings.owner, type)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())

    /**
     * switchMap cancels the previous count query on each new owner from behaviorObservable. LATEST
     * keeps only the newest owner if downstream falls behind.
     */
    fun countOfUnseenMissedLogs(): Flowable<Int> =
        rxSettingsOwner.behaviorObservable
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap { db.pttCallLogDao().countOfUnseenMissedLogs(it) }

    /**
     * This uses the same owner-following pattern as the unseen count, emitting changesBy lists for
     * the latest owner.
     */
    fun changes(): Flowable<List<PttCallLogEntity>> =
        rxSettingsOwner.behaviorObservable
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap { db.pttCallLogDao().changesBy(it) }
}
