package com.example.camera

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer

/** A YUV_420_888 frame: rows of luma [rows], flat grey chroma. */
class YuvFrame(private val w: Int, private val h: Int, luma: (row: Int) -> Int) : ImageProxy {
    /**
     * Set by close(); the test asserts the analyzer closes the frame it is given.
     */
    var closed = false
    private class Plane(private val buf: ByteBuffer, private val stride: Int, private val pixel: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride() = stride
        override fun getPixelStride() = pixel
        override fun getBuffer() = buf
    }
    /**
     * Planar 4:2:0: U and V are each a quarter of the luma plane and have half its row stride.
     */
    private val planes: Array<ImageProxy.PlaneProxy> = arrayOf(
        Plane(ByteBuffer.wrap(ByteArray(w * h) { luma(it / w).toByte() }), w, 1),
        Plane(ByteBuffer.wrap(ByteArray(w * h / 4) { 128.toByte() }), w / 2, 1),
        Plane(ByteBuffer.wrap(ByteArray(w * h / 4) { 128.toByte() }), w / 2, 1)
    )
    override fun close() { closed = true }
    override fun getCropRect() = Rect(0, 0, w, h)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = h
    override fun getWidth() = w
    override fun getPlanes() = planes
    override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
    override fun getImage() = null
}

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameAnalyzerTest {
    @Test
    fun streamedFrameStillGetsItsAnalysisAndTheJpegDecodes() {
        var result: AnalysisResult? = null
        var jpeg: ByteArray? = null
        // Half the rows burnt out, a quarter crushed, a quarter mid grey
        val frame = YuvFrame(64, 48) { row -> if (row < 24) 250 else if (row < 36) 5 else 128 }
        FrameAnalyzer(onAnalysisComplete = { result = it }, onJpegFrameAvailable = { jpeg = it }).analyze(frame)

        val r = assertNotNull(result).let { result!! }
        // (96000 + 960 + 24576) / 768 = 158.25: the three bands weigh 2:1:1, as their 24, 12 and
        // 12 rows do.
        assertEquals((384 * 250 + 192 * 5 + 192 * 128) / 768f, r.avgLuminance, 0.001f)
        assertEquals(0.5f, r.overExposedPercentage, 0.0001f)
        assertEquals(0.25f, r.underExposedPercentage, 0.0001f)
        // The fullest bin reads 1 and the rest scale to it: bands with half as many pixels give
        // 0.5, and the sum is 2.
        assertEquals(1f, r.histogramData[250], 0f)
        assertEquals(0.5f, r.histogramData[5], 0f)
        assertEquals(0.5f, r.histogramData[128], 0f)
        assertEquals(2f, r.histogramData.sum(), 0f)
        assertTrue(frame.closed)

        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg!!.size)
        assertEquals(64 to 48, bitmap.width to bitmap.height)
    }
}
