package com.lanvino.voip

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The app's start (in a process of its own here) creates the face-down control of calls. */
@RunWith(RobolectricTestRunner::class)
class FaceDownTest {
    @Test
    fun duringACallThePhoneLaidFaceDownAndNearIsMutedAndPickedUpUnmuted() {
        val context = RuntimeEnvironment.getApplication()
        BriaGraph.settings.set(ESetting.FeatureDisableCallMediaInputWhenFaceDown, true)
        BriaGraph.settings.set(ESetting.DisableCallMediaInputWhenFaceDownEnabled, true)
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY).also { sensors.addSensor(it) }
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { sensors.addSensor(it) }
        fun sense(sensor: Sensor, vararg values: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())

        // the main screen asks for the phone permission, which the SDK's start waits for
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val deadline = System.currentTimeMillis() + 60_000
        while (!ControllerAndSipStackInitializer.sdkInit && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val t = CallTestPhone(ControllerAndSipStackInitializer.mSipStackManager!!.sipPhone)
        t.call(t.remoteParty("carol", answers = true).address, t.account("alice"))

        sense(gravity, 0f, 0f, -9.8f)
        sense(proximity, 1f)
        assertTrue(t.phoneCtrl.isMicrophoneMuted)
        sense(gravity, 0f, 0f, 9.8f)
        assertFalse(t.phoneCtrl.isMicrophoneMuted)

        // a second near reading while face down does not keep the microphone muted
        sense(gravity, 0f, 0f, -9.8f)
        sense(proximity, 1f)
        sense(proximity, 1f)
        sense(gravity, 0f, 0f, 9.8f)
        assertFalse(t.phoneCtrl.isMicrophoneMuted)
        t.phone.destroy()
    }
}
