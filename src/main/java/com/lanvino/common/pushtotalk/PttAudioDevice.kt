package com.lanvino.common.pushtotalk

import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Where PTT audio goes out: the user's choice while that device is there, else a Bluetooth headset when one is
 * connected, else the speaker (a walkie-talkie is heard hands-free).
 */
class PttAudioDevice(private val audioManager: AudioManager) {
    private val userChoiceChanges = PublishSubject.create<EPhoneAudioOutput>().toSerialized()

    var deviceSelectedByUser: EPhoneAudioOutput? = null
        set(value) {
            field = value
            value?.let { userChoiceChanges.onNext(it) }
        }

    fun getDeviceSelectedByUserChanged(): Observable<EPhoneAudioOutput> = userChoiceChanges

    val resolvedAudioDevice: EPhoneAudioOutput
        get() {
            val bluetooth = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            return deviceSelectedByUser?.takeIf { it != EPhoneAudioOutput.eBluetooth || bluetooth }
                ?: if (bluetooth) EPhoneAudioOutput.eBluetooth else EPhoneAudioOutput.eSpeakerPhone
        }
}
