package com.example

import android.app.Application
import android.content.ContentValues
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.MediaStore
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.camera.CameraViewModel
import com.example.camera.SensorLevelManager
import com.example.data.MediaItem
import com.example.data.MediaType
import com.example.network.AppMode
import com.example.network.NsdHelper
import com.example.network.RemoteCommand
import com.example.stubs.StandInCameras
import com.example.stubs.idleMainUntil
import com.example.stubs.openCameraInfo
import com.example.stubs.prepareHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sensorManager = app.getSystemService(SensorManager::class.java)!!
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            prepareHost(app)
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
            clearMedia(app)
        }
    }).around(composeRule)

    private val viewModel get() = ViewModelProvider(composeRule.activity)[CameraViewModel::class.java]
    private val state get() = viewModel.uiState.value

    /** The compose rule holds the frame clock: each round draws a frame, then checks. */
    private fun until(done: () -> Boolean) =
        assertTrue(idleMainUntil { composeRule.mainClock.advanceTimeByFrame(); done() })

    private fun awaitLens(facing: Int) = until { openCameraInfo(app)?.lensFacing == facing && boundUseCases().isNotEmpty() }

    @Test
    @Config(qualifiers = "w393dp-h851dp-xhdpi") // the start's phone size, where VIDEO's first bind fails with an Error
    fun startBindsTheCameraAndItsControlsRebindIt() {
        awaitLens(CameraSelector.LENS_FACING_BACK)
        assertEquals(StandInCameras.MAX_DIGITAL_ZOOM, state.maxZoom)

        composeRule.onNodeWithContentDescription("Blitz").performClick()
        until { boundUseCases().filterIsInstance<ImageCapture>().single().flashMode == ImageCapture.FLASH_MODE_ON }

        composeRule.onNodeWithContentDescription("Auslöser").performClick()
        assertTrue(state.isCapturingPhoto)

        // The lens switch rebinds: the front camera opens and the pending capture ends in an error
        composeRule.onNodeWithContentDescription("Kamera wechseln").performClick()
        awaitLens(CameraSelector.LENS_FACING_FRONT)
        until { !state.isCapturingPhoto }
        assertTrue(state.statusMessage!!.startsWith("Aufnahme-Fehler"))

        // A MASTER's TAKE_PHOTO, as the server hands it on
        CameraViewModel::class.java.getDeclaredMethod("handleRemoteCommand", RemoteCommand::class.java)
            .apply { isAccessible = true }.invoke(viewModel, RemoteCommand("TAKE_PHOTO"))
        until { state.isCapturingPhoto && !viewModel.remoteTriggerTakePhoto.value }

        composeRule.onNodeWithText("VIDEO").performClick()
        until { boundUseCases().none { it is ImageCapture } && boundUseCases().isNotEmpty() }
    }

    @Test
    fun levelMeterFollowsTheSensorWhileTheScreenIsShown() {
        awaitLens(CameraSelector.LENS_FACING_BACK)
        val level = shadowOf(sensorManager).listeners.filterIsInstance<SensorLevelManager>().single()
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        fun tilt(degrees: Double) = SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(0)
            .setValues(floatArrayOf((-9.81 * sin(Math.toRadians(degrees))).toFloat(), 0f, (9.81 * cos(Math.toRadians(degrees))).toFloat()))
            .build()

        shadowOf(sensorManager).sendSensorEventToListeners(tilt(10.0))
        assertEquals(10f, level.levelState.value.rollDegrees, 0.01f)
        assertFalse(level.levelState.value.isLevel)
        repeat(20) { shadowOf(sensorManager).sendSensorEventToListeners(tilt(0.0)) }
        assertTrue(level.levelState.value.isLevel)

        composeRule.runOnUiThread { viewModel.switchAppMode(AppMode.MASTER) }
        until { !shadowOf(sensorManager).hasListener(level) }
    }

    @Test
    fun tapFocusesThereAndAVerticalDragOnTheRingSetsExposure() {
        awaitLens(CameraSelector.LENS_FACING_BACK)
        composeRule.onRoot().performTouchInput { click(center) }
        until { state.focusPointX != null }
        // Each drag goes on from where the last one left off
        repeat(2) { composeRule.onRoot().performTouchInput { swipe(center, center.copy(y = center.y - 200f)) } }
        until { state.exposureIndex >= 2 && openCameraInfo(app)?.exposureState?.exposureCompensationIndex == state.exposureIndex }
    }

    @Test
    fun mediaListDeletesAnItem() {
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!
        runBlocking {
            viewModel.repository.insertMedia(MediaItem(uriString = uri.toString(), path = "", displayName = "IMG_1.jpg",
                type = MediaType.PHOTO, mimeType = "image/jpeg", dateAdded = 1L))
        }
        until { state.lastCapturedThumbnailUri == uri.toString() }

        composeRule.onNodeWithContentDescription("Mediathek").performClick()
        composeRule.onNodeWithText("IMG_1.jpg").assertExists()
        composeRule.onNodeWithContentDescription("Löschen IMG_1.jpg").performClick()
        // The status follows Room's delete, which resumes on the main thread only after its commit
        until { composeRule.onAllNodesWithText("Medium gelöscht").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(storedMedia(app).isEmpty())
        assertTrue(shadowOf(app.contentResolver).deletedUris.contains(uri))
    }

    @Test
    fun masterListsTheSlaveConnectsOnTapShowsTheStreamAndDisconnects() {
        val slave = CameraViewModel(app)
        slave.switchAppMode(AppMode.SLAVE)
        composeRule.onNodeWithText("Master").performClick()
        until { composeRule.onAllNodesWithText(NsdHelper.SERVICE_NAME).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText(NsdHelper.SERVICE_NAME).performClick()
        until { slave.cameraServer.connectedClientsCount.value == 1 }
        until {
            slave.broadcastJpegFrame(jpegFrame())
            composeRule.onAllNodesWithContentDescription("Fernsteuerung Stream").fetchSemanticsNodes().isNotEmpty()
        }

        composeRule.onNodeWithContentDescription("Trennen").performClick()
        until { viewModel.appMode.value == AppMode.STANDALONE && slave.cameraServer.connectedClientsCount.value == 0 }
        slave.switchAppMode(AppMode.STANDALONE)
        until { slaveServerStopped() }
    }
}
