/*
 * Turns changes in call forwarding, service messages, accounts and remote sync state into a single
 * badge descriptor for display. Nine sources are merged and debounced by 100 ms, and each signal
 * that gets through triggers a fresh read of settings and controllers. The emitted value therefore
 * reflects state at evaluation time, not the payload of whatever changed. Rules are checked in a
 * fixed priority: forwarding first, then the unread announcement, then sync failure, else no
 * badge.
 */
package com.lanvino.common.uireusable

import android.app.Application

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.im.remotestorage.xmppsync.XmppSyncUiHelper
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.ssm.SsmController
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.rx.BoolSettingStateFlow
import com.lanvino.common.util.rx.StringSettingStateFlow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.rx2.asFlow

/**
 * The opt-in is required because debounce is marked with FlowPreview.
 */
@OptIn(FlowPreview::class)
class SettingsBadge(
    private val application: Application,
    private val scope: CoroutineScope,
    private val settings: Settings,
    private val accounts: IAccounts,
    private val accountsFlowable: AccountsFlowable,
    private val ssmController: SsmController,
    private val xmppSyncUiHelper: XmppSyncUiHelper,
    private val callLogRemoteStorage: CallLogRemoteStorage
) {
    /**
     * None means no badge, Icon carries a drawable resource id and Text a short label; the last
     * two each pair their visual with a content description string.
     */
    sealed class Descriptor {
        object None : Descriptor()
        data class Icon(val icon: Int, val contentDescription: String) : Descriptor()
        data class Text(val text: String, val contentDescription: String) : Descriptor()
    }

    /**
     * These wrappers are created once per instance in the given scope, and here serve only as
     * change triggers, since the map re-reads the values from settings.
     */
    private val forwardCallsStateFlow = BoolSettingStateFlow(scope, settings, ESetting.ForwardCalls)
    private val forwardToNumberStateFlow = StringSettingStateFlow(scope, settings, ESetting.ForwardToNumber)
    private val featureRemoteSyncStateFlow = BoolSettingStateFlow(scope, settings, ESetting.FeatureRemoteSync)
    private val useCallHistoryStrettoSyncStateFlow =
        BoolSettingStateFlow(scope, settings, ESetting.UseCallHistoryStrettoSync)

    // Every source only signals a change; the badge is then recomputed from current state
    val flow: Flow<Descriptor>
        get() = merge(
            accountsFlowable.stateFlow.map { GenericSignal },
            forwardCallsStateFlow.stateFlow.map { GenericSignal },
            forwardToNumberStateFlow.stateFlow.map { GenericSignal },
            featureRemoteSyncStateFlow.stateFlow.map { GenericSignal },
            useCallHistoryStrettoSyncStateFlow.stateFlow.map { GenericSignal },
            ssmController.enabledStateFlow.map { GenericSignal },
            ssmController.ssmUpdatedSignalStateFlow.map { GenericSignal },
            callLogRemoteStorage.state.asFlow().map { GenericSignal },
            xmppSyncUiHelper.mergedState.asFlow().map { GenericSignal }
        ).debounce(100).map {
            // Forwarding wins only when it is enabled and the number is non-empty; a null number
            // would throw from the !! and end the flow.
            if (settings.getBool(ESetting.ForwardCalls) && settings.getStr(ESetting.ForwardToNumber)!!.isNotEmpty())
                Descriptor.Text(
                    application.getString(R.string.tForwardCallsShort),
                    application.getString(R.string.tForwardCalls)
                )
            else if (ssmController.areSimplifiedServiceMessagesEnabled() && !ssmController.isAnnouncementRead)
                // The "!" badge appears only while simplified service messages are on and the
                // announcement is still unread.
                Descriptor.Text(
                    "!",
                    application.getString(R.string.tManyNewMessages)
                )
            else if (accounts.accounts.isNotEmpty() && settings.getBool(ESetting.FeatureRemoteSync) &&
                (xmppSyncUiHelper.anyConnectionFailing(accounts) ||
                        (settings.getBool(ESetting.UseCallHistoryStrettoSync) &&
                                callLogRemoteStorage.currentState != ERemoteSyncState.Disconnected &&
                                callLogRemoteStorage.currentState != ERemoteSyncState.Connected)))
                // The sync error icon needs at least one account and remote sync on, plus either a
                // failing messaging connection or, with call history sync on, a call log state
                // that is neither Disconnected nor Connected.
                Descriptor.Icon(
                    R.drawable.ic_tab_im_sync_indicator,
                    application.getString(R.string.tRemoteSyncError)
                )
            else
                Descriptor.None
        }
}
