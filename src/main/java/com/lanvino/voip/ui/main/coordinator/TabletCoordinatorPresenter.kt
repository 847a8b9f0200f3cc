/*
 * Turns account, call, microphone and audio-output events into presenter events for the tablet
 * main screen, and exposes toolbar data as RxJava Flowables. Account observers live from
 * onSubscribe to onUnsubscribe, while the call and phone listeners live from onCreate to
 * onDestroy. Each callback leads to updateAccountInfo, updateMuteButton, updateOutputButton or a
 * direct ACTIVE_CALL_CHANGED event. Those methods fire their events inside offloadLightWork. The
 * mute and output buttons both depend on whether the active call is OUTGOING or ACTIVE, and the
 * output icon also depends on how many distinct output kinds exist.
 */
package com.lanvino.voip.ui.main.coordinator

import android.Manifest
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.core.util.Pair
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.EAudioOutput
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen
import com.lanvino.voip.ui.main.shared.getAccountStatusIconForToolbar
import com.lanvino.voip.ui.main.shared.getAccountStatusTextForToolbar
import com.lanvino.voip.ui.main.shared.primaryAccountSelectorIsVisible
import io.reactivex.Flowable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.concurrent.TimeUnit

class TabletCoordinatorPresenter : MainCoordinatorPresenter() {


    /**
     * Each of these getters reads BriaGraph on every access, so no graph object is captured when
     * the presenter is constructed.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val accountsFlowable: AccountsFlowable
        get() = BriaGraph.accountsFlowable
    private val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    /**
     * Attached here and detached in onUnsubscribe, so account callbacks reach the presenter only
     * while it has a subscriber.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        accounts.attachStateObserver(mAccountsStateObserver)
        accounts.attachChangeObserver(mAccountsChangeObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        accounts.detachChangeObserver(mAccountsChangeObserver)
        accounts.detachStateObserver(mAccountsStateObserver)
    }

    /**
     * Call and phone listeners outlive subscriptions and are removed only in onDestroy, so button
     * updates keep being computed between subscribe cycles.
     */
    override fun onCreate() {
        super.onCreate()
        phoneCtrl.callsApi.addListener(mCallsApiListener)
        // The phone listener is attached weakly, and the mPhoneCtrlListener field is what keeps it
        // reachable for as long as the presenter exists.
        phoneCtrl.observable.attachWeakObserver(mPhoneCtrlListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        phoneCtrl.callsApi.removeListener(mCallsApiListener)
        phoneCtrl.observable.detachObserver(mPhoneCtrlListener)
    }

    val isVoiceMailVisible: Boolean
        get() = !settings.getBool(ESetting.FeatureHideVoiceMailButton)

    /**
     * Recomputes the toolbar icon resource on the computation scheduler for every accounts
     * emission, without the debounce used by the other account streams.
     */
    val accountStatusIcon: Flowable<Int>
        get() = accountsFlowable.flowable
                .observeOn(Schedulers.computation())
                .map { data -> getAccountStatusIconForToolbar(data) }

    fun updateAccountInfo() {
        offloadLightWork {
            firePresenterEvent(AbstractMainCoordinatorPresenter.Events.ACCOUNT_INFO_UPDATED)
        }
    }

    /**
     * Arguments for the account picker. It is limited to the SIP-active filter and marks the
     * current primary account, or uses -1 when there is none.
     */
    val accountSelectData: Bundle
        get() {
            val args = Bundle(2)
            val primaryAccount = accounts.primaryAccount
            args.putSerializable("ACCOUNT_FILTER", AccountSelectScreen.FilterType.FILTER_SIP_ACTIVE)
            args.putInt("ACCOUNT_ID", if (primaryAccount == null) -1 else primaryAccount.id)
            return args
        }

    fun finishAccountSelection(selectedAccount: Account) {
        accounts.primaryAccount = selectedAccount
    }

    /**
     * Does nothing without an active call. If the microphone permission is missing, it asks for it
     * with request code 113 and leaves the mute state unchanged.
     */
    fun toggleMuteState() {
        if (callsApi.activeCall == null) {
            return
        }
        if (PermissionHandler.checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
            if (isMicMuted) {
                callsApi.setMicMuteState(false)
            } else {
                callsApi.setMicMuteState(true)
            }
        } else {
            requestOnePermission(Manifest.permission.RECORD_AUDIO, 113, getString(R.string.tPermissionMicrophone))
        }
    }

    /**
     * Reports muted whenever RECORD_AUDIO is not granted, even if the controller says the
     * microphone is live, so the button never shows an unusable microphone as open.
     */
    protected val isMicMuted: Boolean
        get() {
            val bMicPermission = PermissionHandler.checkPermission(context, Manifest.permission.RECORD_AUDIO)
            return phoneCtrl.isMicrophoneMuted || !bMicPermission
        }

    val callsApi: CallsApiImpl
        get() = phoneCtrl.callsApi


    /**
     * Counts raw device entries, which can be more than getSupportedOutputDevices().size when
     * several entries map to the same EAudioOutput.
     */
    fun countOutputDevices(): Int {
        return phoneCtrl.availableOutputDevices.size
    }


    fun toggleSpeaker() {
        callsApi.toggleSpeakerByUser()
    }

    /**
     * Because an EnumSet holds each constant once, entries that map to the same EAudioOutput
     * collapse to a single member.
     */
    fun getSupportedOutputDevices(): EnumSet<EAudioOutput> {
        val devices = phoneCtrl.availableOutputDevices
        val supported = EnumSet.noneOf(EAudioOutput::class.java)
        for (mi in devices) {
            val o = EAudioOutput.findByMediaInfo(mi)
            supported.add(o)
        }
        return supported
    }

    fun getActiveOutputDevice(): EAudioOutput {
        return EAudioOutput.findByMediaInfo(phoneCtrl.phoneAudioOutput)
    }

    /**
     * Only registration state changes refresh account info, and channel-level changes are ignored.
     */
    private val mAccountsStateObserver = object : IAccountsStateObserver {

        override fun onStateChanged(account: Account, state: ERegistrationState) {
            updateAccountInfo()
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    private val mAccountsChangeObserver = IAccountsChangeObserver { updateAccountInfo() }
    private val mPhoneCtrlListener = object : PhoneObserverAdapter() {
        override fun onMicrophoneMuteChanged() {
            onInputChanged(phoneCtrl.isMicrophoneMuted)
        }
    }
    private val mCallsApiListener = object : CallsApiAdapter() {
        override fun onOutputChanged(output: EPhoneAudioOutput) {
            this@TabletCoordinatorPresenter.onOutputChanged(output)
        }

        // A change of active call and the end of a call raise the same event, so listeners re-read
        // call state either way.
        override fun onActiveCallChanged(newActiveCall: CallInfo) {
            firePresenterEvent(AbstractMainCoordinatorPresenter.Events.ACTIVE_CALL_CHANGED)
        }

        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            firePresenterEvent(AbstractMainCoordinatorPresenter.Events.ACTIVE_CALL_CHANGED)
        }
    }

    fun onInputChanged(microphoneIsMuted: Boolean) {
        if (BriaGraph.clientConfig.isDebugMode) {
            debug("Media info changed: microphoneIsMuted is $microphoneIsMuted")
        }
        updateMuteButton()
    }

    fun onOutputChanged(output: EPhoneAudioOutput) {
        if (BriaGraph.clientConfig.isDebugMode) {
            debug("Output is $output")
        }
        updateMuteButton()
        updateOutputButton()
    }

    /**
     * inCall is true only for OUTGOING or ACTIVE calls. The event carries the pair (inCall,
     * isMicMuted), for example (false, true) when idle with the permission denied.
     */
    fun updateMuteButton() {
        offloadLightWork {
            val activeCall = callsApi.activeCall
            val inCall = activeCall != null && (activeCall.state == CallInfo.ECallState.OUTGOING || activeCall.state == CallInfo.ECallState.ACTIVE)
            firePresenterEvent(AbstractMainCoordinatorPresenter.Events.MUTE_BUTTON_UPDATED, androidx.core.util.Pair<Boolean, Boolean>(inCall, isMicMuted))
        }
    }

    /**
     * The pair is (audioOutputState, audioOutputIcon), and both are evaluated when the offloaded
     * block runs, not when this method is called.
     */
    fun updateOutputButton() {
        offloadLightWork {
            firePresenterEvent(AbstractMainCoordinatorPresenter.Events.OUTPUT_BUTTON_UPDATED, androidx.core.util.Pair<Boolean, Drawable>(audioOutputState, audioOutputIcon))
        }
    }

    /**
     * Chooses the output button icon from the number of distinct output kinds, the active device
     * and the speaker mute state.
     */
    private val audioOutputIcon: Drawable
        get() {
            val supported = getSupportedOutputDevices()
            var activeDevice = getActiveOutputDevice()
            val hasSpeaker = supported.contains(EAudioOutput.SPEAKER)
            val activeSpeaker = activeDevice == EAudioOutput.SPEAKER
            val drawable: Drawable
            // With at most one output kind, no OUTGOING or ACTIVE call gives a ColorDkGary
            // contrast icon, a muted speaker gives a ColorNavBar contrast icon, and otherwise a
            // plain ColorSelection icon is used.
            if (supported.size <= 1) {
                var setting: ESetting = if (phoneCtrl.isSpeakerMuted) ESetting.ColorNavBar else ESetting.ColorSelection
                if (!audioOutputState) {
                    setting = ESetting.ColorDkGary
                }

                drawable = if (setting == ESetting.ColorSelection) activeDevice.loadPlainIcon(context, setting, BriaGraph.coloring, settings)
                else activeDevice.loadContrastIcon(context, setting, BriaGraph.coloring, settings)
            } else if (supported.size == 2 && hasSpeaker) {
                val isActiveBuiltInReceiver = activeSpeaker
                // speaker and earpiece only: the speaker icon acts as a toggle
                if (supported.contains(EAudioOutput.EARPIECE)) {
                    activeDevice = EAudioOutput.SPEAKER
                }
                val isEnabledBuiltInReceiver = isActiveBuiltInReceiver && !phoneCtrl.isSpeakerMuted

                drawable = if (isEnabledBuiltInReceiver)
                    activeDevice.loadPlainIcon(context, ESetting.ColorSelection, BriaGraph.coloring, settings)
                else activeDevice.loadContrastIcon(context, ESetting.ColorNavBar, BriaGraph.coloring, settings)

            } else {
                // Three or more kinds, or two without a speaker, use the spinner icon, which shows
                // a choice of devices rather than a toggle.
                drawable = activeDevice.loadContrastSpinnerIcon(context, ESetting.ColorNavBar, BriaGraph.coloring, settings)
            }
            return drawable
        }

    /**
     * Same test as inCall in updateMuteButton, so the output button is enabled under exactly the
     * same call states as the mute button.
     */
    private val audioOutputState: Boolean
        get() {
            val activeCall = callsApi.activeCall
            return activeCall != null && (activeCall.state == CallInfo.ECallState.OUTGOING || activeCall.state == CallInfo.ECallState.ACTIVE)
        }

    /**
     * The second argument is true here, and toggleSpeaker uses a separate user-initiated path.
     */
    fun setOutputDevice(device: EPhoneAudioOutput) {
        callsApi.setOutputDevice(device, true)
    }

    /**
     * Broader than audioOutputState: a call in any state other than ENDED counts as in call here,
     * even when the buttons treat it as not in call.
     */
    val isNotInCall: Boolean
        get() {
            val activeCall = callsApi.activeCall
            return activeCall == null || activeCall.state == CallInfo.ECallState.ENDED
        }

    /**
     * A 50 ms debounce means a burst of account updates produces only the last value, which is
     * mapped on the computation scheduler.
     */
    val primaryAccountSelectorVisible: Flowable<Boolean>
        get() = accountsFlowable.flowable
                .observeOn(Schedulers.computation())
                .debounce(50, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { x ->
                    primaryAccountSelectorIsVisible(x.accounts)
                }

    /**
     * Emits an empty string when there is no primary account or its name setting is null, so
     * subscribers never receive null.
     */
    val primaryAccountName: Flowable<String>
        get() = accountsFlowable.flowable
                .observeOn(Schedulers.computation())
                .debounce(50, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { x ->
                    val account = x.primaryAccount
                    var name = account?.getStr(EAccountSetting.AccountName)
                    if (name == null) {
                        name = ""
                    }
                    name
                }

    /**
     * combineLatest waits until both accounts and network events have emitted once, then pairs the
     * latest of each. onBackpressureLatest keeps only the newest pair if the debounced stream is
     * consumed slowly.
     */
    val accountStatus: Flowable<String>
        get() = Flowable
                .combineLatest(accountsFlowable.flowable, networkStateReceiver.networkEventFlowable,
                        BiFunction<AccountsFlowable.Data, NetworkStateReceiver.NetworkEvent, kotlin.Pair<AccountsFlowable.Data, NetworkStateReceiver.NetworkEvent>> { d, n -> kotlin.Pair(d, n) })
                .observeOn(Schedulers.computation())
                .debounce(50, TimeUnit.MILLISECONDS, Schedulers.computation())
                .onBackpressureLatest()
                .map { (d, n) ->
                    val resolver = { resId: Int? -> getString(resId!!) }
                    getAccountStatusTextForToolbar(resolver, settings, n.networkType, d)
                }


}
