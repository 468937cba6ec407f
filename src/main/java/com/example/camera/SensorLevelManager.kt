/*
 * Turns accelerometer readings into roll, pitch and a level flag, published through a StateFlow.
 * startListening registers for game-rate updates. Each event is low-pass filtered into a running
 * gravity estimate, and the angles derived from it replace levelState's value. stopListening
 * unregisters the listener. With no sensor service or no accelerometer nothing registers, and
 * levelState keeps its default.
 */
package com.example.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.atan2
import kotlin.math.sqrt

class SensorLevelManager(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    
    private val _levelState = MutableStateFlow(LevelData())
    val levelState: StateFlow<LevelData> = _levelState

    private val alpha = 0.8f // Low-pass filter alpha smoothing
    /**
     * Starts at zero, so early readings are pulled toward zero until the filter settles.
     */
    private var gravity = FloatArray(3) { 0f }

    fun startListening() {
        accelerometer?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stopListening() {
        // Removes this listener from every sensor it was registered for; the gravity estimate is
        // kept for a later restart.
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
            // Apply low-pass filter to accelerometer data to isolate gravity components
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2]

            val x = gravity[0]
            val y = gravity[1]
            val z = gravity[2]

            // Calculate pitch from the Y and Z gravity components
            val pitchRad = atan2(y.toDouble(), z.toDouble())
            // Calculate roll from the X component against the Y/Z magnitude
            val rollRad = atan2(-x.toDouble(), sqrt((y * y + z * z).toDouble()))

            // With x at -0.5, y at 9.8 and z at 0, roll is about 2.9 degrees, outside the level
            // band.
            val roll = Math.toDegrees(rollRad).toFloat()
            // Flat on a table (z near 9.8, y at 0) pitch is 0; upright (y near 9.8, z at 0) it is
            // 90.
            val pitch = Math.toDegrees(pitchRad).toFloat()

            // Level when roll is within 1.5 degrees of horizontal
            val isPerfectLevel = Math.abs(roll) < 1.5f

            // A new LevelData is published on every event; pitch is reported but plays no part in
            // isLevel.
            _levelState.value = LevelData(roll, pitch, isPerfectLevel)
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
