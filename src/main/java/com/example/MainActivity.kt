/*
 * Hosts the app's only Compose tree and asks for camera and microphone access at start. The two
 * permission flags are Compose state, so when the result callback refreshes them the tree
 * recomposes and the placeholder gives way to the camera. A CameraViewModel supplies the role,
 * network status and UI state as flows. The role bar sits on top, and below it comes the MASTER
 * remote view, the local camera or a notice, chosen in that order. A status message from the view
 * model floats over everything, 160 dp above the bottom edge.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.camera.CameraViewModel
import com.example.network.AppMode
import com.example.ui.components.RoleSelectorBar
import com.example.ui.screens.CameraScreen
import com.example.ui.screens.MasterRemoteScreen
import com.example.ui.theme.CameraProTheme
import com.example.ui.theme.DarkCharcoal
import com.example.ui.theme.SurfaceDark

class MainActivity : ComponentActivity() {

    /**
     * Held as Compose state rather than plain Booleans, so the content set in onCreate reads them
     * and recomposes when the permission dialog returns.
     */
    private val hasCameraPermission = mutableStateOf(false)
    private val hasAudioPermission = mutableStateOf(false)

    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity starts. The callback ignores the result map and re-reads both permissions from the
     * system.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        updatePermissions()
    }

    /**
     * Reads the granted state from the system each time, so it also reflects grants made earlier
     * or outside the app.
     */
    private fun updatePermissions() {
        hasCameraPermission.value = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        hasAudioPermission.value = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updatePermissions()
        // Requests both permissions in one dialog whenever either is missing. The content below is
        // set right away regardless and switches over once the callback updates the flags.
        if (!hasCameraPermission.value || !hasAudioPermission.value) {
            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        }

        setContent {
            CameraProTheme {
                // viewModel() scopes the instance to this activity, so it outlives configuration
                // changes, and CameraScreen receives this same instance.
                val viewModel: CameraViewModel = viewModel()
                val appMode by viewModel.appMode.collectAsState()
                val networkStatus by viewModel.networkStatus.collectAsState()
                val uiState by viewModel.uiState.collectAsState()

                // The Box lets the status text further down overlay the column, aligned at its
                // bottom centre.
                Box(modifier = Modifier.fillMaxSize().background(DarkCharcoal)) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        RoleSelectorBar(
                            appMode = appMode,
                            networkStatus = networkStatus,
                            registeredServiceName = viewModel.registeredServiceName.collectAsState().value,
                            localIpAddress = viewModel.localIpAddress.collectAsState().value,
                            onSelectMode = viewModel::switchAppMode,
                            onDisconnect = { viewModel.switchAppMode(AppMode.STANDALONE) }
                        )
                        // One weighted modifier is shared by all three branches, so whichever is
                        // shown fills the height left under the role bar.
                        val content = Modifier.weight(1f)
                        // Order matters here. MASTER shows the remote view even without camera
                        // permission, since it drives another device's camera. Otherwise the local
                        // camera appears only with camera permission, and the audio flag is passed
                        // on for recording.
                        when {
                            appMode == AppMode.MASTER -> MasterRemoteScreen(
                                networkStatus = networkStatus,
                                discoveredSlaves = viewModel.discoveredSlaves.collectAsState().value,
                                selectedSlave = viewModel.selectedSlave.collectAsState().value,
                                remoteBitmap = viewModel.remoteFrameBitmap.collectAsState().value,
                                remoteTelemetry = viewModel.remoteTelemetry.collectAsState().value,
                                onConnectToSlave = viewModel::connectToSlave,
                                onRefreshDiscovery = viewModel::startMasterDiscovery,
                                onRemoteTakePhoto = viewModel::remoteTakePhoto,
                                onRemoteToggleRecording = viewModel::remoteToggleRecording,
                                onRemoteSetZoom = viewModel::remoteSetZoom,
                                onRemoteCycleFlash = viewModel::remoteCycleFlash,
                                onRemoteToggleLens = viewModel::remoteToggleLens,
                                onRemoteToggleTorch = viewModel::remoteToggleTorch,
                                modifier = content
                            )
                            hasCameraPermission.value -> CameraScreen(viewModel, hasAudioPermission.value, content)
                            else -> Box(content, contentAlignment = Alignment.Center) {
                                Text("Kamerazugriff wird benötigt.", color = Color.White)
                            }
                        }
                    }
                    // Status line
                    uiState.statusMessage?.let { message ->
                        Text(
                            text = message,
                            color = Color.White,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 160.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(SurfaceDark.copy(alpha = 0.9f))
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        )
                    }
                }
            }
        }
    }
}
