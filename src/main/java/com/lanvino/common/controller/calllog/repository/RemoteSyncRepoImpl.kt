/*
 * Extends the local call-log repository so that local writes, deletes and mark-read calls are also
 * sent to the remote storage. Construction starts a one-time background clean-up that hard-deletes
 * entries never synced to the server and having no pending sync requests. `destroy` disposes that
 * clean-up. Each write or delete override calls the remote only after the local step succeeds, so
 * a local error skips the remote call.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettingsOwner

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class RemoteSyncRepoImpl(
        db: CallLogDatabase,
        private val remote: CallLogRemoteStorage,
        settings: Settings,
        rxSettingsOwner: RxSettingsOwner
) : LocalDbRepoImpl(db.callLogDao(), db.softDeleteDao(), settings, rxSettingsOwner) {

    private val TAG = "RemoteSyncRepoImpl"
    private val disposable: Disposable

    init {
        Log.d(TAG, "Created")
        // The list from `getAll` is flattened so each entity is checked on its own. `flatMapMaybe`
        // drops entities whose joined sync row comes back empty.
        disposable = baseDao.getAll(settings.owner)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .toObservable()
                .flatMapIterable { it }
                // Only entries that were never synced to the server
                .filter { it.serverId == 0L && it.syncRevision == 0L }
                .flatMapMaybe { ent -> db.syncDao().getJoinedByCallLogId(ent.id) }
                // Keep those without pending sync requests
                .filter { it.items.isEmpty() }
                .map { it.callLog }
                .doOnSubscribe { Log.d(TAG, "Pre sync item clean-up: Started.") }
                .doOnComplete { Log.d(TAG, "Pre sync item clean-up: Completed.") }
                .subscribe(
                        {
                            // This runs on the io scheduler because of the `observeOn` above, so
                            // the blocking DAO call stays off the constructing thread.
                            db.hardDeleteDao().delete(it.id)
                            Log.d(TAG, "Pre sync item clean-up. Deleted ent with id: ${it.id}")
                        },
                        { Log.fail(TAG, "Pre sync item clean-up: Error", it) }
                )
    }

    override fun put(entity: CallLogEntity): Single<Long> {
        return super.put(entity)
                .observeOn(Schedulers.io())
                .doOnSuccess { remote.add(it) }
    }

    override fun put(entities: List<CallLogEntity>): Single<List<Long>> {
        return super.put(entities)
                .observeOn(Schedulers.io())
                .doOnSuccess { remote.add(it) }
    }

    override fun delete(entities: List<CallLogEntity>): Single<Unit> {
        return super.delete(entities)
                .observeOn(Schedulers.io())
                .doOnSuccess { remote.deleteEtities(entities.map { it.id }) }
    }

    override fun delete(entity: CallLogEntity): Single<Unit> {
        return super.delete(entity)
                .observeOn(Schedulers.io())
                .doOnSuccess { remote.deleteEntity(entity.id) }
    }

    override fun delete(vararg callTypes: CallType): Single<Unit> {
        // Entities are loaded first so their ids are still known after `super.delete` removes
        // them. Mapping the result back to `entities` carries the list past the delete, so if the
        // query returns ids 3 and 7, both go to the remote.
        return baseDao.getAllByCallTypes(callTypes, settings.owner)
                .subscribeOn(Schedulers.io())
                .flatMap { entities -> super.delete(entities).map { entities } }
                .doOnSuccess { entities -> remote.deleteEtities(entities.map { it.id }) }
                .map { Unit }
    }

    override fun deleteAll(): Single<Unit> {
        // Same pattern as the call-type delete: the ids are captured before `super.deleteAll`
        // runs.
        return baseDao.getAll(settings.owner)
                .subscribeOn(Schedulers.io())
                .flatMap { entities -> super.deleteAll().map { entities } }
                .doOnSuccess { entities -> remote.deleteEtities(entities.map { it.id }) }
                .map { Unit }
    }

    override fun markAllRead(): Completable {
        // The remote is told about the unread ids before `super.markAllRead` runs locally.
        return baseDao.getAllUnread(settings.owner)
                .subscribeOn(Schedulers.io())
                .doOnSuccess { remote.markAsSeen(it.map { it.id }) }
                .flatMapCompletable { super.markAllRead() }
    }

    override fun destroy() {
        super.destroy()
        // Disposing stops the clean-up if it is still deleting entries.
        disposable.dispose()
        Log.d(TAG, "Destroyed")
    }
}
