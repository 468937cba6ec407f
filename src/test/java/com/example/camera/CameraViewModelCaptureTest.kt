package com.example.camera

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.camera.video.finalizeEvent
import androidx.camera.video.pauseEvent
import androidx.camera.video.startEvent
import androidx.core.util.Consumer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.clearMedia
import com.example.data.MediaType
import com.example.storedMedia
import com.example.stubs.idleMainUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Shadows.shadowOf

// Kotlin-declared parameters refuse the nulls Mockito's matchers return
@Suppress("UNCHECKED_CAST")
private fun <T> anyArg(): T { any<T>(); return null as T }
@Suppress("UNCHECKED_CAST")
private fun <T> ArgumentCaptor<T>.take(): T { capture(); return null as T }

/** takePhoto and recording through test doubles: the stand-in camera delivers no frames. */
@RunWith(AndroidJUnit4::class)
class CameraViewModelCaptureTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var viewModel: CameraViewModel
    private val state get() = viewModel.uiState.value

    @Before
    fun setUp() {
        clearMedia(app)
        viewModel = CameraViewModel(app)
    }

    private fun until(done: () -> Boolean) = assertTrue(idleMainUntil(done = done))

    @Test
    fun takePhotoStoresTheSavedImageOrReportsTheError() {
        val imageCapture = mock(ImageCapture::class.java)
        val callback = ArgumentCaptor.forClass(ImageCapture.OnImageSavedCallback::class.java)
        val uri = Uri.parse("content://media/external/images/media/7")

        viewModel.takePhoto(app, imageCapture)
        assertTrue(state.isCapturingPhoto)
        verify(imageCapture).takePicture(any(ImageCapture.OutputFileOptions::class.java), any(), callback.capture())
        callback.value.onImageSaved(ImageCapture.OutputFileResults(uri))
        until { storedMedia(app).isNotEmpty() && !state.isCapturingPhoto }
        assertEquals(MediaType.PHOTO, storedMedia(app).single().type)
        assertEquals(uri.toString(), state.lastCapturedThumbnailUri)
        assertEquals("Foto gespeichert in DCIM/CameraPro", state.statusMessage)

        viewModel.takePhoto(app, imageCapture)
        verify(imageCapture, org.mockito.Mockito.times(2)).takePicture(any(ImageCapture.OutputFileOptions::class.java), any(), callback.capture())
        callback.value.onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "kaputt", null))
        assertFalse(state.isCapturingPhoto)
        assertEquals("Aufnahme-Fehler: kaputt", state.statusMessage)
        assertEquals(1, storedMedia(app).size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_500))
        assertNull(state.statusMessage)
    }

    @Test
    fun recordingCountsSecondsPausesAndStoresTheVideoOrReportsTheError() {
        val recorder = mock(Recorder::class.java)
        val pending = mock(PendingRecording::class.java)
        val recording = mock(Recording::class.java)
        val options = ArgumentCaptor.forClass(MediaStoreOutputOptions::class.java)
        @Suppress("UNCHECKED_CAST")
        val listener = ArgumentCaptor.forClass(Consumer::class.java) as ArgumentCaptor<Consumer<VideoRecordEvent>>
        doReturn(pending).`when`(recorder).prepareRecording(anyArg(), options.take())
        doReturn(pending).`when`(pending).withAudioEnabled()
        doReturn(recording).`when`(pending).start(anyArg(), listener.take())
        val uri = Uri.parse("content://media/external/video/media/9")

        viewModel.startVideoRecording(app, recorder, hasAudioPermission = true)
        verify(pending).withAudioEnabled()
        listener.value.accept(startEvent(options.value))
        assertTrue(state.isRecordingVideo)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_100))
        assertEquals(3L, state.recordingDurationSeconds)

        viewModel.pauseResumeVideoRecording()
        verify(recording).pause()
        listener.value.accept(pauseEvent(options.value))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(3L, state.recordingDurationSeconds)
        viewModel.pauseResumeVideoRecording()
        verify(recording).resume()

        viewModel.stopVideoRecording()
        verify(recording).stop()
        listener.value.accept(finalizeEvent(options.value, uri))
        until { state.statusMessage == "Video gespeichert in DCIM/CameraPro (3 s)" }
        val video = storedMedia(app).single()
        assertEquals(MediaType.VIDEO to 3L, video.type to video.durationSeconds)
        assertFalse(state.isRecordingVideo)

        // Stopped by the camera closing: the file is still written, so it is kept
        viewModel.startVideoRecording(app, recorder, hasAudioPermission = false)
        listener.value.accept(startEvent(options.value))
        listener.value.accept(finalizeEvent(options.value, uri, VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE))
        until { storedMedia(app).size == 2 }

        viewModel.startVideoRecording(app, recorder, hasAudioPermission = false)
        listener.value.accept(startEvent(options.value))
        listener.value.accept(finalizeEvent(options.value, Uri.EMPTY, VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE))
        assertEquals("Video-Fehler: ${VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE}", state.statusMessage)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, storedMedia(app).size)
    }
}
