package com.lanvino.common.controller.calllog.remote

import android.content.Context
import com.counterpath.sdk.SipRemoteSyncApi
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.util.EnumSet

/**
 * The call history sync service. While remote sync is on (FeatureRemoteSync and UseCallHistoryStrettoSync), there
 * is an account to sync and the SDK is up ([syncApi]), a [Module] keeps the local call log and the server in step;
 * it is built anew when one of its settings or the accounts change. Without one, local changes are not sent.
 */
class CallLogRemoteStorage(
    private val context: Context,
    private val settings: Settings,
    private val accounts: IAccounts,
    private val db: CallLogDatabase,
    private val backgroundOrForeground: BackgroundOrForegroundObservable,
    syncApi: Observable<SipRemoteSyncApi>
) : ISettingsObserver, IAccountsChangeObserver {

    private val stateSubject = BehaviorSubject.createDefault(ERemoteSyncState.Disconnected)

    /** The connection state: the current one first, then each change. */
    val state: Observable<ERemoteSyncState> = stateSubject.distinctUntilChanged()

    val currentState: ERemoteSyncState get() = stateSubject.value!!

    private var api: SipRemoteSyncApi? = null
    @Volatile private var module: Module? = null
    private var moduleState: Disposable? = null

    init {
        settings.attachWeakObserver(this, EnumSet.of(ESetting.FeatureRemoteSync, ESetting.UseCallHistoryStrettoSync,
            ESetting.CallHistoryStrettoSyncUrl, ESetting.CallHistoryStrettoSyncPassword, ESetting.CollaborationEnabled,
            ESetting.FeatureCollaboration))
        accounts.attachChangeObserver(this)
        syncApi.subscribe { api = it; rebuild() }
    }

    @Synchronized
    private fun rebuild() {
        moduleState?.dispose()
        module?.dispose()
        module = null
        stateSubject.onNext(ERemoteSyncState.Disconnected)
        val api = api ?: return
        val on = settings.getBool(ESetting.FeatureRemoteSync) && settings.getBool(ESetting.UseCallHistoryStrettoSync)
        // The module syncs the non-temporary SIP accounts and, with collaboration, the conference account; it cannot
        // be built for none.
        val anyAccount = accounts.getAccounts { it.type == EAccountType.Sip && !it.isTemporary }.isNotEmpty() ||
            settings.getBool(ESetting.CollaborationEnabled) && settings.getBool(ESetting.FeatureCollaboration)
        if (!on || !anyAccount) return
        module = Module(api, backgroundOrForeground, accounts, settings, db.callLogDao(), db.hardDeleteDao(), db.syncDao(), context)
            .also { moduleState = it.state.subscribe(stateSubject::onNext) }
    }

    override fun onSettingsChanged(changedSettings: Set<ESetting>) = rebuild()

    override fun onAccountsChanged(changes: AccountsChangeInfo) = rebuild()

    /**
     * Runs [action] on the module's thread and waits for it, so that the server's answer to a request it sends is
     * handled after it has stored the request's sync row.
     */
    private fun onModule(action: Module.() -> Unit) {
        val module = module ?: return
        Completable.fromAction { module.action() }.subscribeOn(module.scheduler).blockingAwait()
    }

    fun add(id: Long) = onModule { add(id) }

    fun add(ids: List<Long>) = onModule { add(ids) }

    fun deleteEntity(id: Long) = onModule { remove(id) }

    fun deleteEtities(ids: List<Long>) = onModule { remove(ids) }

    fun markAsSeen(ids: List<Long>) = onModule { markAsSeen(ids) }
}
