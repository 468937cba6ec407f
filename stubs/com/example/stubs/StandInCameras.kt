// Stand-in for the host: the camera is a device, and no served fake exists. This registers a back
// camera ("0") and a front camera ("1") with Robolectric's own camera service, and an AVC encoder
// for VideoCapture, so that CameraX's real camera2 code binds and opens them. They deliver no
// frames: takePicture never calls back and ImageAnalysis gets nothing.
package com.example.stubs

import android.content.Context
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder

object StandInCameras {
    const val MAX_DIGITAL_ZOOM = 8f

    fun install(context: Context) {
        val cameraManager = context.getSystemService(CameraManager::class.java)
        listOf("0" to CC.LENS_FACING_BACK, "1" to CC.LENS_FACING_FRONT).forEach { (id, facing) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
                set(CC.LENS_FACING, facing)
                set(CC.SENSOR_ORIENTATION, if (facing == CC.LENS_FACING_BACK) 90 else 270)
                set(CC.SENSOR_INFO_TIMESTAMP_SOURCE, CC.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
                set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CC.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CC.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, MAX_DIGITAL_ZOOM)
                set(CC.FLASH_INFO_AVAILABLE, facing == CC.LENS_FACING_BACK)
                set(CC.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
                set(CC.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
                // HAL formats 0x21 JPEG, 0x22 PRIVATE, 0x23 YUV_420_888; small sizes fit the screen
                val map = StreamConfigurationMapBuilder.newBuilder()
                for (s in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240), Size(176, 144)))
                    map.addOutputSize(0x21, s).addOutputSize(0x22, s).addOutputSize(0x23, s)
                set(CC.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            }
            shadowOf(cameraManager).addCamera(id, characteristics)
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("standin.avc.encoder").setIsEncoder(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                        .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                            profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51
                        }))
                        .build()
                )
                .build()
        )
    }
}
