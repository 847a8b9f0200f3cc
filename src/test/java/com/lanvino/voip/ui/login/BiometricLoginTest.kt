/*
 * Checks that a remembered login on a device with usable biometrics completes only after the
 * biometric prompt succeeds. A local provisioning server holds one user, and the graph's settings
 * turn on provisioning, biometric login and a remembered login with that user's name and password.
 * The main activity is built first, and the intent it starts is used to build the wizard. One
 * failed session must leave the state logged out with the wizard open. A successful one must log
 * in, finish the wizard and start the main activity.
 */
package com.lanvino.voip.ui.login

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import com.lanvino.common.controller.im.eventually
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.MainActivity
import com.lanvino.voip.WizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import provisioning.ProvisioningServer

/** A remembered login on a device with biometrics: the login screen asks for them first and logs in with the login. */
@RunWith(RobolectricTestRunner::class)
class BiometricLoginTest {

    @Test
    fun theBiometricPromptLogsInWithTheRememberedLoginOnceAuthenticated() {
        val server = ProvisioningServer.start().apply { addUser("bo28", "secret") }
        // The shadow of the system's biometric manager is set to a strong authenticator that can
        // authenticate. This happens before any activity is built, so every check made during
        // setup already sees these values.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).apply {
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            setCanAuthenticate(true)
        }
        val settings = BriaGraph.settings
        listOf(ESetting.FeatureProvisioning, ESetting.EnableBiometricAuthentication, ESetting.ProvisioningRememberLogin).forEach { settings.set(it, true) }
        settings.set(ESetting.ProvisioningServerUrl, server.url)
        settings.set(ESetting.ProvisioningUsername, "bo28")
        settings.set(ESetting.ProvisioningPassword, "secret")
        // The shadow's next started activity is the intent the main activity launched at setup;
        // the wizard is built from it.
        val toLogIn = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).nextStartedActivity
        val wizard = Robolectric.buildActivity(WizardActivity::class.java, toLogIn).setup().get()
        // Idling runs the work posted during setup, so a prompt session exists before the shadow
        // fails or authenticates it.
        shadowOf(Looper.getMainLooper()).idle()

        // a biometric not recognised leaves the form
        ShadowBiometricPrompt.failCurrentSessionOnce()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(EProvisioningState.LoggedOut, BriaGraph.provisioning.loginState)
        assertFalse(wizard.isFinishing)

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The login's result arrives later, so the block idles the looper and retries until the
        // wizard is finishing.
        eventually { shadowOf(Looper.getMainLooper()).idle(); wizard.isFinishing }
        assertEquals(EProvisioningState.LoggedIn, BriaGraph.provisioning.loginState)
        assertEquals(MainActivity::class.java.name, shadowOf(wizard).nextStartedActivity.component!!.className)
        server.stop()
    }
}
