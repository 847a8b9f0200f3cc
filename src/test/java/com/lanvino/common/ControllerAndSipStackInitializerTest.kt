package com.lanvino.common

import android.Manifest
import android.content.pm.ShortcutManager
import android.os.Looper
import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ControllerAndSipStackInitializerTest {

    /** The Application started it (once per process); the SDK part waits for READ_PHONE_STATE. */
    @Test
    fun theAppsStartCreatesTheControllersAndBringsUpTheSdkBehindTheLicenceCheck() {
        ControllerObservable.getObservable().timeout(60, TimeUnit.SECONDS).blockingFirst()
        assertTrue(ControllerAndSipStackInitializer.controllersCreated)
        assertEquals(ControllerAndSipStackInitializer.CONTROLLER_INIT_STEPS, ControllerAndSipStackInitializer.controllerInitStepsObservable.blockingFirst())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        BriaGraph.permissionsObservable.onRequestPermissionsResult()
        val deadline = System.currentTimeMillis() + 60_000
        while (!ControllerAndSipStackInitializer.sdkInit && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(ControllerAndSipStackInitializer.sdkInit)
        assertEquals(ControllerAndSipStackInitializer.SDK_INIT_STEPS, ControllerAndSipStackInitializer.sdkInitStepsObservable.blockingFirst())
        assertEquals(ControllerAndSipStackInitializer.mSipStackManager, SipStackManagerInstanceObservable.getObservable().blockingFirst())
        assertFalse(BriaGraph.licenseController.isLicensed)
        // Then the launcher shortcuts are built: compose (IM is on) and the recent calls (none yet).
        val shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)
        while (shortcuts.dynamicShortcuts.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf("composeIM"), shortcuts.dynamicShortcuts.map { it.id })
    }
}
