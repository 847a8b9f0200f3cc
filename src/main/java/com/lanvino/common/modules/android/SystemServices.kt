/*
 * Hands out each Android system service the app uses through a lazy delegate, so a service is
 * fetched from the context only when first read and the same instance is returned afterwards.
 */
package com.lanvino.common.modules.android

import android.app.KeyguardManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import android.telephony.TelephonyManager
import androidx.biometric.BiometricManager

/** The Android system services the app uses, each looked up on first use. */
class SystemServices(private val context: Context) {
    /**
     * Each cast runs on first read; a null from getSystemService would make that read throw, not
     * the construction of this class.
     */
    val audioManager: AudioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val powerManager: PowerManager by lazy { context.getSystemService(Context.POWER_SERVICE) as PowerManager }
    val telephonyManager: TelephonyManager by lazy { context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
    val keyguardManager: KeyguardManager by lazy { context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager }
    val bluetoothManager: BluetoothManager by lazy { context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }
    /**
     * BiometricManager comes from the androidx factory rather than getSystemService.
     */
    val biometricManager: BiometricManager by lazy { BiometricManager.from(context) }
}
