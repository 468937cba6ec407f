/*
 * Holds the camera screen's state and links it to CameraX capture, the media database and a
 * two-device remote mode. Settings live in one CameraUiState flow that every setter changes
 * through copy. Capture methods write photos and videos to MediaStore and then store a MediaItem
 * through the repository. In SLAVE mode a server on port 8080 takes commands, which either change
 * settings directly or raise boolean triggers that the UI must consume, and each preview frame
 * goes out with a telemetry snapshot. In MASTER mode discovery fills a device list, connectToSlave
 * streams frames and telemetry into flows, and the remote* methods send commands.
 */
package com.example.camera

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.camera.core.CameraControl
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CameraDatabase
import com.example.data.MediaItem
import com.example.data.MediaRepository
import com.example.data.MediaType
import com.example.network.AppMode
import com.example.network.CameraClient
import com.example.network.CameraServer
import com.example.network.DiscoveredSlave
import com.example.network.NetworkStatus
import com.example.network.NsdHelper
import com.example.network.RemoteCommand
import com.example.network.RemoteTelemetry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Creates one discovery helper, one server and one client for its whole lifetime; onCleared
 * releases all three.
 */
class CameraViewModel(application: Application) : AndroidViewModel(application) {

    private val database = CameraDatabase.getDatabase(application)
    val repository = MediaRepository(database.mediaDao())

    val nsdHelper = NsdHelper(application)
    val cameraServer = CameraServer()
    val cameraClient = CameraClient()

    // Networking & Streaming Orchestration
    private val _appMode = MutableStateFlow(AppMode.STANDALONE)
    /**
     * Starts as STANDALONE; switchAppMode is the only shown code that changes it.
     */
    val appMode: StateFlow<AppMode> = _appMode.asStateFlow()

    private val _networkStatus = MutableStateFlow(NetworkStatus.DISCONNECTED)
    val networkStatus: StateFlow<NetworkStatus> = _networkStatus.asStateFlow()

    /**
     * Shows the loopback address until entering SLAVE mode copies the helper's address in.
     */
    private val _localIpAddress = MutableStateFlow("127.0.0.1")
    val localIpAddress: StateFlow<String> = _localIpAddress.asStateFlow()

    // Master Mode states
    private val _discoveredSlaves = MutableStateFlow<List<DiscoveredSlave>>(emptyList())
    val discoveredSlaves: StateFlow<List<DiscoveredSlave>> = _discoveredSlaves.asStateFlow()

    private val _selectedSlave = MutableStateFlow<DiscoveredSlave?>(null)
    val selectedSlave: StateFlow<DiscoveredSlave?> = _selectedSlave.asStateFlow()

    /**
     * Latest frame from the connected slave, replaced on every frame and cleared to null by
     * disconnectNetwork.
     */
    private val _remoteFrameBitmap = MutableStateFlow<Bitmap?>(null)
    val remoteFrameBitmap: StateFlow<Bitmap?> = _remoteFrameBitmap.asStateFlow()

    private val _remoteTelemetry = MutableStateFlow<RemoteTelemetry?>(null)
    val remoteTelemetry: StateFlow<RemoteTelemetry?> = _remoteTelemetry.asStateFlow()

    // Slave Mode states
    private val _registeredServiceName = MutableStateFlow<String?>(null)
    /**
     * Set only by the NSD registration success callback and cleared by disconnectNetwork.
     */
    val registeredServiceName: StateFlow<String?> = _registeredServiceName.asStateFlow()

    // Remote control triggers for the local Camera Engine
    private val _remoteTriggerTakePhoto = MutableStateFlow(false)
    /**
     * A trigger is set true by an incoming command and stays true until the UI calls the matching
     * consume method.
     */
    val remoteTriggerTakePhoto: StateFlow<Boolean> = _remoteTriggerTakePhoto.asStateFlow()

    private val _remoteTriggerToggleVideo = MutableStateFlow(false)
    val remoteTriggerToggleVideo: StateFlow<Boolean> = _remoteTriggerToggleVideo.asStateFlow()

    // Camera UI Settings state
    private val _uiState = MutableStateFlow(CameraUiState())
    val uiState: StateFlow<CameraUiState> = _uiState.asStateFlow()

    // All saved media items
    val mediaItems: StateFlow<List<MediaItem>> = repository.allMedia.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * Like mediaItems, the upstream query stays active for five seconds after the last collector
     * leaves, so a short gap such as a rotation does not restart it; the value is null until the
     * first emission.
     */
    val latestMedia: StateFlow<MediaItem?> = repository.latestMedia.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = null
    )

    // Active recording object
    private var activeRecording: Recording? = null
    /**
     * Ticks recordingDurationSeconds once per second; each startRecordingTimer replaces it, and
     * the Finalize event cancels it.
     */
    private var recordingTimerJob: Job? = null

    // Physical camera control reference
    private var cameraControl: CameraControl? = null

    init {
        // Keep lastCapturedThumbnailUri in sync with the latest stored media
        viewModelScope.launch {
            // Collects the repository flow directly, not the shared latestMedia, so the thumbnail
            // stays in sync for the ViewModel's whole life even with no UI subscriber.
            repository.latestMedia.collect { item ->
                _uiState.update { it.copy(lastCapturedThumbnailUri = item?.uriString) }
            }
        }
    }

    // Switch operating mode of the app, starting corresponding servers/discoveries
    fun switchAppMode(newMode: AppMode) {
        // Choosing the mode already active does nothing, so the server or discovery is not torn
        // down and restarted.
        if (_appMode.value == newMode) return
        
        // Cleanup current network services
        disconnectNetwork()
        
        _appMode.value = newMode
        
        // disconnectNetwork has just reset networkStatus to DISCONNECTED; each branch then sets
        // the status that belongs to the new mode.
        when (newMode) {
            AppMode.STANDALONE -> {
                _networkStatus.value = NetworkStatus.DISCONNECTED
                showStatus("Modus: Lokale Kamera (Standard)")
            }
            AppMode.SLAVE -> {
                // Read once and reused in the registration success message; the server and the NSD
                // registration both use port 8080.
                val ipAddr = nsdHelper.localIpAddress
                _localIpAddress.value = ipAddr
                // ADVERTISING is set before the server or the registration report back; a failure
                // from either callback overwrites it with ERROR.
                _networkStatus.value = NetworkStatus.ADVERTISING

                // Start Video Stream Server on port 8080
                cameraServer.startServer(
                    port = 8080,
                    onCommandReceived = { cmd -> handleRemoteCommand(cmd) },
                    onServerStatus = { ok, msg ->
                        if (!ok) {
                            // Only failures are handled here, so a successful start leaves
                            // ADVERTISING in place.
                            _networkStatus.value = NetworkStatus.ERROR
                            showStatus(msg)
                        }
                    }
                )

                // Register Service dynamically
                nsdHelper.registerSlaveService(
                    port = 8080,
                    onSuccess = { name ->
                        _registeredServiceName.value = name
                        showStatus("Kamera-Server aktiv: $name ($ipAddr:8080)")
                    },
                    onError = { err ->
                        _networkStatus.value = NetworkStatus.ERROR
                        showStatus("NSD Fehler: $err")
                    }
                )
            }
            AppMode.MASTER -> {
                _networkStatus.value = NetworkStatus.DISCOVERING
                startMasterDiscovery()
                showStatus("Fernsteuerung: Suche nach Kameras im WLAN...")
            }
        }
    }

    fun startMasterDiscovery() {
        // Clears results from any earlier search before new callbacks arrive.
        _discoveredSlaves.value = emptyList()
        nsdHelper.discoverSlaveServices(
            onServiceFound = { slave ->
                viewModelScope.launch {
                    // Each change runs as a launch in viewModelScope, so every read-modify-write
                    // of the list happens on the main dispatcher and not on the NSD callback
                    // thread.
                    val list = _discoveredSlaves.value.toMutableList()
                    // A slave is skipped if either its name or its host matches an existing entry;
                    // a second service on the same host under a new name is therefore not added.
                    if (list.none { it.name == slave.name || it.host == slave.host }) {
                        list.add(slave)
                        _discoveredSlaves.value = list
                    }
                }
            },
            onServiceLost = { serviceName ->
                viewModelScope.launch {
                    val list = _discoveredSlaves.value.toMutableList()
                    // Removal matches by name only, and every entry with that name is dropped.
                    list.removeAll { it.name == serviceName }
                    _discoveredSlaves.value = list
                }
            },
            onError = { err ->
                _networkStatus.value = NetworkStatus.ERROR
                showStatus("Suche Fehler: $err")
            }
        )
    }

    fun connectToSlave(slave: DiscoveredSlave) {
        // Set before the client reports back, so the UI can show the target while the status is
        // CONNECTING.
        _selectedSlave.value = slave
        _networkStatus.value = NetworkStatus.CONNECTING
        showStatus("Verbinde mit ${slave.name}...")

        // Frames and telemetry from the client go straight into their flows; the status callback
        // maps connected to CONNECTED and anything else to ERROR, then shows the reason.
        cameraClient.connect(
            host = slave.host,
            port = slave.port,
            onFrameReceived = { bitmap ->
                _remoteFrameBitmap.value = bitmap
            },
            onTelemetryReceived = { telemetry ->
                _remoteTelemetry.value = telemetry
            },
            onStatusMessage = { connected, reason ->
                if (connected) {
                    _networkStatus.value = NetworkStatus.CONNECTED
                } else {
                    _networkStatus.value = NetworkStatus.ERROR
                }
                showStatus(reason)
            }
        )
    }

    fun disconnectNetwork() {
        // Calls all four teardown methods whatever the current mode, then resets every network
        // flow to its starting value.
        nsdHelper.unregisterSlaveService()
        nsdHelper.stopDiscovery()
        cameraServer.stopServer()
        cameraClient.disconnect()
        _registeredServiceName.value = null
        _selectedSlave.value = null
        _discoveredSlaves.value = emptyList()
        _remoteFrameBitmap.value = null
        _remoteTelemetry.value = null
        _networkStatus.value = NetworkStatus.DISCONNECTED
    }

    // Slave mode: forwards a JPEG frame to connected clients
    fun broadcastJpegFrame(jpegBytes: ByteArray) {
        // Outside SLAVE mode frames are ignored, so the caller can pass every preview frame
        // without checking the mode.
        if (_appMode.value == AppMode.SLAVE) {
            cameraServer.broadcastFrame(jpegBytes)
            
            // Also send the current telemetry with every frame
            val s = _uiState.value
            // A snapshot of the current uiState plus the server's client count goes out after each
            // frame, so a master's view trails by at most one frame.
            val telemetry = RemoteTelemetry(
                isRecording = s.isRecordingVideo,
                isVideoPaused = s.isVideoPaused,
                recordingTimeSeconds = s.recordingDurationSeconds,
                isFrontCamera = s.isFrontCamera,
                flashMode = s.flashMode,
                cameraMode = s.cameraMode.name,
                zoomRatio = s.zoomRatio,
                avgLuminance = s.analysisResult.avgLuminance,
                focusScore = s.analysisResult.focusScore,
                connectedClientsCount = cameraServer.connectedClientsCount.value,
                statusMessage = s.statusMessage
            )
            cameraServer.broadcastTelemetry(telemetry)
        }
    }

    private fun handleRemoteCommand(command: RemoteCommand) {
        // The action strings must match those sent by the remote* methods below; an unknown action
        // matches no branch and has no effect.
        when (command.action) {
            "TAKE_PHOTO" -> {
                // Photo and video actions need a Context and CameraX use cases that this class
                // does not hold, so they only raise a trigger for the UI to act on.
                _remoteTriggerTakePhoto.value = true
            }
            "TOGGLE_RECORDING" -> {
                _remoteTriggerToggleVideo.value = true
            }
            "TOGGLE_LENS" -> {
                // Uses the same guard as a local tap, so a lens toggle from a master is ignored
                // while recording.
                toggleCameraLens()
            }
            "SET_ZOOM" -> {
                // A SET_ZOOM without floatValue is dropped; any value that arrives is clamped by
                // setZoomRatio.
                command.floatValue?.let { setZoomRatio(it) }
            }
            "SET_FLASH" -> {
                // SET_FLASH moves the flash cycle one step forward; it does not set a chosen mode.
                cycleFlashMode()
            }
            "TOGGLE_TORCH" -> {
                toggleTorch()
            }
        }
    }

    // Reset remote triggers after execution
    fun consumeRemoteTriggerPhoto() { _remoteTriggerTakePhoto.value = false }
    /**
     * A StateFlow does not emit a value equal to the current one, so a trigger left true would
     * swallow the next command of the same kind; the UI must call these after acting.
     */
    fun consumeRemoteTriggerVideo() { _remoteTriggerToggleVideo.value = false }

    // Master mode controls sending
    fun remoteTakePhoto() {
        cameraClient.sendCommand(RemoteCommand(action = "TAKE_PHOTO"))
    }

    fun remoteToggleRecording() {
        cameraClient.sendCommand(RemoteCommand(action = "TOGGLE_RECORDING"))
    }

    fun remoteSetZoom(zoomRatio: Float) {
        // The only command that carries a value; the slave clamps it to its own zoom bounds.
        cameraClient.sendCommand(RemoteCommand(action = "SET_ZOOM", floatValue = zoomRatio))
    }

    fun remoteCycleFlash() {
        cameraClient.sendCommand(RemoteCommand(action = "SET_FLASH"))
    }

    fun remoteToggleLens() {
        cameraClient.sendCommand(RemoteCommand(action = "TOGGLE_LENS"))
    }

    fun remoteToggleTorch() {
        cameraClient.sendCommand(RemoteCommand(action = "TOGGLE_TORCH"))
    }

    // Engine config
    fun setCameraControl(control: CameraControl?) {
        // May be null; the hardware calls below use ?. so state still updates while no camera is
        // bound.
        cameraControl = control
    }

    fun setCameraMode(mode: CameraMode) {
        // Mode, lens, aspect ratio and video quality are all frozen while isRecordingVideo is
        // true.
        if (_uiState.value.isRecordingVideo) return
        _uiState.update { it.copy(cameraMode = mode) }
    }

    fun toggleCameraLens() {
        if (_uiState.value.isRecordingVideo) return
        _uiState.update { it.copy(isFrontCamera = !it.isFrontCamera) }
    }

    fun cycleFlashMode() {
        val current = _uiState.value.flashMode
        // Cycles OFF to ON to AUTO and back to OFF; any other stored value restarts the cycle at
        // OFF.
        val next = when (current) {
            ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_ON
            ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_AUTO
            ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_OFF
            else -> ImageCapture.FLASH_MODE_OFF
        }
        _uiState.update { it.copy(flashMode = next) }
    }

    fun toggleTorch() {
        // The new value comes from the stored flag and not from the hardware, so state and torch
        // can differ if the torch was changed elsewhere.
        val next = !_uiState.value.isTorchEnabled
        _uiState.update { it.copy(isTorchEnabled = next) }
        cameraControl?.enableTorch(next)
    }

    fun cycleGridType() {
        val current = _uiState.value.gridType
        // Steps through all four grid types in a fixed loop; the when has no else, so a new
        // GridType value must be added here.
        val next = when (current) {
            GridType.NONE -> GridType.RULE_OF_THIRDS
            GridType.RULE_OF_THIRDS -> GridType.GOLDEN_RATIO
            GridType.GOLDEN_RATIO -> GridType.CROSSHAIR
            GridType.CROSSHAIR -> GridType.NONE
        }
        _uiState.update { it.copy(gridType = next) }
    }

    fun setAspectRatio(aspectRatio: AspectRatioOption) {
        if (_uiState.value.isRecordingVideo) return
        _uiState.update { it.copy(aspectRatio = aspectRatio) }
    }

    fun setVideoQuality(quality: VideoQualityOption) {
        if (_uiState.value.isRecordingVideo) return
        _uiState.update { it.copy(videoQuality = quality) }
    }

    fun toggleAudio() {
        _uiState.update { it.copy(isAudioEnabled = !it.isAudioEnabled) }
    }

    fun toggleLevelMeter() {
        _uiState.update { it.copy(isLevelMeterEnabled = !it.isLevelMeterEnabled) }
    }

    fun toggleHistogram() {
        _uiState.update { it.copy(isHistogramEnabled = !it.isHistogramEnabled) }
    }

    fun setZoomRatio(ratio: Float) {
        val state = _uiState.value
        // Clamped to the current bounds before it is stored and sent, e.g. a request of 10.0 with
        // bounds 1.0 to 8.0 becomes 8.0.
        val clamped = ratio.coerceIn(state.minZoom, state.maxZoom)
        _uiState.update { it.copy(zoomRatio = clamped) }
        cameraControl?.setZoomRatio(clamped)
    }

    fun updateZoomBounds(min: Float, max: Float) {
        // Re-clamps the stored zoom into the new bounds, e.g. 5.0 with a new maximum of 4.0
        // becomes 4.0; the camera control is not called here.
        _uiState.update { it.copy(minZoom = min, maxZoom = max, zoomRatio = it.zoomRatio.coerceIn(min, max)) }
    }

    fun setExposureIndex(index: Int) {
        val state = _uiState.value
        // Clamped like zoom, so an index outside the reported exposure range is pulled to the
        // nearest end.
        val clamped = index.coerceIn(state.minExposureIndex, state.maxExposureIndex)
        _uiState.update { it.copy(exposureIndex = clamped) }
        cameraControl?.setExposureCompensationIndex(clamped)
    }

    fun setTapToFocusPoint(x: Float, y: Float) {
        _uiState.update { it.copy(focusPointX = x, focusPointY = y) }
        
        // Auto clear focus point indicator after 2.5 seconds
        viewModelScope.launch {
            // After 2.5 seconds the indicator is cleared only if the stored point is still this
            // tap's point, so a newer tap keeps its own indicator.
            delay(2500)
            _uiState.update { state ->
                if (state.focusPointX == x && state.focusPointY == y) {
                    state.copy(focusPointX = null, focusPointY = null)
                } else {
                    state
                }
            }
        }
    }

    fun updateFrameAnalysis(analysis: AnalysisResult) {
        // Stored only so that broadcastJpegFrame can copy luminance and focus score into the
        // telemetry.
        _uiState.update { it.copy(analysisResult = analysis) }
    }

    fun clearStatusMessage() {
        _uiState.update { it.copy(statusMessage = null) }
    }

    fun showStatus(msg: String) {
        // The message is cleared after 3.5 seconds only if it is still the current one; a repeated
        // identical message can therefore be cleared by the earlier call's timer.
        _uiState.update { it.copy(statusMessage = msg) }
        viewModelScope.launch {
            delay(3500)
            _uiState.update { state ->
                if (state.statusMessage == msg) state.copy(statusMessage = null) else state
            }
        }
    }

    fun takePhoto(
        context: Context,
        imageCapture: ImageCapture
    ) {
        // Blocks a second capture while one is in flight; every path below, success, null URI and
        // error, sets the flag back to false.
        if (_uiState.value.isCapturingPhoto) return
        _uiState.update { it.copy(isCapturingPhoto = true) }

        // Names have one-second resolution, e.g. IMG_20240101_120000.jpg, so two captures in the
        // same second get the same display name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val displayName = "IMG_$timestamp.jpg"

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // On Android 10 and later the entry goes under DCIM/CameraPro and is marked pending,
            // which hides it from other apps until it is written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/CameraPro")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        val outputOptions = ImageCapture.OutputFileOptions.Builder(
            context.contentResolver,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        ).build()

        imageCapture.takePicture(
            outputOptions,
            context.mainExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // Without a URI nothing can be recorded, so the flag is reset and the method
                    // returns early.
                    val savedUri = output.savedUri ?: run {
                        _uiState.update { it.copy(isCapturingPhoto = false) }
                        showStatus("Fehler: Bild-Uri konnte nicht aufgelöst werden.")
                        return
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The same ContentValues is cleared and reused so the update changes only
                        // IS_PENDING; a failed update is logged and the item is still stored.
                        contentValues.clear()
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        try {
                            context.contentResolver.update(savedUri, contentValues, null, null)
                        } catch (e: Exception) {
                            Log.e("CameraVM", "Error clearing IS_PENDING", e)
                        }
                    }

                    viewModelScope.launch {
                        val mediaItem = MediaItem(
                            uriString = savedUri.toString(),
                            path = savedUri.path ?: "",
                            displayName = displayName,
                            type = MediaType.PHOTO,
                            mimeType = "image/jpeg",
                            sizeBytes = 0,
                            dateAdded = System.currentTimeMillis()
                        )
                        repository.insertMedia(mediaItem)
                        // The flag is reset only after the insert finishes, so a new capture
                        // cannot begin before the previous item is recorded.
                        _uiState.update { it.copy(isCapturingPhoto = false, lastCapturedThumbnailUri = savedUri.toString()) }
                        showStatus("Foto gespeichert in DCIM/CameraPro")
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    _uiState.update { it.copy(isCapturingPhoto = false) }
                    showStatus("Aufnahme-Fehler: ${exception.message}")
                }
            }
        )
    }

    @SuppressLint("MissingPermission")
    fun startVideoRecording(
        context: Context,
        recorder: Recorder,
        hasAudioPermission: Boolean
    ) {
        // Only one recording at a time; the flag is set by the Start event, so a second call
        // before that event arrives is not blocked by this check.
        if (_uiState.value.isRecordingVideo) return

        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val displayName = "VID_$timestamp.mp4"

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/CameraPro")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        val mediaStoreOutputOptions = MediaStoreOutputOptions.Builder(
            context.contentResolver,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        ).setContentValues(contentValues).build()

        var pendingRecording: PendingRecording = recorder.prepareRecording(context, mediaStoreOutputOptions)

        // Audio needs both the runtime permission and the user setting; if withAudioEnabled
        // throws, the error is logged and recording goes on without sound.
        if (hasAudioPermission && _uiState.value.isAudioEnabled) {
            try {
                pendingRecording = pendingRecording.withAudioEnabled()
            } catch (e: SecurityException) {
                Log.e("CameraVM", "Audio permission missing", e)
            }
        }

        // Events come on the main executor, so the state updates below run on the main thread.
        activeRecording = pendingRecording.start(context.mainExecutor) { event ->
            when (event) {
                is VideoRecordEvent.Start -> {
                    _uiState.update { it.copy(isRecordingVideo = true, isVideoPaused = false, recordingDurationSeconds = 0L) }
                    // The flag is set true before the timer starts, because the timer loop exits
                    // at once while isRecordingVideo is false.
                    startRecordingTimer()
                    showStatus("Videoaufnahme gestartet")
                }
                is VideoRecordEvent.Pause -> {
                    _uiState.update { it.copy(isVideoPaused = true) }
                }
                is VideoRecordEvent.Resume -> {
                    _uiState.update { it.copy(isVideoPaused = false) }
                }
                is VideoRecordEvent.Finalize -> {
                    // Stops the ticker first, so the duration read below is the final count.
                    recordingTimerJob?.cancel()
                    _uiState.update { it.copy(isRecordingVideo = false, isVideoPaused = false) }

                    // Some errors (source inactive, size limit) still leave a saved file; only a
                    // missing one is a failure
                    val outputUri = event.outputResults.outputUri
                    // The item is saved when there is no error, or when there is an error but the
                    // output URI is not empty; only an error with an empty URI takes the else
                    // branch.
                    if (!event.hasError() || outputUri != Uri.EMPTY) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val cv = ContentValues().apply {
                                put(MediaStore.MediaColumns.IS_PENDING, 0)
                            }
                            try {
                                context.contentResolver.update(outputUri, cv, null, null)
                            } catch (e: Exception) {
                                Log.e("CameraVM", "Error clearing pending video state", e)
                            }
                        }

                        viewModelScope.launch {
                            // Duration comes from the one-second timer, which skips paused
                            // seconds, so a 12-second recording paused for 4 seconds is stored as
                            // about 8.
                            val totalDuration = _uiState.value.recordingDurationSeconds
                            val mediaItem = MediaItem(
                                uriString = outputUri.toString(),
                                path = outputUri.path ?: "",
                                displayName = displayName,
                                type = MediaType.VIDEO,
                                mimeType = "video/mp4",
                                durationSeconds = totalDuration,
                                dateAdded = System.currentTimeMillis()
                            )
                            repository.insertMedia(mediaItem)
                            _uiState.update { it.copy(lastCapturedThumbnailUri = outputUri.toString()) }
                            showStatus("Video gespeichert in DCIM/CameraPro ($totalDuration s)")
                        }
                    } else {
                        // Only on this failure path is the recording released here; on success the
                        // reference is left as stopVideoRecording left it.
                        activeRecording?.close()
                        activeRecording = null
                        showStatus("Video-Fehler: ${event.error}")
                    }
                }
            }
        }
    }

    fun pauseResumeVideoRecording() {
        val rec = activeRecording ?: return
        // Chooses by the stored paused flag, which changes only when the Pause or Resume event
        // arrives, so a double tap before that event sends the same call twice.
        if (_uiState.value.isVideoPaused) {
            rec.resume()
        } else {
            rec.pause()
        }
    }

    fun stopVideoRecording() {
        // The reference is dropped at once, while Finalize arrives later through the listener;
        // pause and resume calls after this do nothing.
        activeRecording?.stop()
        activeRecording = null
    }

    private fun startRecordingTimer() {
        recordingTimerJob?.cancel()
        recordingTimerJob = viewModelScope.launch {
            // Runs while isRecordingVideo stays true, adding one second per tick only when not
            // paused.
            while (_uiState.value.isRecordingVideo) {
                delay(1000)
                if (!_uiState.value.isVideoPaused) {
                    _uiState.update { it.copy(recordingDurationSeconds = it.recordingDurationSeconds + 1) }
                }
            }
        }
    }

    fun deleteMediaItem(context: Context, item: MediaItem) {
        viewModelScope.launch {
            // The repository call receives the Context; the status is shown only after it returns.
            repository.deleteMedia(context, item)
            showStatus("Medium gelöscht")
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops any active recording before the network helpers are cleaned up.
        stopVideoRecording()
        nsdHelper.cleanUp()
        cameraServer.cleanUp()
        cameraClient.cleanUp()
    }
}
