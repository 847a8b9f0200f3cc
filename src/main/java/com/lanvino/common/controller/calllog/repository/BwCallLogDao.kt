/*
 * Keeps a call log in memory that mirrors a BroadWorks XSI server, behind the CallLogApi
 * interface. The put methods and getAll start a background reload. A successful reload replaces
 * the map and pushes a list sorted by descending id through a serialized subject, and getAll
 * merges that stream with a snapshot of the current map. Deletes first trim the map and publish
 * the result, then send server requests through whichever service the last successful load used;
 * if a request fails, a reload runs instead. Unread missed-call state lives in
 * BwMissedCallStorage, which is refreshed each time the list changes locally or a load succeeds.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ConcurrentHashMap

class BwCallLogDao(private val settings: Settings,
                   private val broadWorksModule: BroadworksModule
) : CallLogApi {

    /**
     * Set by each load and read by deleteDataFromServerObservable to pick the delete call; it
     * stays NONE until a load succeeds and returns to NONE after a failed one.
     */
    private var mCurrentServiceApi = ServiceApi.NONE
    /**
     * Keyed by entity id; written by reloads on io threads while callers read it, and a successful
     * load replaces its contents wholesale.
     */
    private val mAllDataMap = ConcurrentHashMap<Long, CallLogEntity>()
    /**
     * Serialized because onNext is called from several io-thread subscriptions that may run at the
     * same time.
     */
    private val mGetAllSubject: Subject<List<CallLogEntity>> = PublishSubject.create<List<CallLogEntity>>().toSerialized()
    /**
     * With LATEST, a slow getAll consumer skips intermediate lists and receives only the newest
     * one.
     */
    private val mGetAllFlowable = mGetAllSubject.toFlowable(BackpressureStrategy.LATEST)
    /**
     * Holds the in-flight server deletes; clear() in deleteAll and destroy disposes them, and the
     * container stays usable afterwards.
     */
    private var mDeleteDataFromServerDisposable = CompositeDisposable()
    private val mMissedCallStorage = BwMissedCallStorage(settings)

    /**
     * Only one reload runs at a time, because each new request disposes the previous one before
     * subscribing.
     */
    private var mLoadDataFromServerDisposable: Disposable? = null

    /**
     * The entities are not stored; the call only restarts the server reload, and its result
     * reaches getAll subscribers. The returned list is always [0] whatever the input.
     */
    override fun put(entities: List<CallLogEntity>): Single<List<Long>> {

        // update server data and rise event
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable().subscribeOn(Schedulers.io()).subscribe(
            { mGetAllSubject.onNext(it) },
            { Log.fail(TAG, "Load data from server error", it) },
            { Log.i(TAG, "Load data from server complete") }
        )

        return Single.just(listOf(0L))
    }

    /**
     * Same as the list overload: it triggers a reload and returns the constant 0.
     */
    override fun put(entity: CallLogEntity): Single<Long> {

        // update server data and rise event
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable().subscribeOn(Schedulers.io()).subscribe(
            { mGetAllSubject.onNext(it) },
            { Log.fail(TAG, "Load data from server error", it) },
            { Log.i(TAG, "Load data from server complete") }
        )

        return Single.just(0L)
    }

    override fun updateRecordFileName(id: Long, fileName: String): Single<Int> {
        // record file names are not supported
        return Single.just(0)
    }

    /**
     * Maybe.fromCallable completes empty when the map has no entry for the id.
     */
    override fun get(id: Long): Maybe<CallLogEntity> =
        Maybe.fromCallable { mAllDataMap[id] }


    /**
     * Because the list is sorted newest id first, firstOrNull returns the highest-id entry of the
     * given type.
     */
    override fun getLast(callType: CallType): Maybe<CallLogEntity> =
        Maybe.fromCallable { toSortedList(mAllDataMap).firstOrNull { it.callType == callType } }


    override fun getAll(): Flowable<List<CallLogEntity>> {

        // update server data and rise event
        mLoadDataFromServerDisposable?.dispose()
        // Unlike put, this reload sends errors into the subject with onError instead of only
        // logging them.
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { mGetAllSubject.onNext(it) },
                { mGetAllSubject.onError(it) }
            )

        // return an observable which deliver the last version of
        // all data and deliver further updates
        return mGetAllFlowable
            .mergeWith(Flowable.fromCallable { toSortedList(mAllDataMap) })
            .subscribeOn(Schedulers.io())
    }

    override fun delete(entities: List<CallLogEntity>): Single<Unit> {
        // Local removal happens first, so subscribers see the change before any server round trip.
        entities.forEach { mAllDataMap.remove(it.id) }

        toSortedList(mAllDataMap)
            .also { mMissedCallStorage.update(it) }
            .also { mGetAllSubject.onNext(it) }

        entities.forEach {
            // One request per entity, with the call type ordinal as status and the server-side
            // externalId. If a request fails, onErrorResumeNext reloads from the server, so the
            // published list comes from the server again. For example, deleting three entries
            // issues three requests, and each success emits the current map.
            mDeleteDataFromServerDisposable += deleteDataFromServerObservable(callStatus = it.callType.ordinal, bwCallLogId = it.externalId)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(loadDataFromServerObservable())
                .subscribe(
                    { mGetAllSubject.onNext(it) },
                    { Log.fail(TAG, "Delete data error", it) }
                )
        }
        // Returns at once; server results arrive only through the getAll stream.
        return Single.just(Unit)
    }

    override fun delete(callTypes: Array<CallType>): Single<Unit> {
        // filterValues builds a new map before clear() runs, so the kept entries survive the clear
        // and are put back.
        mAllDataMap
            .filterValues { !callTypes.contains(it.callType) }
            .also {
                mAllDataMap.clear()
                mAllDataMap.putAll(it)
            }

        toSortedList(mAllDataMap)
            .also { mMissedCallStorage.update(it) }
            .also { mGetAllSubject.onNext(it) }

        // One request per type with no id; bwCallLogId keeps its default "".
        callTypes.forEach { type ->
            mDeleteDataFromServerDisposable += deleteDataFromServerObservable(callStatus = type.ordinal)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(loadDataFromServerObservable())
                .subscribe(
                    { mGetAllSubject.onNext(it) },
                    { Log.fail(TAG, "Delete data by $type error", it) }
                )
        }

        return Single.just(Unit)
    }

    override fun delete(entity: CallLogEntity): Single<Unit> {
        // The Single returned by the list overload is discarded, which is harmless because that
        // overload does its work eagerly and returns a constant.
        delete(listOf(entity))
        return Single.just(Unit)
    }

    override fun deleteAll(): Single<Unit> {
        mAllDataMap.clear()
        toSortedList(mAllDataMap)
            .also { mMissedCallStorage.update(it) }
            .also { mGetAllSubject.onNext(it) }

        // Cancels any per-entity or per-type deletes still running before the delete-all request
        // is sent with the default id "" and status -1.
        mDeleteDataFromServerDisposable.clear()
        mDeleteDataFromServerDisposable += deleteDataFromServerObservable()
            .subscribeOn(Schedulers.io())
            .onErrorResumeNext(loadDataFromServerObservable())
            .subscribe(
                { mGetAllSubject.onNext(it) },
                { Log.fail(TAG, "Delete all data error", it) }
            )
        return Single.just(Unit)
    }

    /**
     * The work runs only when the Completable is subscribed.
     */
    override fun markAllRead(): Completable =
        Completable.fromCallable { mMissedCallStorage.markAllRead() }

    override fun getCountOfUnreadMissedCalls(): Flowable<Int> =
        mMissedCallStorage.getCountOfUnreadMissedCalls()

    override fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> =
        mMissedCallStorage.getUnreadMissedCalls()


    /**
     * Single.just reads the size when this method is called, not when the Single is subscribed.
     */
    override fun getCount(): Single<Int> = Single.just(mAllDataMap.size)

    /**
     * Drops pending server work and cached data; the subject itself is not completed.
     */
    override fun destroy() {
        mDeleteDataFromServerDisposable.clear()
        mLoadDataFromServerDisposable?.dispose()
        mAllDataMap.clear()
    }

    /**
     * Emits exactly one list. The list is empty when BroadWorks is not fully enabled, when neither
     * call log service is supported or when any step throws, and in those cases the map and the
     * missed-call storage are left unchanged.
     */
    private fun loadDataFromServerObservable(): Observable<List<CallLogEntity>> = Observable.fromCallable {

        // Set when no usable service exists or loading failed; it blocks replacing the map and
        // publishing.
        var criticalServiceError = false

        mutableListOf<CallLogEntity>().also { list ->

            // Load data from server only if the application support of BroadWorks module
            if (broadWorksModule.isBroadworksFullEnabled == true) {
                try {

                    // Actual credentials for the XSI server
                    val bwAccount = broadWorksModule.getBWAccount()!!
                    // The !! operators throw if the account, the credentials or the server URL is
                    // missing, and the outer catch turns that into NONE and an empty result.
                    val userName = bwAccount.getStr(EAccountSetting.BwUserName)!!
                    val userPassword = bwAccount.getStr(EAccountSetting.BwPassword)!!
                    val serverUrl = settings.getStr(ESetting.BroadWorksXsiServer)!!

                    // Basic/Enhanced call log container
                    var logs: ConcurrentHashMap<Long, CallLogEntity> = ConcurrentHashMap()

                    val enhanced = broadWorksModule.isServiceSupported("Enhanced Call Logs")
                    val basic = broadWorksModule.isServiceSupported("Basic Call Logs")
                    // When both services are supported, Enhanced is tried first and Basic is the
                    // fallback; if Basic also throws, the outer catch handles it.
                    if (enhanced && basic) {
                        try {
                            // Try to load Enhanced logs firstly
                            logs = BroadWorksObjectConversion.toCallLogEntityMap(
                                BroadWorksConnectionManager.loadEnhancedCallLogs(userName, userPassword, serverUrl), bwAccount)

                            mCurrentServiceApi = ServiceApi.ENHANCED
                        } catch (e: Exception) {
                            Log.w(TAG, "Load Enhanced call logs failed [${e.message}], try to switch to Basic call logs")
                            // Try to load Basic logs if Enhanced service failed
                            logs = BroadWorksObjectConversion.toCallLogEntityMap(
                                BroadWorksConnectionManager.loadBasicCallLogs(userName, userPassword, serverUrl), bwAccount)

                            mCurrentServiceApi = ServiceApi.BASIC
                        }
                    } else if (enhanced) {
                        // Load logs from EnhancedCallLogs service
                        logs = BroadWorksObjectConversion.toCallLogEntityMap(
                            BroadWorksConnectionManager.loadEnhancedCallLogs(userName, userPassword, serverUrl), bwAccount)

                        mCurrentServiceApi = ServiceApi.ENHANCED
                    } else if (basic) {
                        // Load logs from BasicCallLogs service only
                        logs = BroadWorksObjectConversion.toCallLogEntityMap(
                            BroadWorksConnectionManager.loadBasicCallLogs(userName, userPassword, serverUrl), bwAccount)

                        mCurrentServiceApi = ServiceApi.BASIC
                    } else {
                        // Neither service is supported, so deletes are later only logged as
                        // unavailable.
                        mCurrentServiceApi = ServiceApi.NONE
                        criticalServiceError = true
                    }

                    if(!criticalServiceError) {
                        // The map is replaced only after a full successful fetch, so a failed load
                        // keeps the previous entries.
                        mAllDataMap.clear()
                        mAllDataMap.putAll(logs)
                    }

                } catch (e: Exception) {
                    // Catches credential, network and conversion failures alike.
                    Log.e(TAG, "ERROR", e)
                    criticalServiceError = true
                    mCurrentServiceApi = ServiceApi.NONE
                }

                // On success the storage recounts missed calls from the fresh sorted list.
                if(!criticalServiceError) {
                    list.addAll(toSortedList(mAllDataMap))
                    mMissedCallStorage.update(list)
                }
            }
        }
    }

    /**
     * With the defaults "" and -1 the request names no specific record or status, as deleteAll
     * uses it. After the server call it emits the current sorted map, and errors are rethrown so
     * that callers can fall back to a reload.
     */
    private fun deleteDataFromServerObservable(bwCallLogId: String = "", callStatus: Int = -1): Observable<List<CallLogEntity>> {
        return Observable.fromCallable {

            // Delete data on server only if the application support of BroadWorks module
            if (broadWorksModule.isBroadworksFullEnabled) {
                try {

                    // Actual credentials for the XSI server
                    val bwAccount = broadWorksModule.getBWAccount()!!
                    val userName = bwAccount.getStr(EAccountSetting.BwUserName)!!
                    val userPassword = bwAccount.getStr(EAccountSetting.BwPassword)!!
                    val serverUrl = settings.getStr(ESetting.BroadWorksXsiServer)!!

                    // Uses the API chosen by the last load; when that is NONE, nothing is sent and
                    // the current list is still emitted.
                    when (mCurrentServiceApi) {
                        ServiceApi.NONE ->
                            Log.w(TAG, "Failed to delete call log [status=$callStatus, id=$bwCallLogId] - service unavailable!")
                        ServiceApi.BASIC ->
                            BroadWorksConnectionManager.deleteBasicCallLog(callStatus, bwCallLogId, userName, userPassword, serverUrl)
                        ServiceApi.ENHANCED ->
                            BroadWorksConnectionManager.deleteEnhancedCallLog(callStatus, bwCallLogId, userName, userPassword, serverUrl)
                    }
                } catch (e: Exception) {
                    Log.fail(TAG, "Failed to delete call log [status=$callStatus, id=$bwCallLogId] - error", e)
                    throw e
                }
            }

            toSortedList(mAllDataMap)
        }
    }

    /**
     * Sorts newest id first; for example, ids 3, 7 and 5 come out as 7, 5, 3.
     */
    private fun toSortedList(map: Map<Long, CallLogEntity>): List<CallLogEntity> = map.values.sortedByDescending { it.id }

    /**
     * Which XSI call log service the last load used.
     */
    private enum class ServiceApi { NONE, BASIC, ENHANCED }

    companion object {
        private const val TAG = "BwCallLogDao"
    }
}
