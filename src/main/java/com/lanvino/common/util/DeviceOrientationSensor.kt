package com.lanvino.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the phone lies face up or face down, read from the gravity sensor while this exists.
 * [changes] gives each subscriber the current orientation first, then each change.
 */
class DeviceOrientationSensor(private val sensorManager: SensorManager) {
    companion object {
        private const val TAG = "DeviceOrientationSensor"

        /** Gravity along the screen's z axis below this means the screen faces downward. */
        const val FACE_DOWN_GRAVITY = -9.316318f

        fun isSupported(sensorManager: SensorManager): Boolean =
            sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null
    }

    enum class Orientation {
        FaceUp,
        FaceDown
    }

    private val mOrientation = BehaviorSubject.create<Orientation>()

    private val mListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type != Sensor.TYPE_GRAVITY) return
            val orientation = if (event.values[2] < FACE_DOWN_GRAVITY) Orientation.FaceDown else Orientation.FaceUp
            if (orientation != mOrientation.value) {
                Log.d(TAG, "Orientation: $orientation")
                mOrientation.onNext(orientation)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }

    init {
        sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
            SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun changes(): Observable<Orientation> = mOrientation.hide()

    fun destroy() {
        sensorManager.unregisterListener(mListener)
    }
}
