/*
 * Drives three toolbar icons (account status, call-history sync, push) from the accounts stream,
 * the call-log remote sync state and the settings. onCreate must run first: it binds the lateinit
 * image views and hides them. onStart then launches four collectors in the caller's start/stop
 * scope. Each collector combines one source with the menu-update signal and applies the latest
 * value to a view. One flag sets the visibility of all three icons, while each icon's drawable
 * comes from its own mapping, with 0 returned when no icon applies.
 */
package com.lanvino.voip.ui.main.coordinator

import android.util.Log
import android.view.View
import android.widget.ImageView
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.kotlin.collectOnStart
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.shared.getAccountStatusIconForToolbar
import com.lanvino.voip.ui.main.shared.primaryAccountSelectorIsVisible
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.reactive.asFlow
import java.util.concurrent.TimeUnit

class AccountStatusWidget(
    private val callLogRemoteStorage: CallLogRemoteStorage,
    private val accountsFlowable: AccountsFlowable,
    private val settings: ISettingsReader<ESetting>,
) {

    /**
     * Set only in onCreate; if onStart's collectors run before onCreate, reading these throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var iconAccountStatus: ImageView
    private lateinit var iconSyncStatus: ImageView
    private lateinit var iconPushStatus: ImageView

    /**
     * Hides all icons so nothing shows until the first visibility value is collected in onStart.
     */
    fun onCreate(iconAccount: ImageView, iconSync: ImageView, iconPush: ImageView) {
        iconAccountStatus = iconAccount
        iconSyncStatus = iconSync
        iconPushStatus = iconPush

        iconAccountStatus.visibility = View.GONE
        iconSyncStatus.visibility = View.GONE
        iconPushStatus.visibility = View.GONE
    }

    /**
     * combine emits only after both inputs have produced a value, so no icon changes until
     * menuUpdateFlowable emits at least once.
     */
    fun onStart(startStopCoroutineScope: CoroutineScope, menuUpdateFlowable: Flowable<GenericSignal>) {
        Log.d(TAG, "onStart: starts")
        // Launching listeners; each one re-emits whenever the menu is updated
        getPrimaryAccountSelectorVisible().asFlow()
            .combine(menuUpdateFlowable.asFlow()) { visible, _ -> visible }
            .collectOnStart(startStopCoroutineScope) { visible ->
                val visibility = if (visible) View.VISIBLE else View.GONE
                // The three icons share one visibility value, so they appear or disappear
                // together.
                iconAccountStatus.visibility = visibility
                iconSyncStatus.visibility = visibility
                iconPushStatus.visibility = visibility
            }

        getAccountStatusIconFlowable().asFlow()
            .combine(menuUpdateFlowable.asFlow()) { iconRes, _ -> iconRes }
            .collectOnStart(startStopCoroutineScope) { iconRes ->
                iconAccountStatus.setImageResource(iconRes!!)
            }

        getAccountSyncStatusIconResIdFlow()
            .combine(menuUpdateFlowable.asFlow()) { iconRes, _ -> iconRes }
            .collectOnStart(startStopCoroutineScope) { iconRes ->
                iconSyncStatus.setImageResource(iconRes)
            }

        getAccountPushStatus()
            .combine(menuUpdateFlowable.asFlow()) { iconRes, _ -> iconRes }
            .collectOnStart(startStopCoroutineScope) { iconRes ->
                iconPushStatus.setImageResource(iconRes)
            }
    }


    /**
     * The 50 ms debounce collapses bursts of account updates. For example, three updates 10 ms
     * apart yield a single emission 50 ms after the third.
     */
    private fun getPrimaryAccountSelectorVisible(): Flowable<Boolean> {
        return accountsFlowable.flowable
            .observeOn(Schedulers.computation())
            .debounce(50, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map {
                primaryAccountSelectorIsVisible(it.accounts)
            }
    }

    /**
     * No debounce here, so every accounts emission is mapped to an icon on the computation
     * scheduler.
     */
    private fun getAccountStatusIconFlowable(): Flowable<Int> {
        return accountsFlowable.flowable
            .observeOn(Schedulers.computation())
            .map { data -> getAccountStatusIconForToolbar(data) }
    }

    private fun getAccountSyncStatusIconResIdFlow(): Flow<Int> {
        Log.d(TAG, "creating: ${callLogRemoteStorage.currentState}")
        // combineLatest pairs the newest sync state with the newest accounts data and emits
        // nothing until both have emitted. LATEST backpressure keeps only the most recent sync
        // state if downstream lags.
        return Flowables.combineLatest(
            callLogRemoteStorage.state
                .toFlowable(BackpressureStrategy.LATEST)
                .doOnNext { state ->
                    Log.d(TAG, "callLogRemoteStorage: $state")
                }.doOnSubscribe {
                    Log.d(TAG, "callLogRemoteStorage subscribed")
                },
            accountsFlowable.flowable.doOnNext {
                Log.d(TAG, "accountsFlowable: ")
            })
            .debounce(50, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { (syncState, accounts) ->
                Log.d(TAG, "sync icon debug: $syncState ${accounts.primaryAccount?.state}")
                // Without a primary account the sync icon id is 0, whatever the sync state.
                if (accounts.primaryAccount == null) {
                    return@map 0
                }
                // Both the remote-sync feature and call-history sync settings must be on.
                // Connected maps to the registered icon and every other state to the
                // not-registered one; otherwise 0 is returned.
                if (settings.getBool(ESetting.FeatureRemoteSync) && settings.getBool(ESetting.UseCallHistoryStrettoSync)) {
                    return@map if (syncState == ERemoteSyncState.Connected) R.drawable.im_sync_status_registred else R.drawable.im_sync_status_notregistred
                }
                return@map 0
            }.asFlow()

    }

    private fun getAccountPushStatus(): Flow<Int> {
        // Checks PublicPush before LegacyPush, so an account with both channels reports
        // PublicPush's state. With neither channel the result is Unregistered.
        fun getPushState(account: Account): ERegistrationState {
            return if (account.channelExists(ERegistrationChannel.PublicPush)) {
                account.getChannelState(ERegistrationChannel.PublicPush).state
            } else if (account.channelExists(ERegistrationChannel.LegacyPush)) {
                account.getChannelState(ERegistrationChannel.LegacyPush).state
            } else {
                ERegistrationState.Unregistered
            }
        }

        // Unlike the other sources, this chain adds no debounce or observeOn, so the mapping runs
        // on whichever thread the accounts flowable emits on.
        return accountsFlowable.flowable
            .map {
                var accountPushIconResId = 0
                it.primaryAccount?.let { primaryAccount ->
                    val pushStatus = getPushState(primaryAccount)
                    // Branch order sets priority. An empty push server URL gives the transparent
                    // icon even for a disabled account. A disabled account or disabled push gives
                    // the disabled icon before the registration state is checked. Only
                    // RegistrationFailed yields the error icon.
                    accountPushIconResId = when {
                        settings.getStr(ESetting.PushServerUrl).isNullOrEmpty() ->
                            R.drawable.transparent

                        !primaryAccount.isEnabled || !primaryAccount.getBool(EAccountSetting.UsePushNotifications) ->
                            R.drawable.account_status_disabled_push

                        pushStatus == ERegistrationState.RegistrationFailed ->
                            R.drawable.account_status_error_push

                        else -> R.drawable.account_status_registred_push
                    }

                }
                // Stays 0 when there is no primary account.
                accountPushIconResId
            }.asFlow()
    }

    companion object {
        private const val TAG = "AccountStatusWidget"
    }

}
