// Stand-in for the host: Robolectric has no shadow for android.graphics.YuvImage, whose JPEG encoder
// is native, so compressToJpeg wrote nothing there. This one converts the NV21 data to ARGB and
// encodes it through Bitmap.compress (real under @GraphicsMode(NATIVE)). Registered in
// robolectric.properties.
package com.example.stubs

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var realImage: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // YUY2 gives false in this stub, unlike Android, which encodes YUY2 as well as NV21.
        if (realImage.yuvFormat != ImageFormat.NV21) return false
        val data = realImage.yuvData
        val w = realImage.width
        val h = realImage.height
        val argb = IntArray(rectangle.width() * rectangle.height())
        for (y in rectangle.top until rectangle.bottom) for (x in rectangle.left until rectangle.right) {
            val luma = data[y * w + x].toInt() and 0xFF
            val vu = w * h + (y / 2) * w + (x / 2) * 2
            val v = (data[vu].toInt() and 0xFF) - 128
            val u = (data[vu + 1].toInt() and 0xFF) - 128
            val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
            val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
            val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
            argb[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
