/*
 * Holds a snapshot of recording, camera, zoom, battery and image-metric state. Every property has
 * a default, so a JSON object that lacks some fields still decodes.
 */
package com.example.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteTelemetry(
    val isRecording: Boolean = false,
    val isVideoPaused: Boolean = false,
    val recordingTimeSeconds: Long = 0L,
    val isFrontCamera: Boolean = false,
    val flashMode: Int = 0,
    val cameraMode: String = "PHOTO",
    val zoomRatio: Float = 1.0f,
    val batteryLevel: Int = 100,
    val avgLuminance: Float = 0f,
    val focusScore: Float = 0f,
    val connectedClientsCount: Int = 0,
    val statusMessage: String? = null
)
