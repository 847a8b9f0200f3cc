/*
 * Backs the push-to-talk call screen by turning the shared session stream into flows for the
 * remote party, two-way call option, texts and mute icon, and by applying slider volume changes to
 * the audio route in use. Every dependency is a getter that reads BriaGraph on each access, and
 * every flow property builds a new chain on each read, so a collector should keep the returned
 * flow. Volume reads and writes both branch on the resolved PTT audio device, switching
 * speakerphone or Bluetooth SCO on before touching a stream. A write ends by playing a sample tone
 * on the call audio path.
 */
package com.lanvino.voip.ui.ptt

import android.Manifest
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri

import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.ContactManager
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.notification.NotificationPtt
import com.lanvino.common.pushtotalk.PttCallHead
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.pushtotalk.getPttContactData
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.Flowable

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.asFlow
import kotlinx.coroutines.rx2.asFlowable

class PttCallPresenter : AbstractKotlinPresenter() {

    val pttCallHead: PttCallHead
        get() = BriaGraph.pttCallHead

    private val pushToTalk: PushToTalk
        get() = BriaGraph.pushToTalk

    val pttConversations: PttConversations
        get() = BriaGraph.pttConversations

    val pttMute: PttMute
        get() = BriaGraph.pttMute

    val contactManager: ContactManager
        get() = BriaGraph.contactsManager

    val notificationPtt: NotificationPtt
        get() = BriaGraph.notificationPtt

    val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies

    /**
     * Exposes BriaGraph's lookup as a function reference so it can be passed to getPttContactData
     * alongside xmppBuddies.
     */
    internal val findContactByNumber
        get() = BriaGraph::findContactByNumber

    private val audioManager: AudioManager
        get() = BriaGraph.systemServices.audioManager

    fun onStart() {
        Log.d(TAG, "onStart, dismissing notification.")
        notificationPtt.dismissNotification()
    }

    /**
     * Resolves each session to its contact data and yields that contact's sipUri; flowOn moves the
     * upstream map steps, including the lookup, onto Dispatchers.IO.
     */
    val remotePartyPhoneNumber: Flow<String>
        get() = pttConversations.sessionObservable.asFlow()
            .map { it.getPttContactData(xmppBuddies, findContactByNumber) }
            .map { it.sipUri }
            .flowOn(Dispatchers.IO)

    data class TwoWayCallDescriptor(
        val visible: Boolean,
        val sipUri: String
    )

    /**
     * Emits whenever the session or the resolved sipUri changes, though the session value itself
     * is ignored. visible is true only for a non-empty sipUri, so an empty string hides the
     * option, and distinctUntilChanged uses data-class equality to drop repeats.
     */
    val twoWayCall: Flow<TwoWayCallDescriptor>
        get() = pttConversations.sessionObservable.asFlow()
            .combine(remotePartyPhoneNumber) { _, sipUri -> TwoWayCallDescriptor(sipUri.isNotEmpty(), sipUri) }
            .distinctUntilChanged()


    fun startTwoWayCall(sipUri: String) {
        Log.d(TAG, "Two way call requested.")

        // blockingFirst blocks the calling thread until the session stream yields a value; while
        // the local user is talking the tap is dropped before any permission check.
        if (pttConversations.sessionObservable.blockingFirst().isLocalUserTalking()) {
            Log.w(TAG, "Outgoing and talking. Let's ignore this tap.");
            return;
        }


        val permissionHelper = mLazy.getPermissionHelper()
        // The two-way call is started only from the first lambda; the second lambda does nothing.
        permissionHelper.executeDependingOnPermission(
            Manifest.permission.RECORD_AUDIO,
            { pttConversations.startTwoWayCall(sipUri) },
            { },
            1003,
            getString(R.string.tMicrophonePermissionDesc)
        )
    }

    data class MainTextDescriptor(
        val visible: Boolean,
        val text: String
    )

    data class SubTextDescriptor(
        val visible: Boolean,
        val text: String
    )

    val isMuteAllowed: Boolean
        get() = pttMute.isAllowed

    /**
     * Bridges the call-heads-allowed flow to RxJava for callers that consume a Flowable.
     */
    val callHeadsButtonVisible: Flowable<Boolean>
        get() = pushToTalk.pttCallHeadsAllowedStateFlow.asFlowable()

    /**
     * distinctUntilChanged stops collectors from redrawing when consecutive sessions map to an
     * equal descriptor.
     */
    val mainText: Flow<MainTextDescriptor>
        get() = pttConversations.sessionObservable.asFlow()
            .toMainText()
            .distinctUntilChanged()

    /**
     * Passes the presenter itself to toSubText.
     */
    val subText: Flow<SubTextDescriptor>
        get() = pttConversations.sessionObservable.asFlow()
            .toSubText(this)
            .distinctUntilChanged()

    private fun playSampleTone() {
        // Builds an android.resource URI from the package name and raw resource id, a form
        // RingtoneManager can resolve.
        val notification =
            Uri.parse("android.resource://" + context.packageName + "/" + R.raw.alarm)
        // Routes output to the speaker or Bluetooth SCO before playing; any other device leaves
        // routing untouched.
        if (BriaGraph.pttAudioDevice.resolvedAudioDevice === EPhoneAudioOutput.eSpeakerPhone) {
            audioManager.isSpeakerphoneOn = true
        } else if (BriaGraph.pttAudioDevice
                .resolvedAudioDevice === EPhoneAudioOutput.eBluetooth
        ) {
            audioManager.isBluetoothScoOn = true
        }

        val r = RingtoneManager.getRingtone(BriaGraph.application, notification)

        // Voice-communication usage plays the tone on the call audio path, the same one the slider
        // adjusts, rather than as a ringtone.
        r.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        r.play()
    }

    fun getVolumeZeroToOneForSlider(): Float {
        // These voice-call values are kept only when the device is neither speakerphone nor
        // Bluetooth.
        var maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        var currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)

        if (BriaGraph.pttAudioDevice.resolvedAudioDevice === EPhoneAudioOutput.eSpeakerPhone) {
            audioManager.isSpeakerphoneOn = true
            // Read again after enabling the speaker so the values reflect the new route.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        } else if (BriaGraph.pttAudioDevice.resolvedAudioDevice === EPhoneAudioOutput.eBluetooth) {
            audioManager.isBluetoothScoOn = true
            // Bluetooth uses the SCO stream, whose range can differ from the voice-call stream.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO)
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO)
        }

        Log.d(TAG, "Current volume: $currentVolume")
        Log.d(TAG, "Max volume: $maxVolume")
        Log.d(TAG, "pttAudioDevice.deviceSelectedByUser: " + BriaGraph.pttAudioDevice.deviceSelectedByUser)
        Log.d(TAG, "pttAudioDevice.getResolvedAudioDevice(): " + BriaGraph.pttAudioDevice.resolvedAudioDevice)
        // Example: current 3 of max 5 returns 0.6.
        return currentVolume.toFloat() / maxVolume.toFloat()
    }

    /**
     * @param volumeZeroToOne 0-1 taken from the volume slider.
     */
    fun volumeAdjustedBySlider(volumeZeroToOne: Float) {
        var maxVolume: Int
        var newVolumeInt: Int

        if (BriaGraph.pttAudioDevice.resolvedAudioDevice === EPhoneAudioOutput.eSpeakerPhone) {
            audioManager.isSpeakerphoneOn = true
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            // Truncates, then floors at 1 so the slider never silences the stream: with max 5, 0.1
            // gives 0.5, then 0, then 1; 0.9 gives 4.5, then 4.
            newVolumeInt = max(1, (volumeZeroToOne * maxVolume).toInt())
            audioManager.setStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                newVolumeInt,
                0
            ) // 0: no sound, no UI changes
        } else if (BriaGraph.pttAudioDevice.resolvedAudioDevice === EPhoneAudioOutput.eBluetooth) {
            audioManager.isBluetoothScoOn = true
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO)
            newVolumeInt = max(1, (volumeZeroToOne * maxVolume).toInt())
            audioManager.setStreamVolume(
                AudioManager.STREAM_BLUETOOTH_SCO,
                newVolumeInt,
                0
            ) // 0: no sound, no UI changes
        } else {
            // Other devices fall back to the voice-call stream without changing routing.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            newVolumeInt = max(1, (volumeZeroToOne * maxVolume).toInt())
            audioManager.setStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                newVolumeInt,
                0
            ) // 0: no sound, no UI changes
        }
        Log.d(TAG, "New volume: $newVolumeInt")
        Log.d(TAG, "Max volume: $maxVolume")
        Log.d(TAG, "pttAudioDevice.deviceSelectedByUser: " + BriaGraph.pttAudioDevice.deviceSelectedByUser)
        Log.d(TAG, "pttAudioDevice.getResolvedAudioDevice: " + BriaGraph.pttAudioDevice.resolvedAudioDevice)
        // Lets the user hear the new level; playSampleTone enables the same route again before
        // playing.
        playSampleTone()
    }

    /**
     * Maps the mute state to a drawable resource id through toMuteButtonDrawable.
     */
    val muteButtonDrawable: Flow<Int>
        get() = pttMute.isMutedStateFlow.toMuteButtonDrawable()

    companion object {
        private const val TAG = "PttCallPresenter"
    }
}
