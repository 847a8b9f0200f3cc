/*
 * A Robolectric test of app start-up. It waits for the controllers to come up. It then builds the
 * main activity, checks that the activity asks for READ_PHONE_STATE and that the SDK stays down
 * until the permission is granted. After granting, it polls for SDK init, creates and enables a
 * SIP account and checks that it registers. Finally it polls until launcher shortcuts appear. Both
 * polling loops share one 60-second deadline.
 */
package com.lanvino.common

import android.Manifest
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.os.Looper
import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.voip.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ControllerAndSipStackInitializerTest {

    /**
     * The Application started it (once per process); the SDK part waits for READ_PHONE_STATE, which the main screen
     * asks for at start. Once the user allows it, the SDK comes up and an account enabled on it registers.
     */
    @Test
    fun theAppsStartCreatesTheControllersAndBringsUpTheSdkBehindTheLicenceCheck() {
        // Blocks until the controller observable emits; the timeout makes the test fail rather
        // than hang.
        ControllerObservable.getObservable().timeout(60, TimeUnit.SECONDS).blockingFirst()
        assertTrue(ControllerAndSipStackInitializer.controllersCreated)
        // The step counter should have reached its full count.
        assertEquals(ControllerAndSipStackInitializer.CONTROLLER_INIT_STEPS, ControllerAndSipStackInitializer.controllerInitStepsObservable.blockingFirst())

        // setup takes the activity through create, start and resume, where it requests the
        // permission.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), asked.requestedPermissions.toList())
        // The SDK must still be down while the permission is missing.
        assertFalse(ControllerAndSipStackInitializer.sdkInit)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The grant is recorded in the shadow application first, so the activity's result handler
        // finds it granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val deadline = System.currentTimeMillis() + 60_000
        // Each pass runs the main looper's queued work, then sleeps 20 ms, until SDK init or the
        // deadline.
        while (!ControllerAndSipStackInitializer.sdkInit && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(ControllerAndSipStackInitializer.sdkInit)
        assertEquals(ControllerAndSipStackInitializer.SDK_INIT_STEPS, ControllerAndSipStackInitializer.sdkInitStepsObservable.blockingFirst())
        // The published stack manager must be the same instance the initializer holds.
        assertEquals(ControllerAndSipStackInitializer.mSipStackManager, SipStackManagerInstanceObservable.getObservable().blockingFirst())
        assertFalse(BriaGraph.licenseController.isLicensed)
        // the licence refuses, so the account is enabled on the SDK as the SDK would once allowed
        val template = AccountTemplate("test", BriaGraph.settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "ann")
            set(EAccountSetting.Domain, "example.com")
        }
        // The !! asserts that createAccount produced an account.
        val account = BriaGraph.accounts.createAccount(template).account!!
        BriaGraph.accounts.enableAccount(account)
        account.sdkSipAccount!!.enable()
        // Flushed before reading the state, so the registration can be checked directly.
        ControllerAndSipStackInitializer.mSipStackManager!!.sipPhone.flush()
        assertEquals(ERegistrationState.Registered, account.state)
        // Then the launcher shortcuts are built: compose (IM is on) and the recent calls (none yet).
        val shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)
        // Same polling as above, limited by the same deadline, so both waits together have 60
        // seconds.
        while (shortcuts.dynamicShortcuts.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf("composeIM"), shortcuts.dynamicShortcuts.map { it.id })
    }
}
