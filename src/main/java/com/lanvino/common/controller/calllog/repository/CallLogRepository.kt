/*
 * Routes call-log reads and writes to one of three backends picked from settings: a BroadWorks
 * source when that module is present and fully enabled, else a remote-sync implementation when
 * both sync flags are on, else the local database implementation. The repository watches four
 * settings keys, and any change to them destroys the current backend and builds a new one. Each
 * build also starts two background cleanups on the IO scheduler. One removes conference logs when
 * collaboration is off. The other deletes recording files that are too short or too old. Public
 * methods forward to whichever backend is current when they are called.
 */
package com.lanvino.common.controller.calllog.repository

import android.app.Application
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.storage.ExternalStorage
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.concurrent.TimeUnit

class CallLogRepository(
    private val settings : Settings,
    private val db: CallLogDatabase,
    private val broadWorksModule: BroadworksModule?,
    private val rxSettingsOwner: RxSettingsOwner,
    private val remote: CallLogRemoteStorage,
    private val context: Application
) : ISettingsObserver{

    private val TAG = "CallLogRepoManager"

    /**
     * Holds the cleanup subscriptions. Only destroy clears it; swapping the backend does not, so
     * cleanups started by earlier builds keep running.
     */
    private val composite = CompositeDisposable()

    /**
     * This declaration must stay below composite, because create() adds subscriptions to it and
     * Kotlin runs property initializers in declaration order.
     */
    private var repo : CallLogApi = create()

    /**
     * Checked first in create(), so BroadWorks wins over remote sync when both are on.
     */
    private val isBwOn : Boolean
        get() = broadWorksModule != null && broadWorksModule.isBroadworksFullEnabled

    private val isSyncOn : Boolean
        get() = settings.getBool(ESetting.FeatureRemoteSync) && settings.getBool(ESetting.UseCallHistoryStrettoSync)

    init {
        // Only these four keys trigger a rebuild. The collaboration and recording-limit settings
        // are not listed, so changing them alone runs no cleanup until the next rebuild.
        settings.attachWeakObserver(this,
            EnumSet.of(ESetting.BroadWorksEnabled,
                ESetting.BroadWorksEnterpriseCallLog,
                ESetting.FeatureRemoteSync,
                ESetting.UseCallHistoryStrettoSync))
    }

    private fun alignDataWithSettings() {
        // Runs when either collaboration flag is false. It hard-deletes every CONFERENCE and
        // CONFERENCE_HOSTED row of the current owner by id.
        if(!settings.getBool(ESetting.FeatureCollaboration) || !settings.getBool(ESetting.CollaborationEnabled)) {
            Log.d(TAG, "Collaboration is off delete all collaboration history from local database.")
            db.callLogDao().getAllByCallTypes(arrayOf(CallType.CONFERENCE, CallType.CONFERENCE_HOSTED), settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .filter { it.isNotEmpty() }
                .subscribe(
                    { logs ->
                        db.hardDeleteDao().delete(logs.map { it.id })
                        Log.d(TAG, "Deleted ${logs.size} collaboration logs from db.")
                    }, { e ->
                        Log.fail(TAG, "Error occurred while deleting collaboration history", e)
                    }

                ).addTo(composite)
        }
    }

    private fun deleteCallRecordingsIfNecessary() {
        // A limit of 0 turns that criterion off, and the task returns early only when both are 0.
        val bothLimitsDisabled = settings.getInt(ESetting.AutoDeleteRecordingsUnderS) == 0
                && settings.getInt(ESetting.AutoDeleteRecordingsOlderThanD) == 0
        if(bothLimitsDisabled) return
        Log.d(TAG, "Start call recordings cleanup task")
        db.callLogDao().getAll(settings.owner)
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .flatMapObservable { Observable.fromIterable(it) }
            .filter { it.recordFileName.isNotEmpty() }
            // Select recordings that are shorter than the second limit or older than the day limit
            .filter { entity: CallLogEntity ->
                val autoDeleteRecordingsUnderS = settings.getInt(ESetting.AutoDeleteRecordingsUnderS)
                val autoDeleteRecordingsOlderThanD = settings.getInt(ESetting.AutoDeleteRecordingsOlderThanD)

                // Integer division truncates. With a 10 s limit, a 9500 ms recording gives 9 < 10
                // and is deleted, while 10999 ms gives 10 and is kept.
                val tooShort = autoDeleteRecordingsUnderS != 0
                        && RecordingUtils.getDurationMillis(context, entity.recordFileName) / 1000 < autoDeleteRecordingsUnderS

                // With a 30-day limit, a row is removed once its date plus 30 days of milliseconds
                // falls before now.
                val tooOld = autoDeleteRecordingsOlderThanD != 0
                        && entity.date + TimeUnit.DAYS.toMillis(autoDeleteRecordingsOlderThanD.toLong()) < System.currentTimeMillis()
                tooShort || tooOld
            }
            .flatMapSingle { entity: CallLogEntity ->
                ExternalStorage.deleteFile(context, entity.recordFileName)
                // Clears the stored file name after the file is removed, then emits the row id for
                // logging.
                db.callLogDao().updateRecordFileName(entity.id, "")
                    .map { entity.id }
            }
            .subscribe(
                { entityId: Long ->
                    Log.d(TAG, "Deleted call recording for entity with id: $entityId")
                },
                { e ->
                    Log.fail(TAG, "Error occurred while deleting collaboration history", e)
                }
            ).addTo(composite)
    }

    /**
     * Rebuilds on any change among the watched keys, even when the backend choice stays the same.
     * The set of changed keys is ignored.
     */
    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
        repo.destroy()
        repo = create()
    }

    private fun create() : CallLogApi {
        Log.d(TAG, "Creating repo instance")
        val newRepo = when {
            // The !! is backed by isBwOn, which already checked broadWorksModule, a val, for null.
            isBwOn -> BwCallLogDao(settings, broadWorksModule!!)
            isSyncOn -> RemoteSyncRepoImpl(db, remote, settings, rxSettingsOwner)
            else -> LocalDbRepoImpl(db.callLogDao(), db.hardDeleteDao(), settings, rxSettingsOwner)
        }
        // Both cleanups run on every build, including the first one during construction.
        alignDataWithSettings()
        deleteCallRecordingsIfNecessary()
        Log.d(TAG, "${newRepo::class.java.name} repo impl created")
        return newRepo
    }

    fun put(entity: CallLogEntity): Single<Long> = repo.put(entity)

    fun put(entities: MutableList<CallLogEntity>): Single<MutableList<Long>> = repo.put(entities)

    fun updateRecordFileName(id: Long, fileName: String): Single<Int> = repo.updateRecordFileName(id, fileName)

    fun get(id: Long): Maybe<CallLogEntity> = repo.get(id)

    fun getLast(callType: CallType): Maybe<CallLogEntity> = repo.getLast(callType)

    fun getAll(): Flowable<MutableList<CallLogEntity>> = repo.all

    fun delete(entities: MutableList<CallLogEntity>): Single<Unit?> =
        Single.just(Unit).delay(1, TimeUnit.SECONDS).flatMap { repo.delete(entities) }

    fun delete(entity: CallLogEntity): Single<Unit?> = repo.delete(entity)

    fun delete(vararg callTypes: CallType): Single<Unit?> = repo.delete(*callTypes)

    fun deleteAll(): Single<Unit> = repo.deleteAll()

    fun markAllRead(): Completable = repo.markAllRead()

    fun getCountOfUnreadMissedCalls(): Flowable<Int> = repo.countOfUnreadMissedCalls

    fun getUnreadMissedCalls(): Flowable<MutableList<CallLogEntity>> = repo.unreadMissedCalls

    /**
     * Reads repo on each access, so it follows backend swaps.
     */
    val count: Single<Int>
        get() = repo.count

    fun destroy() {
        // clear() disposes running cleanups but leaves the composite usable for later adds.
        composite.clear()
        repo.destroy()
    }
}
