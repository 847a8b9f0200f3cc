package com.lanvino.common.sdkwrapper

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The calls' audio: where it goes out (earpiece, speaker or Bluetooth), the speaker's mute, and short sounds. */
class SoundManager(private val context: Context, private val audioManager: AudioManager) {

    /** Where call audio goes out now. */
    val audioOutput: EPhoneAudioOutput
        get() = when {
            audioManager.isSpeakerphoneOn -> EPhoneAudioOutput.eSpeakerPhone
            audioManager.isBluetoothScoOn -> EPhoneAudioOutput.eBluetooth
            else -> EPhoneAudioOutput.eEarpiece
        }

    /** Routes call audio to [output]; a change is told to the audio output change observable. */
    fun setAudioOutput(output: EPhoneAudioOutput) {
        val before = audioOutput
        audioManager.isSpeakerphoneOn = output == EPhoneAudioOutput.eSpeakerPhone
        if (output == EPhoneAudioOutput.eBluetooth) {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        } else if (audioManager.isBluetoothScoOn) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
        if (audioOutput != before) outputChanges.onNext(audioOutput)
    }

    /** The outputs the device has now, of earpiece, speaker and Bluetooth. */
    val availableOutputs: List<EPhoneAudioOutput>
        get() {
            val types = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
            return EPhoneAudioOutput.entries.filter { output -> deviceTypes(output).any { it in types } }
        }

    val isSpeakerMuted: Boolean get() = audioManager.isStreamMute(AudioManager.STREAM_VOICE_CALL)

    /** Silences (or restores) what the other side says, without touching the volume set. */
    fun setSpeakerMute(mute: Boolean) =
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)

    /**
     * Plays the sound at [uri] on [stream], out of [output] where the device has it; a sound that can't play is logged, and
     * gives null. The player is given back: a looping sound never completes, so its caller stops and releases it.
     */
    fun playSound(output: EPhoneAudioOutput, stream: Int, uri: String, loop: Boolean): MediaPlayer? {
        val player = MediaPlayer()
        try {
            @Suppress("DEPRECATION")
            player.setAudioStreamType(stream)
            player.setDataSource(context, Uri.parse(uri))
            player.isLooping = loop
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type in deviceTypes(output) }
                ?.let { player.setPreferredDevice(it) }
            player.setOnCompletionListener { it.release() }
            player.prepare()
            player.start()
            return player
        } catch (e: Exception) {
            Log.e(TAG, "Cannot play $uri", e)
            player.release()
            return null
        }
    }

    private fun deviceTypes(output: EPhoneAudioOutput) = when (output) {
        EPhoneAudioOutput.eSpeakerPhone -> setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        EPhoneAudioOutput.eBluetooth -> setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        EPhoneAudioOutput.eEarpiece -> setOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    }

    companion object {
        private const val TAG = "SoundManager"
        private val outputChanges = PublishSubject.create<EPhoneAudioOutput>().toSerialized()

        /** Each new audio output, as any SoundManager changes it. */
        @JvmStatic
        fun getAudioOutputChangeObservable(): Observable<EPhoneAudioOutput> = outputChanges
    }
}
