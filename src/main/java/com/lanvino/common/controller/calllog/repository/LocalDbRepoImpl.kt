/*
 * Exposes the call log as RxJava sources by forwarding each request to the two DAOs and
 * subscribing the work on the io scheduler. Inserts go through baseDao and then trim the current
 * owner's rows through deleteDao.deleteRest with a limit of 200. One-shot reads, deletes and
 * updates use settings.owner as it is at that moment. In contrast, getAll and the two
 * unread-missed streams follow rxSettingsOwner and switch to a fresh DAO query whenever the owner
 * changes.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.DeleteDao
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

open class LocalDbRepoImpl(protected val baseDao: CallLogBaseDao
                            , protected val deleteDao: DeleteDao
                            , protected val settings: Settings
                            , protected val rxSettingsOwner: RxSettingsOwner
): CallLogApi {

    // After inserting, the owner's log is trimmed via deleteRest(200, ...)
    override fun put(entity: CallLogEntity) = baseDao
            .put(entity)
            .flatMap { id ->
                Single
                        .fromCallable{ deleteDao.deleteRest(200, settings.owner) }
                        .map { id }
            }
            .subscribeOn(Schedulers.io())

    /**
     * Unlike the single put, the trim runs in doOnSuccess, so the emitted value is baseDao's
     * result unchanged; if deleteRest throws, the Single fails instead of succeeding.
     */
    override fun put(entities: List<CallLogEntity>) = baseDao
            .put(entities)
            .doOnSuccess {
                deleteDao.deleteRest(200, settings.owner)
            }
            .subscribeOn(Schedulers.io())

    override fun updateRecordFileName(id: Long, fileName: String) = baseDao
            .updateRecordFileName(id, fileName)
            .subscribeOn(Schedulers.io())

    /**
     * settings.owner is read when get is called, not when the Single is subscribed, so a later
     * owner change does not affect an already built source.
     */
    override fun get(id: Long) = baseDao
            .get(id, settings.owner)
            .subscribeOn(Schedulers.io())

    override fun getLast(callType: CallType): Maybe<CallLogEntity> {
        return baseDao.getLast(callType, settings.owner)
                .subscribeOn(Schedulers.io())
    }

    override fun getAll(): Flowable<List<CallLogEntity>> {
        return rxSettingsOwner
                .behaviorObservable
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap {
                    // switchMap disposes the previous owner's query before subscribing to the new
                    // one, and LATEST keeps only the newest owner if several arrive while
                    // downstream is busy.
                    baseDao.callLogChanges(it)
                }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Only the ids are passed to the DAO, so an empty list becomes an empty id list.
     */
    override fun delete(entities: List<CallLogEntity>) = Single
            .fromCallable { deleteDao.delete(entities.map { it.id }) }
            .subscribeOn(Schedulers.io())

    override fun delete(entity: CallLogEntity) = Single
            .fromCallable { deleteDao.delete(entity.id) }
            .subscribeOn(Schedulers.io())

    /**
     * Unlike delete by entity, this is limited to the current owner, read inside fromCallable at
     * subscription time.
     */
    override fun delete(vararg callTypes: CallType) = Single
            .fromCallable { deleteDao.delete(callTypes, settings.owner) }
            .subscribeOn(Schedulers.io())

    override fun deleteAll() = Single
            .fromCallable { deleteDao.deleteAll(settings.owner) }
            .subscribeOn(Schedulers.io())

    override fun markAllRead() = baseDao
            .markAllRead(settings.owner)
            .subscribeOn(Schedulers.io())


    /**
     * Follows owner changes like getAll, so the stream always counts for the current owner.
     */
    override fun getCountOfUnreadMissedCalls() = rxSettingsOwner
            .behaviorObservable
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap {
                baseDao.countOfUnreadMissedCallsChanges(it)
            }
            .subscribeOn(Schedulers.io())

    override fun getUnreadMissedCalls() = rxSettingsOwner
            .behaviorObservable
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap {
                // distinctUntilChanged drops any DAO emission equal to the previous one, so
                // subscribers see only real changes in the value.
                baseDao.countUnreadMissedCallsChanges(it)
            }
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())

    override fun getCount() = baseDao
            .getCount(settings.owner)
            .subscribeOn(Schedulers.io())

    override fun destroy() {
    }

}
