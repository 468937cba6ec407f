/*
 * Holds the whole camera screen state as one immutable value: capture mode and settings, zoom and
 * exposure limits, recording and capture progress, messages, analysis output and focus point. As a
 * data class, it is compared by value and updated with copy().
 */
package com.example.camera

import androidx.camera.core.ImageCapture

/**
 * flashMode is an Int holding an ImageCapture flash constant, not an enum. The default exposure
 * bounds multiplied by exposureStep give -12 × 0.1666 ≈ -2.0 up to 12 × 0.1666 ≈ 2.0. focusPointX
 * and focusPointY are both null by default.
 */
data class CameraUiState(
    val cameraMode: CameraMode = CameraMode.PHOTO,
    val isFrontCamera: Boolean = false,
    val flashMode: Int = ImageCapture.FLASH_MODE_OFF,
    val isTorchEnabled: Boolean = false,
    val gridType: GridType = GridType.RULE_OF_THIRDS,
    val aspectRatio: AspectRatioOption = AspectRatioOption.RATIO_4_3,
    val videoQuality: VideoQualityOption = VideoQualityOption.FHD_1080P,
    val isAudioEnabled: Boolean = true,
    val isLevelMeterEnabled: Boolean = true,
    val isHistogramEnabled: Boolean = true,
    val zoomRatio: Float = 1.0f,
    val minZoom: Float = 1.0f,
    val maxZoom: Float = 10.0f,
    val exposureIndex: Int = 0,
    val exposureStep: Float = 0.1666f,
    val minExposureIndex: Int = -12,
    val maxExposureIndex: Int = 12,
    val isRecordingVideo: Boolean = false,
    val isVideoPaused: Boolean = false,
    val recordingDurationSeconds: Long = 0L,
    val isCapturingPhoto: Boolean = false,
    val lastCapturedThumbnailUri: String? = null,
    val statusMessage: String? = null,
    val analysisResult: AnalysisResult = AnalysisResult(),
    val focusPointX: Float? = null,
    val focusPointY: Float? = null
)
