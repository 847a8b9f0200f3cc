package com.lanvino.common.controller.phone

import android.app.Application
import android.hardware.SensorManager
import com.lanvino.common.R
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SoundManager
import com.lanvino.common.util.DeviceOrientationSensor
import com.lanvino.common.util.Log
import com.lanvino.common.util.ProximitySensor
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign

/**
 * This class adds feature of disabling call media input (audio + video) based on device orientation and proximity sensor
 * data. This is done by using reactive sensor adapters which are wired with this class.
 *
 * @see com.lanvino.common.util.DeviceOrientationSensor
 * @see com.lanvino.common.util.ProximitySensor
 *
 * When some call is made/received and one will place a phone with screen pointing up to table/desk the microphone
 * (and video if applicable) will be automatically disabled. If one will then pick up the device by holding it on their
 * ear microphone (and video if applicable) will be turned on again.
 *
 * It is needed to know if device is pointing face down/up and also if phone is held on user's ear.
 *
 * The way we accomplish that is by using orientation and proximity sensors. Orientation determines if we will listen
 * for proximity sensor events. Orientation "face down" -> listen for proximity changes,
 * orientation "face up" -> enable audio again
 *
 * On proximity sensor updates if distance is less than PROXIMITY_LIMIT we disable audio (and video) otherwise we enable
 * them. This class handles everything from figuring out if call is conference or p2p in order to apply changes to audio
 * and video. Video sending is stopped completely rather than only muting the microphone.
 */
class CallControlByDeviceOrientation constructor(
        private val application: Application,
        private val settings: Settings,
        private val phoneCtrl: PhoneController,
        private val videoCtrl: VideoController,
        private val callApi: CallsApiImpl,
        private val sensorManager: SensorManager,
        private val stackObserver: Observable<SipStackManager>) : ISettingsObserver {

    private val TAG = CallControlByDeviceOrientation::class.java.simpleName
    private val composite = CompositeDisposable()

    private var orientation: DeviceOrientationSensor? = null
    private var proximity: ProximitySensor? = null

    private lateinit var soundManager: SoundManager
    private var manager: CallManager? = null

    private var wasMuted: Boolean = false
    private var mutedBySensor: Boolean = false
    private var wasSendingVideo: Boolean = false
    private var listening: Boolean = false
    private val PROXIMITY_LIMIT = 4.0f

    private val phoneCtrlObserver = object: PhoneObserverAdapter() {
        override fun onCallConnected(numberOfCalls: Int) {
            // The listening flag keeps a second connected call from creating duplicate sensor
            // subscriptions.
            if (numberOfCalls > 0 && !listening)
                connectToSensors()
        }


        // Saved states are reset when the last call ends so the next call does not restore stale
        // values.
        override fun onCallEnded(numberOfCalls: Int) {
            if (numberOfCalls == 0 && listening) {
                disconnectFromSensors()
                wasMuted = false
                mutedBySensor = false
                wasSendingVideo = false
            }
        }
    }

    private var stackDisposable: Disposable? = null

    /**
     * Feature flag and sensor support are checked once; if either fails, nothing is attached and
     * setting changes are never observed.
     */
    init {
        val mainFeatureIsEnable = settings.getBool(ESetting.FeatureDisableCallMediaInputWhenFaceDown)
        val requiredSensorsAreSupported =
                ProximitySensor.isSupported(sensorManager) && DeviceOrientationSensor.isSupported(sensorManager)

        if (mainFeatureIsEnable && requiredSensorsAreSupported) {
            Log.d(TAG, "Main feature is ON and all sensors are present on device. Attaching listeners")

            settings.attachWeakObserver(this, setOf(ESetting.DisableCallMediaInputWhenFaceDownEnabled))
            // soundManager is lateinit and set only here, so playing the muted sound before the
            // stack emits throws.
            stackDisposable = stackObserver.subscribe({ stack ->
                manager = stack.callManager
                soundManager = stack.soundManager
            }, { e -> Log.d(TAG, "Error on stack stream", e) })
            // Attached only when the user setting is on; otherwise onSettingsChanged attaches it
            // later.
            if (settings.getBool(ESetting.DisableCallMediaInputWhenFaceDownEnabled))
                phoneCtrl.observable.attachWeakObserver(phoneCtrlObserver)

        } else
            Log.d(TAG, "Not all conditions are satisfied. Listeners are not attached")
    }


    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
        if (settings.getBool(ESetting.DisableCallMediaInputWhenFaceDownEnabled)) {
            phoneCtrl.observable.attachWeakObserver(phoneCtrlObserver)
            // A call that is already active gets no onCallConnected, so sensors are connected here
            // directly.
            if (phoneCtrl.getActiveCall() != null)
                connectToSensors()
        } else {
            phoneCtrl.observable.detachObserver(phoneCtrlObserver)
            disconnectFromSensors()
        }
    }


    private fun disconnectFromSensors() {
        Log.d(TAG, "Disconnecting from sensors")
        // clear() disposes current subscriptions but keeps the composite usable for the next
        // connectToSensors.
        composite.clear()
        proximity?.destroy()
        proximity = null
        orientation?.destroy()
        orientation = null
        listening = false
    }


    private fun connectToSensors() {
        Log.d(TAG, "Connecting to sensors")
        proximity = ProximitySensor(sensorManager)
        orientation = DeviceOrientationSensor(sensorManager)

        // The first emission is skipped, so subscribing does not itself re-enable input; only a
        // later change to FaceUp calls enableMediaInput.
        composite += orientation!!.changes()
                .skip(1)
                .filter { orient -> orient == DeviceOrientationSensor.Orientation.FaceUp }
                .subscribe({
                    Log.d(TAG, "Orientation changed to face up enabling audio")
                    enableMediaInput()
                }, {})

        // switchMap drops the proximity subscription on every orientation change; FaceUp switches
        // to an empty stream, so proximity is only read while not face up.
        composite += orientation!!
                .changes()
                .doOnNext { Log.d(TAG, "Orientation changed to: ${it.name}") }
                .switchMap { orient ->
                    if (orient == DeviceOrientationSensor.Orientation.FaceUp) {
                        Log.d(TAG, "Orientation changed to face up sending empty emission")
                        Observable.empty<ProximitySensor.ProximityUpdate>()
                    }
                    else {
                        Log.d(TAG, "Orientation changed to face down switching to proximity sensor stream")
                        proximity!!.changesWithPrevious()
                    }
                }
                .map { update ->

                    if (update.previous == null) {
                        Log.d(TAG, "Initial update")
                        Log.d(TAG, "Result: ${update.current < PROXIMITY_LIMIT}")
                        update.current < PROXIMITY_LIMIT
                    }
                    else {
                        Log.d(TAG, "Subsequent update")
                        // Previous below the limit and current above it still yields true, so
                        // input stays off. For example, 3.0 then 5.0 keeps it disabled, and a
                        // further 5.0 then 6.0 re-enables it, so leaving the sensor needs two
                        // readings above the limit.
                        if (update.previous < PROXIMITY_LIMIT && update.current > PROXIMITY_LIMIT) {
                            Log.d(TAG, "Proximity was below limit on previous update: result = true")
                            true
                        } else {
                            Log.d(TAG, "Proximity was above limit on previous update: result = ${update.current <= PROXIMITY_LIMIT}")
                            update.current <= PROXIMITY_LIMIT
                        }
                    }
                }
                .subscribe({ shouldDisable ->
                    if (shouldDisable)
                        disableMediaInput()
                    else
                        enableMediaInput()

                }, { err -> Log.bug(TAG, "Error on main stream $err") })

        listening = true
    }


    private fun disableMediaInput()  {
        Log.d(TAG, "OFF")
        val call = phoneCtrl.getActiveCall()
        // checking if called is connected or if conf call
        if (call == null && !phoneCtrl.isConferenceCall())
            return

        // Records whether the microphone was already muted before this class mutes it, so
        // enableMediaInput leaves a mute it did not make in place.
        wasMuted = phoneCtrl.isMicrophoneMuted()
        if (!wasMuted) {
            phoneCtrl.setMicrophoneMute(true)
            mutedBySensor = true
            // For Vccs calls the sound plays only if the self participant is unknown or not
            // already muted; other calls always play it.
            if (call != null && call.isVccsCall()) {
                // checking if uses is already muted
                val muted = ParticipantManager.getSelf()

                // play sound when mic was muted by proximity
                if (muted == null || !muted.isMuted)
                    playYouAreNowMutedSound()
            } else // play sound if in p2p call
                playYouAreNowMutedSound()
        }

        call?.let {

            // Video is checked only for an active call; wasSendingVideo is set only when this
            // stops the capture, and cleared when it starts it again.
            val videoData = videoCtrl.getVideoData(call.callId)
            if (videoData != null && videoData.sendLocalVideo) {
                wasSendingVideo = true
                callApi.stopCapture()
            }
        }
    }


    private fun enableMediaInput() {
        Log.d(TAG, "ON")
        if (phoneCtrl.getActiveCall() == null && !phoneCtrl.isConferenceCall())
            return

        // Unmutes only when disableMediaInput muted the microphone.
        if (mutedBySensor) {
            phoneCtrl.setMicrophoneMute(false)
            mutedBySensor = false
        }

        if (wasSendingVideo) {
            callApi.startCapture()
            wasSendingVideo = false
        }
    }


    private fun playYouAreNowMutedSound() {
        soundManager.playSound(phoneCtrl.getPhoneAudioOutput(), 3,
                "android.resource://${application.packageName}/${R.raw.nowmuted}", false)
    }
}
