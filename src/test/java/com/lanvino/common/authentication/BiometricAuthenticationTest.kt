/*
 * A Robolectric test of biometric login. It checks that the dialog is allowed only when the device
 * can authenticate, the three settings are on and a provisioning password is stored, and it
 * restores those settings afterwards. It then shows the prompt in a TestActivity, makes the shadow
 * prompt fail once and then succeed, and expects only a single Success result.
 */
package com.lanvino.common.authentication

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.screens.TestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricAuthenticationTest {
    private val settings = BriaGraph.settings
    private val biometrics = BriaGraph.biometricAuthentication
    /**
     * The shadow of the device's BiometricManager sets what the device reports as available.
     */
    private val deviceBiometrics: ShadowBiometricManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))

    @Test
    fun biometricLoginPromptsOnlyWhenSetAndPossible() {
        deviceBiometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        deviceBiometrics.setCanAuthenticate(true)
        // The device is capable, but the settings are not on yet, so the answer must be no.
        assertFalse(biometrics.canShowBiometricAuthenticationDialog())
        val set = listOf(ESetting.FeatureProvisioning, ESetting.EnableBiometricAuthentication, ESetting.ProvisioningRememberLogin)
        // The earlier values are saved so the finally block can put them back.
        val before = set.map { settings.getBool(it) }
        try {
            settings.set(ESetting.ProvisioningPassword, "secret")
            set.forEach { settings.set(it, true) }
            assertTrue(biometrics.canShowBiometricAuthenticationDialog())
            deviceBiometrics.setCanAuthenticate(false)
            // The settings stay on; only the device's capability is removed.
            assertFalse(biometrics.canShowBiometricAuthenticationDialog())
        } finally {
            settings.set(ESetting.ProvisioningPassword, "")
            // Restores each flag by index from the saved list.
            set.forEachIndexed { i, it -> settings.set(it, before[i]) }
        }

        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val results = ArrayList<BiometricAuthentication.AuthenticationResult>()
        biometrics.showBiometricAuthenticationDialog(activity) { results.add(it) }
        // Runs the main looper so the prompt is actually shown before the shadow acts on it.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.failCurrentSessionOnce()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        // The failed attempt adds no result; only the success reaches the callback.
        assertEquals(listOf(BiometricAuthentication.AuthenticationResult.Success), results)
    }
}
