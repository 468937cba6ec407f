/*
 * Shows the local camera and keeps CameraX bound to match CameraUiState. An effect keyed on lens,
 * mode, aspect ratio and video quality rebinds through bindCamera, stores the new Camera,
 * ImageCapture and Recorder in Compose state, and passes the camera control to the view model.
 * Flash and torch are applied to the live objects without a rebind. ImageAnalysis feeds
 * FrameAnalyzer on one background thread, and FrameAnalyzer reports results and JPEG frames to the
 * view model. Remote photo and video triggers are view-model flags that this screen acts on and
 * then consumes.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.util.Rational
import android.util.Size
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.GridOff
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.concurrent.futures.await
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.camera.AnalysisResult
import com.example.camera.AspectRatioOption
import com.example.camera.CameraMode
import com.example.camera.CameraUiState
import com.example.camera.CameraViewModel
import com.example.camera.FrameAnalyzer
import com.example.camera.GridType
import com.example.camera.SensorLevelManager
import com.example.camera.VideoQualityOption
import com.example.ui.components.FocusRingOverlay
import com.example.ui.components.GridOverlay
import com.example.ui.components.LevelMeterOverlay
import com.example.ui.theme.BentoBorder
import com.example.ui.theme.BentoLavender
import com.example.ui.theme.DarkCharcoal
import com.example.ui.theme.RecordingRed
import com.example.ui.theme.SurfaceDark
import com.example.ui.theme.SurfaceVariantDark
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The local camera: binds CameraX for the current mode, hosts the overlays and a control for each
 * camera setting, and carries out the photo and video triggers a MASTER sends.
 */
@Composable
fun CameraScreen(
    viewModel: CameraViewModel,
    hasAudioPermission: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val uiState by viewModel.uiState.collectAsState()
    val mediaItems by viewModel.mediaItems.collectAsState()
    val remoteTriggerTakePhoto by viewModel.remoteTriggerTakePhoto.collectAsState()
    val remoteTriggerToggleVideo by viewModel.remoteTriggerToggleVideo.collectAsState()

    // Remembered so that one view survives recomposition. AndroidView shows it and every Preview
    // use case renders into its surface provider.
    val previewView = remember { PreviewView(context) }
    val levelManager = remember { SensorLevelManager(context) }
    val levelData by levelManager.levelState.collectAsState()
    // A single thread delivers frames to FrameAnalyzer one at a time. It is shut down when the
    // screen leaves composition.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val frameAnalyzer = remember {
        FrameAnalyzer(
            onAnalysisComplete = viewModel::updateFrameAnalysis,
            onJpegFrameAvailable = viewModel::broadcastJpegFrame
        )
    }
    // These are Compose state so that closures and the UI read the latest bound objects. They stay
    // null until the first bind succeeds and are reset to null when a bind fails, which turns the
    // shutter, tap-to-focus and recording start into no-ops.
    var provider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var recorder by remember { mutableStateOf<Recorder?>(null) }
    var showMediaLibrary by remember { mutableStateOf(false) }

    // The key is the remembered levelManager, so this runs once each time the screen enters
    // composition. On disposal it stops the sensor, unbinds the camera, clears the view model's
    // control and shuts the analysis thread.
    DisposableEffect(levelManager) {
        levelManager.startListening()
        onDispose {
            levelManager.stopListening()
            // provider is read through its state delegate when disposal runs, so this is the last
            // provider obtained, or null if none was obtained yet.
            provider?.unbindAll()
            viewModel.setCameraControl(null)
            analysisExecutor.shutdown()
        }
    }

    // Rebinds whenever what the camera is bound with changes; CameraX binds on the main thread only
    LaunchedEffect(uiState.isFrontCamera, uiState.cameraMode, uiState.aspectRatio, uiState.videoQuality) {
        try {
            // getInstance returns a future that await suspends on. The result is stored in
            // provider so that disposal can unbind it.
            val cameraProvider = ProcessCameraProvider.getInstance(context).await().also { provider = it }
            withContext(Dispatchers.Main) {
                val bound = bindCamera(cameraProvider, lifecycleOwner, previewView, uiState, frameAnalyzer, analysisExecutor)
                camera = bound.camera
                imageCapture = bound.imageCapture
                recorder = bound.recorder
                // Replaces the control from the previous binding with the new camera's control.
                viewModel.setCameraControl(bound.camera.cameraControl)
                // zoomState may have no value yet, in which case the earlier zoom bounds are kept.
                bound.camera.cameraInfo.zoomState.value?.let { viewModel.updateZoomBounds(it.minZoomRatio, it.maxZoomRatio) }
                // The torch is not a key of this effect, so an enabled torch is reapplied to each
                // newly bound camera.
                if (uiState.isTorchEnabled) bound.camera.cameraControl.enableTorch(true)
            }
        } catch (e: Exception) {
            // When a key changes, this effect is cancelled and restarted. Rethrowing the
            // cancellation keeps it from being reported as a camera error.
            if (e is CancellationException) throw e
            // All three handles are cleared so the controls stop acting on objects that are no
            // longer bound.
            camera = null
            imageCapture = null
            recorder = null
            viewModel.showStatus("Kamera-Fehler: ${e.localizedMessage}")
        }
    }

    // Flash changes go onto the existing ImageCapture without a rebind. Keying on imageCapture as
    // well means a capture created by a rebind also gets the current mode.
    LaunchedEffect(uiState.flashMode, imageCapture) {
        imageCapture?.flashMode = uiState.flashMode
    }

    // Reads uiState when called, not when defined. A start needs a bound Recorder, which only
    // VIDEO mode creates, so in other modes only a stop can happen.
    fun toggleRecording() {
        if (uiState.isRecordingVideo) {
            viewModel.stopVideoRecording()
        } else {
            recorder?.let { viewModel.startVideoRecording(context, it, hasAudioPermission) }
        }
    }

    // The photo is taken, then the flag is consumed. Consuming resets the flag, which restarts
    // this effect with false, so each remote request fires once. Without a bound ImageCapture (any
    // mode but PHOTO), the request is consumed and no photo is taken.
    LaunchedEffect(remoteTriggerTakePhoto) {
        if (remoteTriggerTakePhoto) {
            imageCapture?.let { viewModel.takePhoto(context, it) }
            viewModel.consumeRemoteTriggerPhoto()
        }
    }

    // Same one-shot pattern as the photo trigger. toggleRecording decides between start and stop
    // from the current state.
    LaunchedEffect(remoteTriggerToggleVideo) {
        if (remoteTriggerToggleVideo) {
            toggleRecording()
            viewModel.consumeRemoteTriggerVideo()
        }
    }

    Column(modifier = modifier.fillMaxSize().background(DarkCharcoal)) {
        // Preview with overlays; a tap focuses and meters at that point
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInput(Unit) {
                    // pointerInput(Unit) never restarts, and this works because camera and
                    // previewView are read at each tap rather than captured once.
                    detectTapGestures { offset ->
                        viewModel.setTapToFocusPoint(offset.x, offset.y)
                        // The tap offset is in the Box's pixels, which match the PreviewView's
                        // because the view fills the Box. The factory maps that point into the
                        // camera's metering space.
                        val point = previewView.meteringPointFactory.createPoint(offset.x, offset.y)
                        camera?.cameraControl?.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
                    }
                }
        ) {
            // The factory returns the remembered view, so recomposition never creates a second
            // PreviewView.
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            GridOverlay(gridType = uiState.gridType)
            if (uiState.isLevelMeterEnabled) {
                LevelMeterOverlay(levelData = levelData)
            }
            val focusX = uiState.focusPointX
            val focusY = uiState.focusPointY
            // The focus ring only appears once a tap has set both coordinates.
            if (focusX != null && focusY != null) {
                FocusRingOverlay(
                    x = focusX,
                    y = focusY,
                    exposureIndex = uiState.exposureIndex,
                    onExposureChange = viewModel::setExposureIndex
                )
            }
            // Children later in the Box draw on top, so the settings bar and readouts sit above
            // the preview and the overlays.
            SettingsBar(uiState, viewModel, Modifier.align(Alignment.TopCenter))
            Column(
                modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (uiState.cameraMode == CameraMode.ANALYZER) {
                    AnalyzerReadout(uiState.analysisResult)
                }
                if (uiState.isHistogramEnabled) {
                    Histogram(uiState.analysisResult.histogramData)
                }
            }
            if (uiState.isRecordingVideo) {
                // Minutes and seconds come from the total seconds. For example, 125 s gives 125 /
                // 60 = 2 and 125 % 60 = 5, shown as "REC 02:05".
                Text(
                    text = "REC %02d:%02d".format(uiState.recordingDurationSeconds / 60, uiState.recordingDurationSeconds % 60),
                    color = RecordingRed,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 64.dp)
                )
            }
        }

        // Control panel
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(SurfaceDark)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Zoom ${"%.1f".format(uiState.zoomRatio)}x",
                    color = BentoLavender,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                // The range follows the zoom bounds reported after each bind, so it changes when
                // the lens changes.
                Slider(
                    value = uiState.zoomRatio,
                    onValueChange = viewModel::setZoomRatio,
                    valueRange = uiState.minZoom..uiState.maxZoom,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = BentoLavender,
                        activeTrackColor = BentoLavender,
                        inactiveTrackColor = BentoBorder
                    )
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Selecting a mode changes cameraMode, which is a key of the binding effect and so
                // triggers a rebind.
                listOf(CameraMode.PHOTO to "FOTO", CameraMode.VIDEO to "VIDEO", CameraMode.ANALYZER to "ANALYSE").forEach { (mode, label) ->
                    Text(
                        text = label,
                        color = if (uiState.cameraMode == mode) BentoLavender else Color.White.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { viewModel.setCameraMode(mode) }.padding(8.dp)
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                LatestMediaButton(uiState.lastCapturedThumbnailUri) { showMediaLibrary = true }
                // onPhoto does nothing while no ImageCapture is bound, which is the case outside
                // PHOTO mode and after a failed bind.
                ShutterButton(uiState, onPhoto = { imageCapture?.let { viewModel.takePhoto(context, it) } }, onVideo = ::toggleRecording)
                // While recording, the lens switch is replaced by pause and resume, so the lens
                // cannot be switched from here mid-recording.
                if (uiState.isRecordingVideo) {
                    ControlButton(
                        icon = if (uiState.isVideoPaused) Icons.Default.PlayArrow else Icons.Default.Pause,
                        description = if (uiState.isVideoPaused) "Fortsetzen" else "Pause",
                        onClick = viewModel::pauseResumeVideoRecording
                    )
                } else {
                    ControlButton(Icons.Default.Cameraswitch, "Kamera wechseln", onClick = viewModel::toggleCameraLens)
                }
            }
        }
    }

    // Composed after the column, so the library draws over the whole screen.
    if (showMediaLibrary) {
        MediaLibrary(
            items = mediaItems,
            onDelete = { viewModel.deleteMediaItem(context, it) },
            onClose = { showMediaLibrary = false }
        )
    }
}

/**
 * The outcome of one bind. imageCapture is non-null only in PHOTO mode, and recorder only in VIDEO
 * mode.
 */
private class BoundCamera(val camera: Camera, val imageCapture: ImageCapture?, val recorder: Recorder?)

/**
 * PHOTO: Preview + ImageCapture + ImageAnalysis; VIDEO: Preview + VideoCapture, plus ImageAnalysis
 * where the camera can share its streams; ANALYZER: Preview + ImageAnalysis. Use cases are built
 * anew for each bind, as a failed bind leaves them unusable.
 */
private fun bindCamera(
    provider: ProcessCameraProvider,
    owner: LifecycleOwner,
    previewView: PreviewView,
    state: CameraUiState,
    analyzer: FrameAnalyzer,
    executor: java.util.concurrent.Executor
): BoundCamera {
    val selector = if (state.isFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
    /**
     * 16:9 uses the 16:9 strategy. Both 4:3 and 1:1 request 4:3 streams, and 1:1 is then cropped
     * to a square by the viewport set below.
     */
    val resolution = ResolutionSelector.Builder().setAspectRatioStrategy(
        if (state.aspectRatio == AspectRatioOption.RATIO_16_9) AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
        else AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
    ).build()
    /**
     * An exhaustive mapping, so any new quality option fails to compile until it is mapped.
     */
    val quality = when (state.videoQuality) {
        VideoQualityOption.UHD_4K -> Quality.UHD
        VideoQualityOption.FHD_1080P -> Quality.FHD
        VideoQualityOption.HD_720P -> Quality.HD
        VideoQualityOption.SD_480P -> Quality.SD
    }

    fun bind(withAnalysis: Boolean): BoundCamera {
        val preview = Preview.Builder().setResolutionSelector(resolution).build()
            .also { it.surfaceProvider = previewView.surfaceProvider }
        // Analysis is built on every call but only added to the group when withAnalysis is true.
        // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so no queue builds up.
        val analysis = ImageAnalysis.Builder().setResolutionSelector(resolution)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            .also { it.setAnalyzer(executor, analyzer) }
        val capture = if (state.cameraMode == CameraMode.PHOTO) {
            ImageCapture.Builder().setResolutionSelector(resolution).setFlashMode(state.flashMode).build()
        } else null
        val recorder = if (state.cameraMode == CameraMode.VIDEO) {
            // The chosen quality is tried first, then lower ones, then anything above SD. For
            // example, asking for UHD on a camera that offers FHD at most records FHD.
            Recorder.Builder()
                .setQualitySelector(QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                .build()
        } else null
        val group = UseCaseGroup.Builder()
        // listOfNotNull leaves out what the mode does not use. PHOTO binds preview, capture and
        // analysis. VIDEO binds preview and video capture, plus analysis when allowed. ANALYZER
        // binds preview and analysis.
        listOfNotNull(preview, capture, recorder?.let { VideoCapture.withOutput(it) }, analysis.takeIf { withAnalysis })
            .forEach { group.addUseCase(it) }
        if (state.aspectRatio == AspectRatioOption.RATIO_1_1) {
            // The viewport crops every use case in the group to the same square. If the view is
            // not attached to a display, rotation defaults to 0.
            group.setViewPort(ViewPort.Builder(Rational(1, 1), previewView.display?.rotation ?: Surface.ROTATION_0).build())
        }
        // Unbinds everything first, so use cases from the previous mode do not compete for the
        // camera.
        provider.unbindAll()
        return BoundCamera(provider.bindToLifecycle(owner, selector, group.build()), capture, recorder)
    }

    /**
     * A retry without analysis happens only in VIDEO mode, for cameras that cannot run that
     * combination of streams. Other modes, and a second failure, throw to the caller's catch.
     */
    return try {
        bind(withAnalysis = true)
    } catch (e: Throwable) {
        if (state.cameraMode != CameraMode.VIDEO) throw e
        bind(withAnalysis = false)
    }
}

@Composable
private fun SettingsBar(uiState: CameraUiState, viewModel: CameraViewModel, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Any flash mode other than ON or AUTO shows the off icon.
        val flashIcon = when (uiState.flashMode) {
            ImageCapture.FLASH_MODE_ON -> Icons.Default.FlashOn
            ImageCapture.FLASH_MODE_AUTO -> Icons.Default.FlashAuto
            else -> Icons.Default.FlashOff
        }
        ControlButton(flashIcon, "Blitz", onClick = viewModel::cycleFlashMode)
        ControlButton(
            if (uiState.isTorchEnabled) Icons.Default.FlashlightOn else Icons.Default.FlashlightOff,
            "Taschenlampe", uiState.isTorchEnabled, viewModel::toggleTorch
        )
        ControlButton(
            if (uiState.gridType == GridType.NONE) Icons.Default.GridOff else Icons.Default.GridOn,
            "Raster", uiState.gridType != GridType.NONE, viewModel::cycleGridType
        )
        ControlButton(Icons.Default.Straighten, "Wasserwaage", uiState.isLevelMeterEnabled, viewModel::toggleLevelMeter)
        ControlButton(Icons.Default.BarChart, "Histogramm", uiState.isHistogramEnabled, viewModel::toggleHistogram)
        ControlButton(
            if (uiState.isAudioEnabled) Icons.Default.Mic else Icons.Default.MicOff,
            "Ton", uiState.isAudioEnabled, viewModel::toggleAudio
        )
        val ratioLabel = when (uiState.aspectRatio) {
            AspectRatioOption.RATIO_4_3 -> "4:3"
            AspectRatioOption.RATIO_16_9 -> "16:9"
            AspectRatioOption.RATIO_1_1 -> "1:1"
        }
        // Each tap moves to the next value in declaration order, wrapping around at the end.
        TextChip(ratioLabel) { viewModel.setAspectRatio(uiState.aspectRatio.next()) }
        val qualityLabel = when (uiState.videoQuality) {
            VideoQualityOption.UHD_4K -> "4K"
            VideoQualityOption.FHD_1080P -> "1080p"
            VideoQualityOption.HD_720P -> "720p"
            VideoQualityOption.SD_480P -> "480p"
        }
        TextChip(qualityLabel) { viewModel.setVideoQuality(uiState.videoQuality.next()) }
    }
}

/**
 * The next constant wraps around. For a three-value enum, ordinal 2 gives (2 + 1) % 3 = 0, which
 * is the first value.
 */
private inline fun <reified T : Enum<T>> T.next(): T = enumValues<T>().let { it[(ordinal + 1) % it.size] }

@Composable
private fun ControlButton(icon: ImageVector, description: String, active: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(if (active) BentoLavender.copy(alpha = 0.25f) else SurfaceVariantDark.copy(alpha = 0.8f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(20.dp), tint = if (active) BentoLavender else Color.White)
    }
}

@Composable
private fun TextChip(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(SurfaceVariantDark.copy(alpha = 0.8f))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 6.dp)
    )
}

@Composable
private fun ShutterButton(uiState: CameraUiState, onPhoto: () -> Unit, onVideo: () -> Unit) {
    // The colour and the accessibility text depend on the mode, and in VIDEO mode the text also
    // depends on whether recording is running.
    val (color, description) = when (uiState.cameraMode) {
        CameraMode.PHOTO -> Color.White to "Auslöser"
        CameraMode.VIDEO -> RecordingRed to if (uiState.isRecordingVideo) "Aufnahme stoppen" else "Aufnahme starten"
        CameraMode.ANALYZER -> SurfaceVariantDark to "Analyse"
    }
    // The border is drawn on the outer circle, then the padding insets the fill by 6 dp. While
    // recording, the fill becomes a rounded square, and while a photo is being captured it turns
    // lavender.
    Box(
        modifier = Modifier
            .size(68.dp)
            .clip(CircleShape)
            .border(3.dp, Color.White, CircleShape)
            .padding(6.dp)
            .clip(if (uiState.isRecordingVideo) RoundedCornerShape(8.dp) else CircleShape)
            .background(if (uiState.isCapturingPhoto) BentoLavender else color)
            .semantics { contentDescription = description }
            .clickable(enabled = uiState.cameraMode != CameraMode.ANALYZER) {
                // The button is disabled in ANALYZER mode, so a tap here is always either PHOTO or
                // VIDEO.
                if (uiState.cameraMode == CameraMode.PHOTO) onPhoto() else onVideo()
            }
    )
}

@Composable
private fun LatestMediaButton(uriString: String?, onClick: () -> Unit) {
    val context = LocalContext.current
    // Reloads whenever uriString changes, fetching a 96×96 thumbnail off the main thread. Any
    // failure yields null, and the library icon is shown instead.
    val thumbnail by produceState<Bitmap?>(null, uriString) {
        value = uriString?.let { uri ->
            withContext(Dispatchers.IO) {
                runCatching { context.contentResolver.loadThumbnail(Uri.parse(uri), Size(96, 96), null) }.getOrNull()
            }
        }
    }
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceVariantDark)
            .border(1.dp, BentoBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Copied into a local so that the null check smart-casts, which a delegated property does
        // not allow.
        val bitmap = thumbnail
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = "Mediathek", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Icon(Icons.Default.PhotoLibrary, contentDescription = "Mediathek", tint = BentoLavender)
        }
    }
}

@Composable
private fun Histogram(data: FloatArray) {
    Canvas(
        modifier = Modifier
            .size(128.dp, 56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(SurfaceDark.copy(alpha = 0.7f))
    ) {
        // Every bin gets an equal slice of the width, for example 1 dp each for 128 bins. A value
        // of 1 draws a full-height bar and 0 draws nothing.
        val barWidth = size.width / data.size
        data.forEachIndexed { i, value ->
            val x = i * barWidth
            drawLine(Color.White.copy(alpha = 0.8f), Offset(x, size.height), Offset(x, size.height * (1f - value)), barWidth)
        }
    }
}

@Composable
private fun AnalyzerReadout(result: AnalysisResult) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceDark.copy(alpha = 0.8f))
            .padding(10.dp)
    ) {
        // The fractions are scaled to percent, so 0.034 shows as 3.4 %. Writing "%%" prints a
        // literal percent sign.
        val lines = listOf(
            "Helligkeit: %.0f".format(result.avgLuminance),
            "Überbelichtet: %.1f %%".format(result.overExposedPercentage * 100f),
            "Unterbelichtet: %.1f %%".format(result.underExposedPercentage * 100f),
            "Schärfe: %.0f".format(result.focusScore),
            "QR: ${result.detectedQrCode ?: "–"}",
            "Gesicht: ${result.detectedFaceBounds?.toShortString() ?: "–"}"
        )
        lines.forEach { Text(it, color = Color.White, fontSize = 11.sp) }
    }
}
