/*
 * Roll and pitch in degrees plus a level flag, defaulting to zero and false.
 */
package com.example.camera

data class LevelData(
    val rollDegrees: Float = 0f,
    val pitchDegrees: Float = 0f,
    val isLevel: Boolean = false
)
