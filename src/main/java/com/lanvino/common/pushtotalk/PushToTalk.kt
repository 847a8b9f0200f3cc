/*
 * Derives push-to-talk's on state and its sub-features from the settings, the overlay permission
 * and the network. Each sub-feature getter reads the settings on every call and is false whenever
 * push-to-talk itself is off, so turning it off turns them all off. Only the on state and the
 * call-head setting are also offered as state flows.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.rx.BoolSettingStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Push-to-talk as provisioned: on while FeaturePushToTalk and PushToTalkEnabled are. Channels, one-to-one sessions,
 * the call head and the PTT-only mode (the app as a PTT device, without its settings) each have their own setting;
 * the call head also needs the overlay permission.
 */
class PushToTalk(
    scope: CoroutineScope,
    private val settings: Settings,
    private val permissionChecker: PermissionChecker,
    private val networkStateReceiver: NetworkStateReceiver
) {
    /**
     * Started eagerly in scope, with isEnabled read now as its first value, so it holds a current
     * value before anyone collects it. combine waits for both setting flows before it emits.
     */
    val isEnabledStateFlow: StateFlow<Boolean> = combine(
        BoolSettingStateFlow(scope, settings, ESetting.FeaturePushToTalk).stateFlow,
        BoolSettingStateFlow(scope, settings, ESetting.PushToTalkEnabled).stateFlow
    ) { feature, enabled -> feature && enabled }.stateIn(scope, SharingStarted.Eagerly, isEnabled)

    val isEnabled: Boolean
        get() = settings.getBool(ESetting.FeaturePushToTalk) && settings.getBool(ESetting.PushToTalkEnabled)

    val pttOnly: Boolean
        get() = isEnabled && settings.getBool(ESetting.PttOnly)

    val areChannelsEnabled: Boolean
        get() = isEnabled && settings.getBool(ESetting.PttChannelsEnabled)

    val isOneToOneEnabled: Boolean
        get() = isEnabled && settings.getBool(ESetting.PttOneToOneEnabled)

    val pttCallHeadsAllowedStateFlow: StateFlow<Boolean> = BoolSettingStateFlow(scope, settings, ESetting.PttCallHeadsAllowed).stateFlow

    /**
     * The overlay permission is read on every call, so a grant or revoke made outside the app is
     * seen on the next check.
     */
    val canShowCallHeads: Boolean
        get() = isEnabled && settings.getBool(ESetting.PttCallHeadsAllowed) && permissionChecker.specialPermissions.canDrawOverlays()

    sealed class NetworkConnectionSupportsPtt {
        object Yes : NetworkConnectionSupportsPtt()
        class No(val messageId: Int) : NetworkConnectionSupportsPtt()
    }

    /**
     * Only whether there is any active network counts. With none, the answer carries the message
     * to show.
     */
    fun getNetworkConnectionTypeSupportsPtt(): NetworkConnectionSupportsPtt =
        if (networkStateReceiver.activeNetworkEvent.hasNetwork) NetworkConnectionSupportsPtt.Yes
        else NetworkConnectionSupportsPtt.No(R.string.tPttNoNetworkConnection)
}
