package com.example.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Master Client component. Connects to Slave's WebSocket endpoint, parses incoming JSON telemetry,
 * and processes binary ByteArray frames into Bitmap objects. Also sends commands to the Slave.
 */
class CameraClient {
    private val TAG = "CameraClient"
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var connectionJob: Job? = null
    private var httpClient: HttpClient? = null
    private var session: WebSocketSession? = null

    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()
        
    private val commandAdapter = moshi.adapter(RemoteCommand::class.java)
    private val telemetryAdapter = moshi.adapter(RemoteTelemetry::class.java)

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * Connects to the specified Slave host.
     * @param host Slave device IP address
     * @param port Slave port (default 8080)
     * @param onFrameReceived Callback when a binary video preview frame is decoded
     * @param onTelemetryReceived Callback when JSON telemetrics arrive
     * @param onStatusMessage Callback when the connection status changes
     */
    fun connect(
        host: String,
        port: Int = 8080,
        onFrameReceived: (Bitmap) -> Unit,
        onTelemetryReceived: (RemoteTelemetry) -> Unit,
        onStatusMessage: (Boolean, String) -> Unit
    ) {
        // Cancels any previous receive loop first, so two sessions never feed the same callbacks;
        // the old close runs asynchronously.
        disconnect() // Close existing session if any

        // Runs on Dispatchers.IO, so every callback fires off the main thread and callers must
        // switch threads before touching UI.
        connectionJob = scope.launch {
            try {
                // A fresh client per connect; disconnect cancels it and nulls the field.
                httpClient = HttpClient(CIO) {
                    install(WebSockets)
                }

                val url = "ws://$host:$port/ws"
                Log.d(TAG, "Connecting to Slave WebSocket: $url")

                session = httpClient?.webSocketSession(urlString = url)
                // Set only after the handshake returns, so sendCommand drops commands issued while
                // still connecting.
                _isConnected.value = true
                Log.d(TAG, "Connected to Slave WebSocket successfully.")
                onStatusMessage(true, "Verbunden mit $host")

                // Receive incoming frames/telemetry
                session?.let { ws ->
                    for (frame in ws.incoming) {
                        // Binary frames are images and text frames are telemetry JSON; control and
                        // other frames are ignored.
                        when (frame) {
                            is Frame.Binary -> {
                                // Encoded image frame
                                val bytes = frame.readBytes()
                                try {
                                    // Returns null for bytes that are not a decodable image; such
                                    // frames are skipped silently.
                                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                    if (bitmap != null) {
                                        onFrameReceived(bitmap)
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "Error decoding frame bitmap", e)
                                }
                            }
                            is Frame.Text -> {
                                // Telemetrics update
                                val jsonStr = frame.readText()
                                // A malformed message is logged and skipped, so one bad frame
                                // never ends the session.
                                try {
                                    val telemetry = telemetryAdapter.fromJson(jsonStr)
                                    if (telemetry != null) {
                                        onTelemetryReceived(telemetry)
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "Error parsing telemetry JSON: $jsonStr", e)
                                }
                            }
                            else -> {}
                        }
                    }
                }
            } catch (e: Exception) {
                // A cancelled job was closed on purpose (disconnect or a new connect): no error
                ensureActive()
                Log.e(TAG, "Failed to connect to Slave WebSocket", e)
                // Callers get a false status only on failure; a normal close by the peer ends the
                // loop without any status message.
                _isConnected.value = false
                onStatusMessage(false, "Verbindungsfehler: ${e.localizedMessage}")
            } finally {
                // Runs on failure, cancellation and peer close alike, so isConnected always ends
                // false.
                _isConnected.value = false
                Log.d(TAG, "Client session closed.")
            }
        }
    }

    /**
     * Sends a command to the Slave as a JSON text frame.
     */
    fun sendCommand(command: RemoteCommand) {
        // Commands sent while disconnected are dropped without error or queueing.
        if (_isConnected.value && session != null) {
            scope.launch {
                try {
                    val jsonStr = commandAdapter.toJson(command)
                    session?.send(Frame.Text(jsonStr))
                    Log.d(TAG, "Sent command to Slave: $jsonStr")
                } catch (e: Exception) {
                    Log.e(TAG, "Error sending command to Slave", e)
                }
            }
        }
    }

    fun disconnect() {
        connectionJob?.cancel()
        connectionJob = null
        // Takes this connection's session and client at once, so that the close below never
        // reaches those of a connect that follows right away
        val oldSession = session.also { session = null }
        val oldClient = httpClient.also { httpClient = null }
        _isConnected.value = false

        // Use scope to close nicely; NonCancellable, so cleanUp's cancel right after doesn't stop it
        scope.launch(NonCancellable) {
            try {
                oldSession?.close()
                oldClient?.cancel()
            } catch (e: Exception) {
                Log.e(TAG, "Error closing client session", e)
            }
        }
    }

    fun cleanUp() {
        disconnect()
        // Cancels the scope permanently; connect launches nothing afterwards, so the instance
        // cannot be reused.
        scope.cancel()
    }
}
