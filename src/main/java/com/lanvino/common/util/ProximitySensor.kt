package com.lanvino.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Distance readings of the proximity sensor (in cm; many sensors only tell near from far). Listens from
 * construction until [destroy].
 */
class ProximitySensor(private val manager: SensorManager) : SensorEventListener {
    private val TAG = "ProximitySensor"
    private val sensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    /** A reading, and the one this subscriber got before it (null for its first). */
    data class ProximityUpdate(val previous: Float?, val current: Float)

    companion object {
        fun isSupported(manager: SensorManager): Boolean = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null
    }

    /** Holds the latest reading, so a new subscriber starts with it. */
    private val readings = BehaviorSubject.create<Float>()

    init {
        if (sensor != null) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        } else {
            Log.d(TAG, "Sensor TYPE_PROXIMITY is not supported on this device")
        }
    }

    /** Each subscriber gets the latest reading first (previous null), then every new one with the one before. */
    fun changesWithPrevious(): Observable<ProximityUpdate> = Observable.defer {
        var previous: Float? = null
        readings.map { current -> ProximityUpdate(previous, current).also { previous = current } }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_PROXIMITY) readings.onNext(event.values[0])
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    fun destroy() {
        manager.unregisterListener(this)
        readings.onComplete()
    }
}
