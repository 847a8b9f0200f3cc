/*
 * Checks that a broadcast with the login action and USERNAME and PASSWORD extras starts
 * VoipService and stores the user name, but only while FeatureThirdPartyLauncherSupport is on.
 * Before the setting is turned on, the same broadcast starts no service. The settings come from
 * the shared graph, so the finally block turns the feature off and clears the provisioning
 * credentials again.
 */
package com.lanvino.common.authentication

import android.content.Intent
import android.os.Looper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.VoipService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThirdPartyLauncherSupportTest {
    @Test
    fun launcherLoginIntentLogsInOnlyWithTheFeature() {
        val app = RuntimeEnvironment.getApplication()
        val settings = BriaGraph.settings
        val login = Intent("custom.intent.action.LOGIN").putExtra("USERNAME", "ann").putExtra("PASSWORD", "pw")
        app.sendBroadcast(login)
        // Idling the main looper runs the queued broadcast receiver, so the assertion that follows
        // sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        settings.set(ESetting.FeatureThirdPartyLauncherSupport, true)
        try {
            app.sendBroadcast(login)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(VoipService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            assertEquals("ann", settings.getStr(ESetting.ProvisioningUsername))
        } finally {
            settings.set(ESetting.FeatureThirdPartyLauncherSupport, false)
            settings.set(ESetting.ProvisioningUsername, "")
            settings.set(ESetting.ProvisioningPassword, "")
        }
    }
}
