/*
 * Converts each camera frame into an AnalysisResult and, when a stream callback is given, a
 * throttled stream of JPEG bytes. analyze handles one frame at a time: it may first hand a JPEG
 * copy of the frame to the stream callback, then sample the luma plane for a normalized histogram,
 * average brightness and exposure shares. It then fills the focus, QR and face fields from that
 * brightness and a running frame count. Every frame is closed, whether it was analyzed or dropped.
 */
package com.example.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

class FrameAnalyzer(
    private val onAnalysisComplete: (AnalysisResult) -> Unit,
    private val onJpegFrameAvailable: ((ByteArray) -> Unit)? = null
) : ImageAnalysis.Analyzer {
    
    /**
     * Set while a frame is being processed; a frame that arrives meanwhile is closed and dropped
     * rather than queued.
     */
    private val isAnalyzing = AtomicBoolean(false)
    /**
     * Counts only frames that pass the busy check; the QR cycle, the face cycle and the focus
     * offset are all keyed off it.
     */
    private var frameCounter = 0L
    /**
     * Wall-clock millis of the last JPEG sent; starting at 0 lets the first frame through.
     */
    private var lastStreamTime = 0L

    override fun analyze(imageProxy: ImageProxy) {
        if (!isAnalyzing.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }

        try {
            frameCounter++
            
            // Throttle JPEG stream frames to at most ~20 FPS
            val currentTime = System.currentTimeMillis()
            // With 50 ms required between sends, frames arriving 33 ms apart at 30 FPS pass every
            // other time, giving about 15 stream frames a second.
            if (onJpegFrameAvailable != null && currentTime - lastStreamTime >= 50) {
                lastStreamTime = currentTime
                val jpegBytes = imageProxyToJpeg(imageProxy)
                if (jpegBytes != null) {
                    onJpegFrameAvailable.invoke(jpegBytes)
                }
            }
            
            // A frame without planes produces no result, but it is still closed in the finally
            // block.
            val yPlane = imageProxy.planes.getOrNull(0)
            
            if (yPlane != null) {
                val yBuffer = yPlane.buffer
                val size = yBuffer.remaining()
                val yBytes = ByteArray(size)
                yBuffer.get(yBytes)
                
                val width = imageProxy.width
                val height = imageProxy.height
                
                // Calculate histogram & analytics
                val histogram = IntArray(256)
                var totalLuma = 0L
                var overexposedCount = 0
                var underexposedCount = 0
                
                // Only every 4th luma byte is sampled
                val step = 4
                // A 921600-byte luma plane is visited at 230400 positions.
                for (i in yBytes.indices step step) {
                    val luma = yBytes[i].toInt() and 0xFF
                    histogram[luma]++
                    totalLuma += luma
                    // These cutoffs sit near the ends of 0..255: above 240 counts as blown out and
                    // below 15 as crushed.
                    if (luma > 240) overexposedCount++
                    if (luma < 15) underexposedCount++
                }
                
                val sampledPixels = yBytes.size / step
                // Example: 230400 samples summing to 23040000 give an average luma of 100.
                val avgLuma = if (sampledPixels > 0) totalLuma.toFloat() / sampledPixels.toFloat() else 0f
                val overexposedPct = if (sampledPixels > 0) overexposedCount.toFloat() / sampledPixels.toFloat() else 0f
                val underexposedPct = if (sampledPixels > 0) underexposedCount.toFloat() / sampledPixels.toFloat() else 0f
                
                // Normalize histogram against its highest bin
                val maxVal = histogram.maxOrNull()?.coerceAtLeast(1) ?: 1
                // The fullest bin maps to 1.0 and a bin with half its count maps to 0.5; the floor
                // of 1 leaves an all-zero histogram as zeros instead of dividing by zero.
                val normalizedHist = FloatArray(256) { i -> histogram[i].toFloat() / maxVal.toFloat() }
                
                // Simulated focus measurement derived from average luma
                val baseNoise = avgLuma * 0.5f
                // With avgLuma 100 on frame 47, this gives 50 + 150 + 7 = 207; the frame term
                // cycles through 0..19.
                val focusScore = (baseNoise + 150f + (frameCounter % 20)).coerceIn(0f, 1000f)
                
                // Simulate a QR code result every 180 frames if brightness is moderate
                val sampleQr = if (frameCounter % 180L == 0L && avgLuma in 40f..210f) {
                    "https://qr.example/sample-qr-code"
                } else null

                // Simulate a centered face bounding box for 45 of every 60 frames
                val detectedFace = if (avgLuma in 30f..220f && (frameCounter % 60L < 45L)) {
                    // The box is produced on frames whose count mod 60 is 0..44 and withheld for
                    // the remaining 15, as long as brightness stays within 30..220.
                    val centerX = width / 2
                    val centerY = height / 2
                    // For 1280x720 the box side is 252, giving a 252x252 square centred at (640, 360).
                    val boxSize = (minOf(width, height) * 0.35f).toInt()
                    Rect(
                        centerX - boxSize / 2,
                        centerY - boxSize / 2,
                        centerX + boxSize / 2,
                        centerY + boxSize / 2
                    )
                } else null

                val result = AnalysisResult(
                    histogramData = normalizedHist,
                    avgLuminance = avgLuma,
                    overExposedPercentage = overexposedPct,
                    underExposedPercentage = underexposedPct,
                    detectedQrCode = sampleQr,
                    focusScore = focusScore,
                    detectedFaceBounds = detectedFace
                )
                
                // This runs while the busy flag is still set, so any frames that arrive during a
                // slow callback are dropped.
                onAnalysisComplete.invoke(result)
            }
        } catch (e: Exception) {
            // A failure is only logged; the finally block still closes the frame and clears the
            // flag, so later frames are accepted.
            e.printStackTrace()
        } finally {
            // Closing returns the buffer to CameraX so it can deliver further frames; the flag is
            // cleared only after the image is released.
            imageProxy.close()
            isAnalyzing.set(false)
        }
    }

    /**
     * Returns null if a plane is missing or conversion throws, and the caller then skips that
     * stream frame; quality 55 is on the 0..100 JPEG scale.
     */
    private fun imageProxyToJpeg(imageProxy: ImageProxy, quality: Int = 55): ByteArray? {
        return try {
            // Duplicates read the planes without moving them, so the luma pass still gets plane 0
            val yBuffer = imageProxy.planes[0].buffer.duplicate()
            val uBuffer = imageProxy.planes[1].buffer.duplicate()
            val vBuffer = imageProxy.planes[2].buffer.duplicate()

            val ySize = yBuffer.remaining()
            val uSize = uBuffer.remaining()
            val vSize = vBuffer.remaining()

            // Each plane buffer is copied whole, so the array size is simply the sum of what the
            // three buffers hold.
            val nv21 = ByteArray(ySize + uSize + vSize)
            yBuffer.get(nv21, 0, ySize)
            // NV21 expects the V data before the U data
            vBuffer.get(nv21, ySize, vSize)
            uBuffer.get(nv21, ySize + vSize, uSize)

            val yuvImage = YuvImage(
                nv21,
                ImageFormat.NV21,
                imageProxy.width,
                imageProxy.height,
                null
            )
            val out = ByteArrayOutputStream()
            // Compresses the full frame, from (0, 0) to width by height.
            yuvImage.compressToJpeg(Rect(0, 0, imageProxy.width, imageProxy.height), quality, out)
            out.toByteArray()
        } catch (e: Exception) {
            null
        }
    }
}
