package com.lanvino.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Detects if device is currently on the Table (FaceUp, FaceDown).
 * On destruction make sure [destroy] is called.
 */
class DeviceOrientationSensor(private val manager: SensorManager) : SensorEventListener {
    private val TAG = "DeviceOrientationSensor"

    /**
     * This is null without a gravity sensor, and then no orientation is ever emitted.
     */
    private val sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)

    enum class Orientation { FaceUp, FaceDown }

    companion object {

        fun isSupported(manager: SensorManager): Boolean {
            return manager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null
        }

        // Share of the gravitation constant that the g-sensor (on z-axis) must measure downwards
        // for the device to be treated as lying face down.
        const val factor:Float = 0.95f
    }

    /**
     * Subscribers get only changes after they subscribe. The current orientation is not replayed.
     */
    private val subject = PublishSubject.create<Orientation>()
    fun changes(): Observable<Orientation>  = subject.hide()

    init {
        if (sensor != null) {
            // Listening starts at construction and lasts until destroy unregisters it.
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        } else {
            Log.d(TAG, "Sensor TYPE_GRAVITY is not supported on this device")
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?: return

        if (event.sensor.type != Sensor.TYPE_GRAVITY) return

        val zValue = event.values[2]
        // Face down only when z is below -0.95 × GRAVITY_EARTH (about -9.32 m/s²). Every other
        // reading counts as face up.
        if( zValue < -SensorManager.GRAVITY_EARTH * factor ){
            // Emits only on a change. The first reading always emits, because current starts null.
            if( current!=Orientation.FaceDown ) {
                subject.onNext(Orientation.FaceDown)
                current = Orientation.FaceDown
            }
        }else{
            if( current!=Orientation.FaceUp ) {
                subject.onNext(Orientation.FaceUp)
                current = Orientation.FaceUp
            }
        }
    }

    private var current: Orientation? = null

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    fun destroy() {
        manager.unregisterListener(this)
        subject.onComplete()
    }
}
