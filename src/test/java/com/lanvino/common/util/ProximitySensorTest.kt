/*
 * Checks ProximitySensor.changesWithPrevious against a shadow proximity sensor. Each subscriber
 * first gets the latest reading paired with null, then each new reading paired with the one
 * before, and destroy completes the stream.
 */
package com.lanvino.common.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ProximitySensorTest {
    @Test
    fun eachSubscriberStartsWithTheLatestReadingAndThenPairsReadings() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(manager).addSensor(sensor)
        val proximity = ProximitySensor(manager)
        // Sends one event with a single distance value to the listeners registered on the sensor
        // manager.
        fun reading(cm: Float) = shadowOf(manager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(cm)).build())

        // Sent before subscribing, so it arrives as the first update with null as the previous
        // reading.
        reading(5f)
        val updates = proximity.changesWithPrevious().test()
        reading(1f)
        reading(0f)
        updates.assertValues(
            ProximitySensor.ProximityUpdate(null, 5f),
            ProximitySensor.ProximityUpdate(5f, 1f),
            ProximitySensor.ProximityUpdate(1f, 0f))
        // A new subscriber starts from the latest reading, 0, not from the earlier ones.
        assertEquals(ProximitySensor.ProximityUpdate(null, 0f), proximity.changesWithPrevious().blockingFirst())
        proximity.destroy()
        // destroy ends the open subscription.
        updates.assertComplete()
    }
}
