package com.example.network

import android.app.Application
import androidx.camera.core.ImageCapture
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.camera.CameraMode
import com.example.camera.CameraViewModel
import com.example.jpegFrame
import com.example.slaveServerStopped
import com.example.stubs.idleMainUntil
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteControlTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private lateinit var slave: CameraViewModel
    private lateinit var master: CameraViewModel
    private val slaveStore = ViewModelStore()
    private val masterStore = ViewModelStore()

    /** A view model as an activity holds it: clearing its store clears the model. */
    private fun viewModelIn(store: ViewModelStore) =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[CameraViewModel::class.java]

    /**
     * On timeout, the failure message gives both models' network status and status message, so the
     * side still waiting shows.
     */
    private fun until(done: () -> Boolean) = assertTrue(
        "slave ${slave.networkStatus.value} ${slave.uiState.value.statusMessage}, master ${master.networkStatus.value} ${master.uiState.value.statusMessage}",
        idleMainUntil(done = done)
    )

    /** The SLAVE's server answers GET / with its text. */
    private fun slaveAnswers() = runCatching { URL("http://localhost:8080/").readText().isNotEmpty() }.getOrDefault(false)

    @Test
    fun masterFindsWatchesAndDrivesTheSlaveUntilItLeaves() {
        // Both are set before the first until(), whose message reads both models.
        slave = viewModelIn(slaveStore)
        master = viewModelIn(masterStore)
        // A lambda, so each call reads the slave's state as it is then.
        val slaveState = { slave.uiState.value }

        // Left and entered again at once, while the first start is still under way: that server
        // is stopped, and only then does the second one start
        slave.switchAppMode(AppMode.SLAVE)
        slave.switchAppMode(AppMode.STANDALONE)
        slave.switchAppMode(AppMode.SLAVE)
        until { ShadowLog.getLogsForTag("CameraServer").any { it.msg == "Server cleanly stopped." } }
        until { slave.registeredServiceName.value != null }
        // A refused connection while nothing listens on 8080 reads as false, so this polls until a
        // server does.
        until { slaveAnswers() }
        master.switchAppMode(AppMode.MASTER)
        until { master.discoveredSlaves.value.isNotEmpty() }
        val found = master.discoveredSlaves.value.single()
        assertEquals(slave.registeredServiceName.value to 8080, found.name to found.port)

        // The second tap, while connected, replaces the connection
        repeat(2) {
            master.connectToSlave(found)
            // One client on the slave, not two, shows the replaced connection was closed there.
            until { master.networkStatus.value == NetworkStatus.CONNECTED && slave.cameraServer.connectedClientsCount.value == 1 }
        }

        slave.setCameraMode(CameraMode.VIDEO)
        slave.broadcastJpegFrame(jpegFrame())
        until { master.remoteFrameBitmap.value != null && master.remoteTelemetry.value != null }
        assertEquals(32 to 24, master.remoteFrameBitmap.value!!.let { it.width to it.height })
        val telemetry = master.remoteTelemetry.value!!
        assertEquals(Triple("VIDEO", 1, slaveState().flashMode), Triple(telemetry.cameraMode, telemetry.connectedClientsCount, telemetry.flashMode))

        master.remoteTakePhoto()
        until { slave.remoteTriggerTakePhoto.value }
        master.remoteToggleRecording()
        until { slave.remoteTriggerToggleVideo.value }
        master.remoteSetZoom(3f)
        until { slaveState().zoomRatio == 3f }
        master.remoteCycleFlash()
        until { slaveState().flashMode == ImageCapture.FLASH_MODE_ON }
        master.remoteToggleLens()
        until { slaveState().isFrontCamera }
        master.remoteToggleTorch()
        until { slaveState().isTorchEnabled }

        slave.switchAppMode(AppMode.STANDALONE)
        // Leaving SLAVE must both drop the service from the master's list and clear the registered
        // name.
        until { master.discoveredSlaves.value.isEmpty() && slave.registeredServiceName.value == null }

        // Straight back, while the old server is still stopping: once it has closed the master's
        // session, a server must answer again
        slave.switchAppMode(AppMode.SLAVE)
        until { !master.cameraClient.isConnected.value }
        until { slaveAnswers() }
        until { master.discoveredSlaves.value.isNotEmpty() }

        // Both screens closed: the master's session and the slave's server end with them
        master.connectToSlave(master.discoveredSlaves.value.single())
        until { slave.cameraServer.connectedClientsCount.value == 1 }
        // Clearing a store runs its view model's onCleared; the slave's count dropping to 0 shows
        // the master closed its session.
        masterStore.clear()
        until { slave.cameraServer.connectedClientsCount.value == 0 }
        // The slave's server must likewise stop once its model is cleared.
        slaveStore.clear()
        until { slaveServerStopped() }
    }
}
