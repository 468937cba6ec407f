/*
 * Holds the output of an image analysis: a 256-bin histogram, average luminance, over- and
 * under-exposed percentages, an optional QR string, a focus score and an optional face rectangle.
 * Every field defaults to zero or null. Equality and hashing are overridden together so that two
 * results with equal histogram contents compare equal and hash alike.
 */
package com.example.camera

import android.graphics.Rect

data class AnalysisResult(
    val histogramData: FloatArray = FloatArray(256),
    val avgLuminance: Float = 0f,
    val overExposedPercentage: Float = 0f,
    val underExposedPercentage: Float = 0f,
    val detectedQrCode: String? = null,
    val focusScore: Float = 0f,
    val detectedFaceBounds: Rect? = null
) {
    // Arrays are compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AnalysisResult

        if (!histogramData.contentEquals(other.histogramData)) return false
        if (avgLuminance != other.avgLuminance) return false
        if (overExposedPercentage != other.overExposedPercentage) return false
        if (underExposedPercentage != other.underExposedPercentage) return false
        if (detectedQrCode != other.detectedQrCode) return false
        if (focusScore != other.focusScore) return false
        if (detectedFaceBounds != other.detectedFaceBounds) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash starts from contentHashCode so that it agrees with the contentEquals check in
        // equals. Each further field is folded in by multiplying by 31 and adding.
        var result = histogramData.contentHashCode()
        result = 31 * result + avgLuminance.hashCode()
        result = 31 * result + overExposedPercentage.hashCode()
        result = 31 * result + underExposedPercentage.hashCode()
        // A null QR code or face rectangle contributes 0.
        result = 31 * result + (detectedQrCode?.hashCode() ?: 0)
        result = 31 * result + focusScore.hashCode()
        result = 31 * result + (detectedFaceBounds?.hashCode() ?: 0)
        return result
    }
}
