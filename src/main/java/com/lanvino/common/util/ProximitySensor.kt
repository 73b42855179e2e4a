package com.lanvino.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The distance the proximity sensor reads (values[0]), while this exists. */
class ProximitySensor(private val sensorManager: SensorManager) {
    companion object {
        private const val TAG = "ProximitySensor"

        fun isSupported(sensorManager: SensorManager): Boolean =
            sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null
    }

    /** A reading, and the one before it in the same subscription (null for its first). */
    data class ProximityUpdate(val previous: Float?, val current: Float)

    private val mDistance = BehaviorSubject.create<Float>()

    private val mListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type != Sensor.TYPE_PROXIMITY) return
            Log.d(TAG, "Distance: ${event.values[0]}")
            mDistance.onNext(event.values[0])
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }

    init {
        sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
            SensorManager.SENSOR_DELAY_NORMAL)
    }

    /** The latest reading at once, then each new one, each with the one before it. */
    fun changesWithPrevious(): Observable<ProximityUpdate> = Observable.defer {
        var previous: Float? = null
        mDistance.map { current -> ProximityUpdate(previous, current).also { previous = current } }
    }

    fun destroy() {
        sensorManager.unregisterListener(mListener)
    }
}
