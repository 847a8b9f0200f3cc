/*
 * Answers two hardware questions, each worked out once on first read and then cached: whether the
 * package manager reports GSM or CDMA telephony, and whether the audio outputs include a built-in
 * earpiece.
 */
package com.lanvino.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.lanvino.common.modules.android.SystemServices

class DeviceFeatures(private val context: Context, private val systemServices: SystemServices) {

    val hasTelephony: Boolean by lazy {
        context.packageManager.run {
            val hasGsm = hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)
            val hasCdma = hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)
            hasGsm || hasCdma
        }
    }

    val hasEarpiece: Boolean by lazy {
        val devices = systemServices.audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // The log line appears only on the first read, because the lazy block runs once.
        devices.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }.also {
            Log.d("DeviceFeatures", "Device has earpiece: $it")
        }
    }
}
