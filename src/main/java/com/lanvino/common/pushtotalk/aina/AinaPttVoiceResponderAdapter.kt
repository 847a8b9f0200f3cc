/*
 * Connects an Aina push-to-talk accessory to the app's PTT conversations. One Rx pipeline combines
 * the PTT-enabled flag with the provisioned implementation setting and, after a one-second
 * debounce, stops, swaps or starts one of three responder implementations. Another maps each
 * conversation session to an LED color and sends it to whichever implementation is current,
 * keeping the last color for one that starts later. The running implementation reports pressed
 * buttons through one shared observer, which routes them to emergency handling or to hold and
 * release of a conversation.
 */
package com.lanvino.common.pushtotalk.aina

import android.Manifest
import android.os.Build

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.pushtotalk.getAinaLedColor
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttDebug
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.IntSettingStateFlow

import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.rx2.asObservable

/**
 * The subscriptions are created in property initializers, so building the adapter starts every
 * pipeline. The three responder instances are held for the adapter's lifetime and swapped between,
 * never recreated.
 */
class AinaPttVoiceResponderAdapter(private val scope: CoroutineScope,
                                   private val settings: Settings,
                                   private val systemServices: SystemServices,
                                   private val ainaPttVoiceResponderBespokeLe: AinaPttVoiceResponderBespokeLe,
                                   private val ainaPttVoiceResponderSpp: AinaPttVoiceResponderSpp,
                                   private val ainaPttVoiceResponderRxLe: AinaPttVoiceResponderRxLe,
                                   private val pushToTalk: PushToTalk,
                                   private val pttConversations: PttConversations,
                                   private val pttDebug: PttDebug,
                                   private val permissionsObservable: PermissionsObservable,
                                   /** Invoked when the emergency button is pressed. */
                                   private val handleEmergencyButton: () -> Unit) {

    /**
     * Returned by deviceIsPaired; PermissionMissing can only occur on Android 12 (S) and later.
     */
    enum class DeviceIsPaired {
        /** Missing BLUETOOTH_CONNECT permission. */
        PermissionMissing,
        No,
        Yes
    }

    /**
     * The same observer is passed to every start call, so whichever implementation runs feeds the
     * same debug state and button handling.
     */
    private val ainaPttVoiceResponderObserver = object : IAinaPttVoiceResponder.IObserver {
        override fun stateChanged(state: String) {
            Log.d(TAG, "New state: $state")
            pttDebug.setAinaState(state)
        }

        override fun buttonsPressedChanged(buttons: Set<IAinaPttVoiceResponder.Button>) {
            handleAinaButtons(buttons)
        }
    }

    // Currently running implementation instance.
    @Volatile
    private var implementation: IAinaPttVoiceResponder? = null

    /**
     * Exposes the provisioning setting as a flow, so changing it later switches implementation
     * through responderControl without recreating the adapter.
     */
    private val ainaImplementationStateFlow = IntSettingStateFlow(scope, settings, ESetting.PttAinaImplementation)

    /**
     * Last color sent from the session pipeline, replayed after each start; null until the first
     * session emission.
     */
    @Volatile
    private var currentLedColor: IAinaPttVoiceResponder.Led? = null

    /**
     * Only distinct colors are passed on, and only the last one within 100 ms reaches the device.
     * A color arriving while no implementation is chosen is kept and applied once one starts.
     */
    private val ledColorDisposable = pttConversations.sessionObservable
        .map(::getAinaLedColor)
        .distinctUntilChanged()
        .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
        .subscribe({ ledColor -> colorizeLed(ledColor) },
            { error -> Log.fail(TAG, error) }
        )

    /**
     * Manages the current Aina Ptt Voice Responder implementation.
     */
    private val responderControl = Observables.combineLatest(
        pushToTalk.isEnabledStateFlow.asObservable(),
        ainaImplementationStateFlow.stateFlow.asObservable().map(AinaPttVoiceResponderImplementation::fromProvisionedValue))
        .distinctUntilChanged()
        // Debounce rapid PttEnabled changes.
        .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
        .subscribe(
            { (pttEnabled, ainaPttVoiceResponderImplementation) -> startOrStopResponder(ainaPttVoiceResponderImplementation, pttEnabled) },
            { error -> Log.fail(TAG, error) })

    /**
     * Only grants (true) pass; a grant arriving before any implementation is chosen is dropped.
     */
    private val locationPermissionDisposable = permissionsObservable.accessFineLocation
        .filter { it }
        .subscribe(
            { implementation?.locationPermissionGranted() },
            { error -> Log.fail(TAG, error) })
    private val bluetoothScanPermissionDisposable = permissionsObservable.bluetoothScan
        .filter { it }
        .subscribe(
            { implementation?.bluetoothPermissionGranted() },
            { error -> Log.fail(TAG, error) })

    /**
     * Example: Spp is selected while BespokeLe is current and PTT is enabled. BespokeLe is
     * stopped, Spp becomes current, starts with the shared observer and then receives the stored
     * LED color. With PTT disabled the current implementation is only stopped.
     */
    private fun startOrStopResponder(ainaPttVoiceResponderImplementation: AinaPttVoiceResponderImplementation, start: Boolean) {
        val newImplementation: IAinaPttVoiceResponder = when (ainaPttVoiceResponderImplementation) {
            AinaPttVoiceResponderImplementation.BespokeLe -> ainaPttVoiceResponderBespokeLe
            AinaPttVoiceResponderImplementation.Spp -> ainaPttVoiceResponderSpp
            AinaPttVoiceResponderImplementation.RxLe -> ainaPttVoiceResponderRxLe
        }
        Log.i(TAG, "Using implementation: ${newImplementation::class.java.simpleName}")
        pttDebug.setAinaDriver(newImplementation.javaClass.simpleName)

        // The implementations are fixed instances, so this is true only when the selection
        // changed; a repeated selection is not stopped before being started again.
        if (newImplementation != implementation) {
            implementation?.stop()
            implementation = newImplementation
        }
        // The stored color is sent after start, so a color that arrived while nothing ran, or
        // before this start, still reaches the device.
        if (start) {
            implementation?.start(ainaPttVoiceResponderObserver)
            currentLedColor?.let { implementation?.colorLed(it) }
        } else {
            implementation?.stop()
        }
    }

    /** Does nothing; creating the instance sets up the subscriptions. */
    fun ensureStarted() {}

    /**
     * Stores first so a later start can replay the color; runs on the computation scheduler used
     * by the debounce.
     */
    private fun colorizeLed(color: IAinaPttVoiceResponder.Led) {
        Log.d(TAG, "Setting $color as LED color.")
        currentLedColor = color
        implementation?.colorLed(color)
    }

    /**
     * The whole set of pressed buttons is evaluated each time. {EMERGENCY, PTT1} only triggers the
     * emergency callback and skips hold, release and the MULTI check. {PTT2, MULTI} holds, then
     * logs. An empty set counts as release, so letting go of every button ends the hold.
     */
    fun handleAinaButtons(buttons: Set<IAinaPttVoiceResponder.Button>) {
        Analytics.HardButton.logAina(buttons)
        pttDebug.setAinaButtons(buttons)

        if (buttons.contains(IAinaPttVoiceResponder.Button.EMERGENCY)) {
            Log.i(TAG, "Handling emergency button.")
            handleEmergencyButton()
            return
        } else if (buttons.intersect(setOf(IAinaPttVoiceResponder.Button.PTT1, IAinaPttVoiceResponder.Button.PTT2)).any()) {
            pttConversations.handleHardButtonHold(PttConversations.UserEngagementForm.AinaHardButton)
        } else {
            pttConversations.handleUserDisengaged(PttConversations.UserEngagementForm.AinaHardButton)
        }
        if (buttons.contains(IAinaPttVoiceResponder.Button.MULTI)) {
            Log.d(TAG, "MFB button clicked")
        }
    }

    /**
     * Check whether a paired device matching "APTT" exists. Does a permission check as well since
     * `bluetoothAdapter.bondedDevices` needs the permission [Manifest.permission.BLUETOOTH_CONNECT].
     */
    fun deviceIsPaired(): DeviceIsPaired =
        try {
            // Before S the BLUETOOTH_CONNECT runtime permission does not exist, so the check is
            // skipped and bondedDevices is read directly.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && !BriaGraph.permissionChecker.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
                DeviceIsPaired.PermissionMissing
            } else {
                val bluetoothAdapter = systemServices.bluetoothManager.adapter
                // A null adapter, bonded set or device name all count as not paired; the match is
                // a case-sensitive substring test on the name.
                val pairedWithAina = bluetoothAdapter?.bondedDevices?.any { it.name?.contains("APTT") == true } == true
                if (pairedWithAina) DeviceIsPaired.Yes else DeviceIsPaired.No
            }
        } catch (e: Exception) {
            // Any failure, such as a SecurityException from the Bluetooth stack, is logged and
            // reported as No rather than PermissionMissing.
            Log.fail(TAG, e)
            DeviceIsPaired.No
        }

    /** Whether the implementation requires the [Manifest.permission.ACCESS_FINE_LOCATION] permission.
     *
     * @see AinaPttVoiceResponderImplementation.isBle
     * @see Build.VERSION_CODES.S
     */
    val implementationNeedsLocationPermissions: Boolean
        get() = AinaPttVoiceResponderImplementation.fromProvisionedValue(settings.getInt(ESetting.PttAinaImplementation)).isBle &&
            Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S

    /** Whether the implementation requires the [Manifest.permission.BLUETOOTH_SCAN] permission.
     *
     * @see AinaPttVoiceResponderImplementation.isBle
     * @see Build.VERSION_CODES.S
     */
    val implementationNeedsBluetoothScanPermission: Boolean
        get() = AinaPttVoiceResponderImplementation.fromProvisionedValue(settings.getInt(ESetting.PttAinaImplementation)).isBle &&
            Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S

    /**
     * TAG labels every log line written by this adapter.
     */
    private companion object {
        private const val TAG = "AinaPttVoiceResponderAdapter"
    }
}
