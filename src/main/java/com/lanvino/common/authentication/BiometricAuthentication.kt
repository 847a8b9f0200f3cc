/*
 * Decides whether biometric login may be offered and shows the system biometric prompt.
 * Eligibility combines stored provisioning settings with the device's biometric capability. That
 * capability is read from the biometric manager and reported to analytics on every check. The
 * prompt reports its outcome through a callback with Success or Fail, while rejected attempts are
 * only logged and counted, leaving the dialog open for another try.
 */
package com.lanvino.common.authentication

import android.os.Bundle
import androidx.biometric.BiometricPrompt
import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log
import java.util.concurrent.Executor

class BiometricAuthentication(
        private val settings: ISettingsReader<ESetting>,
        private val systemServices: SystemServices,
        private val executor: Executor,
        private val getString: (Int) -> String
) {

    /**
     * Requires:
     * 1) Provisioning feature enabled
     * 2) "EnableBiometricAuthentication" settings flag enabled
     * 3) "ProvisioningRememberLogin" settings flag enabled
     * 4) Biometric authentication possible on this phone:
     *    - OS not too old
     *    - hardware present
     *    - authentication enrolled (login possible)
     */
    fun canShowBiometricAuthenticationDialog(): Boolean =
            settings.getStr(ESetting.ProvisioningPassword)?.isNotEmpty() == true
                   && settings.getBool(ESetting.FeatureProvisioning)
                   && settings.getBool(ESetting.EnableBiometricAuthentication)
                   && settings.getBool(ESetting.ProvisioningRememberLogin)
                   && isBiometricAuthenticationPossible()

    /**
     * Returns true only when the biometric manager reports code 0; every other code, and any
     * exception thrown while querying, yields false. Each call also sends one
     * "fingerprint_capability" analytics event describing the result.
     */
    fun isBiometricAuthenticationPossible(): Boolean {
        return try {
            val canAuthenticate = systemServices.biometricManager.canAuthenticate()

            Log.d("BiometricAuthentication", "canAuthenticate(): $canAuthenticate")
            // The codes are compared as raw integers; the comment above each branch gives its
            // meaning, and that branch's bundle keys record the same facts for analytics.
            when (canAuthenticate) {
                // success
                0 -> {
                    Bundle().apply {
                        putBoolean("os_capable", true)
                        putBoolean("has_hardware", true)
                        putBoolean("has_enrolled", true)
                    }.let {
                        Analytics.send("fingerprint_capability", it)
                    }
                    true
                }
                // status unknown
                -1 -> {
                    Bundle().apply {
                        putBoolean("unknown", true)
                    }.let {
                        Analytics.send("fingerprint_capability", it)
                    }
                    false
                }

                // support OS but no hardware
                12 -> {
                    Bundle().apply {
                        putBoolean("os_capable", true)
                        putBoolean("has_hardware", false)
                    }.let {
                        Analytics.send("fingerprint_capability", it)
                    }
                    Log.d("BiometricAuthentication", "hasHardware: false")
                    false
                }

                // support OS, hardware but no enrollments
                11 -> {
                    Bundle().apply {
                        putBoolean("os_capable", true)
                        putBoolean("has_hardware", true)
                        putBoolean("has_enrolled", false)
                    }.let {
                        Analytics.send("fingerprint_capability", it)
                    }
                    Log.d("BiometricAuthentication", "has_enrolled: false")
                    false
                }

                // hardware unavailable
                1 -> {
                    Bundle().apply {
                        putBoolean("os_capable", true)
                        putBoolean("hw_unavailable", true)
                    }.let {
                        Analytics.send("fingerprint_capability", it)
                    }
                    false
                }

                // support not OS
                -2 -> {
                    Bundle().apply {
                        putBoolean("os_capable", false)
                    }.let {
                        Analytics.send("fingerprint_capability", it)
                    }
                    false
                }

                else -> {
                    // A code not listed above is logged as a bug and treated as not possible, so
                    // an unexpected code disables biometric login rather than enabling it.
                    Log.bug("BiometricAuthentication", "Unknown code: $canAuthenticate")
                    false
                }
            }
        } catch (e: Exception) {
            // Querying the system service can throw; the exception goes to telemetry and the
            // device is treated as incapable.
            Log.forTelemetry("BiometricAuthentication", e)
            false
        }
    }

    /**
     * Builds a fresh prompt on each call and starts authentication at once; the callback methods
     * below are invoked through the supplied executor.
     */
    fun showBiometricAuthenticationDialog(activity: AbstractActivity, callback: (AuthenticationResult) -> Unit) {
        val biometricPromptAuthenticationCallback: BiometricPrompt.AuthenticationCallback = object : BiometricPrompt.AuthenticationCallback() {

            private fun sendOutcomeToAnalytics(outcome: String) {
                Analytics.send(
                        "fingerprint_authentication",
                        "action_outcome", outcome)
            }

            // Terminal errors, including the user pressing the "use password" negative button or
            // cancelling, end the prompt; the caller gets Fail before the outcome is sent to
            // analytics.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                Log.d("BiometricAuthentication", "Authentication error. Code: $errorCode, message: $errString")
                callback(AuthenticationResult.Fail)
                sendOutcomeToAnalytics("authentication_error")
            }

            // On a recognised biometric the caller gets Success first, then analytics records it.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                Log.d("BiometricAuthentication", "Authentication succeeded.")
                callback(AuthenticationResult.Success)
                sendOutcomeToAnalytics("success")
            }

            /**
             * Called each time valid biometric is sent, but recognized as invalid, i.e. failed verification.
             */
            override fun onAuthenticationFailed() {
                // The caller's callback is not invoked here because the prompt stays open for a
                // retry; only analytics counts the rejected attempt.
                Log.d("BiometricAuthentication", "Authentication failed.")
                sendOutcomeToAnalytics("transient_error")
            }
        }

        // Title and negative button text come from the injected getString, so the class needs no
        // Context of its own.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.tBiometricAuthenticationLoginUsingYourBiometricAuthentication))
                .setNegativeButtonText(getString(R.string.tBiometricAuthenticationUsePassword))
                // do not require user to press a button after successful auth
                .setConfirmationRequired(false)
                // do not fallback to PIN
                .setDeviceCredentialAllowed(false)
                .build()

        // The prompt is bound to the given activity, so that activity must be alive when this is
        // called.
        BiometricPrompt(activity, executor, biometricPromptAuthenticationCallback).authenticate(promptInfo)
    }

    /**
     * Only these two outcomes reach callers; transient failures are not reported to them.
     */
    enum class AuthenticationResult { Success, Fail }
}
