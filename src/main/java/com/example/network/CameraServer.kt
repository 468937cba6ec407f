/*
 * Runs an embedded Ktor CIO server that accepts WebSocket clients on /ws, decodes their text
 * frames as RemoteCommand JSON and hands each one to a caller-supplied callback, while pushing
 * JPEG frames and telemetry JSON back to every connected session. startServer and stopServer
 * return at once and do their work in coroutines on one shared scope. Each start waits for the
 * previous stop job, and each stop waits for the previous start job, so engines never overlap on
 * the port. The volatile isRunning flag gates starts, stops and broadcasts, and the set of live
 * sessions drives the connected-client count exposed as a StateFlow.
 */
package com.example.network

import android.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CameraServer {
    private val TAG = "CameraServer"

    /**
     * SupervisorJob keeps one failed broadcast or start coroutine from cancelling its siblings or
     * the scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var serverEngine: ApplicationEngine? = null
    private var startJob: Job? = null
    private var stopJob: Job? = null

    /**
     * Read on the caller's thread and written from scope coroutines, for example when a start
     * fails.
     */
    @Volatile
    private var isRunning = false
    /**
     * A concurrent set, so broadcasts can iterate it while session handlers add or remove entries
     * without a ConcurrentModificationException.
     */
    private val activeSessions = Collections.newSetFromMap(ConcurrentHashMap<WebSocketSession, Boolean>())

    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val commandAdapter = moshi.adapter(RemoteCommand::class.java)
    private val telemetryAdapter = moshi.adapter(RemoteTelemetry::class.java)

    /**
     * Written by the session handler, by dead-session cleanup in broadcastFrame and by stopServer,
     * always from the set's current size.
     */
    private val _connectedClientsCount = MutableStateFlow(0)
    val connectedClientsCount: StateFlow<Int> = _connectedClientsCount.asStateFlow()

    private val broadcastMutex = Mutex()

    /**
     * Callbacks run on scope or engine coroutines, not on the caller's thread. onCommandReceived
     * runs once per decoded command, on the coroutine of the session that sent it.
     */
    fun startServer(
        port: Int = 8080,
        onCommandReceived: (RemoteCommand) -> Unit,
        onServerStatus: (Boolean, String) -> Unit
    ) {
        if (isRunning) {
            onServerStatus(true, "Server läuft bereits auf Port $port")
            return
        }
        // Set at once, so a second call before this start completes doesn't bind a second engine
        isRunning = true

        val previousStop = stopJob
        startJob = scope.launch {
            // The previous engine must free the port first
            previousStop?.join()
            try {
                // Under the scope, not this start, so the start completes once the engine runs
                serverEngine = embeddedServer(CIO, port = port, host = "0.0.0.0", parentCoroutineContext = scope.coroutineContext) {
                    install(WebSockets) {
                        // With a ping every 15 s and a 30 s timeout, a client that stops answering
                        // has its session closed, which ends the incoming loop below.
                        pingPeriodMillis = Duration.ofSeconds(15).toMillis()
                        timeoutMillis = Duration.ofSeconds(30).toMillis()
                        maxFrameSize = Long.MAX_VALUE
                        // Server-to-client frames are sent unmasked, as WebSocket servers must do.
                        masking = false
                    }

                    routing {
                        get("/") {
                            call.respondText("KeyHoleCam Slave Camera Server Running")
                        }

                        webSocket("/ws") {
                            activeSessions.add(this)
                            _connectedClientsCount.value = activeSessions.size
                            Log.d(TAG, "Client connected. Active sessions: ${activeSessions.size}")

                            try {
                                // The loop ends when the client closes or the session times out.
                                // Binary and control frames are ignored.
                                for (frame in incoming) {
                                    if (frame is Frame.Text) {
                                        val text = frame.readText()
                                        try {
                                            val cmd = commandAdapter.fromJson(text)
                                            // fromJson returns null for a JSON null, which is
                                            // skipped rather than passed on.
                                            if (cmd != null) {
                                                onCommandReceived(cmd)
                                            }
                                        } catch (e: Exception) {
                                            // A malformed command is logged and dropped, and the
                                            // session stays open for the next frame.
                                            Log.e(TAG, "Failed to parse command JSON: $text", e)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "WebSocket session error", e)
                            } finally {
                                // Runs on every exit path. A session that broadcastFrame already
                                // removed is removed again without effect.
                                activeSessions.remove(this)
                                _connectedClientsCount.value = activeSessions.size
                                Log.d(TAG, "Client disconnected. Active sessions: ${activeSessions.size}")
                            }
                        }
                    }
                }
                serverEngine?.start(wait = false)
                Log.d(TAG, "Ktor CIO Server started on port $port")
                onServerStatus(true, "Server gestartet auf Port $port")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start Ktor Server", e)
                // Cleared on failure so a later startServer call can try again.
                isRunning = false
                onServerStatus(false, "Server Startfehler: ${e.localizedMessage}")
            }
        }
    }

    fun broadcastFrame(jpegBytes: ByteArray) {
        // A cheap check on the caller's thread that avoids launching a coroutine when nobody would
        // receive the frame.
        if (!isRunning || activeSessions.isEmpty()) return

        scope.launch {
            // Skip this frame while a previous broadcast is still in progress
            if (broadcastMutex.tryLock()) {
                try {
                    // One frame object is built once and sent to every session.
                    val frame = Frame.Binary(true, jpegBytes)
                    val deadSessions = mutableListOf<WebSocketSession>()
                    for (session in activeSessions) {
                        try {
                            session.send(frame)
                        } catch (e: ClosedSendChannelException) {
                            // Only a closed channel marks a session as dead. Any other send error
                            // is logged and the session is kept.
                            deadSessions.add(session)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error sending frame to client", e)
                        }
                    }
                    if (deadSessions.isNotEmpty()) {
                        activeSessions.removeAll(deadSessions.toSet())
                        _connectedClientsCount.value = activeSessions.size
                    }
                } finally {
                    broadcastMutex.unlock()
                }
            }
        }
    }

    fun broadcastTelemetry(telemetry: RemoteTelemetry) {
        // There is no mutex here, so every telemetry update is sent. Separate calls run in
        // separate coroutines on a multi-threaded dispatcher, so their delivery order is not
        // guaranteed.
        if (!isRunning || activeSessions.isEmpty()) return

        scope.launch {
            try {
                val json = telemetryAdapter.toJson(telemetry)
                val frame = Frame.Text(json)
                for (session in activeSessions) {
                    try {
                        session.send(frame)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error sending telemetry", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error encoding telemetry JSON", e)
            }
        }
    }

    fun stopServer() {
        if (!isRunning) return
        // Cleared before the stop job runs, so broadcasts stop at once and a new startServer call
        // can proceed. That new start then waits for this stopJob.
        isRunning = false
        val start = startJob
        stopJob = scope.launch {
            // A start still in progress finishes first, so its engine is the one stopped
            start?.join()
            try {
                activeSessions.clear()
                _connectedClientsCount.value = 0
                // Allows a 1000 ms grace period and a 2000 ms hard timeout.
                serverEngine?.stop(1000, 2000)
                serverEngine = null
                Log.d(TAG, "Server cleanly stopped.")
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping server", e)
            }
        }
    }

    fun cleanUp() {
        stopServer()
        // Coroutines launched in a cancelled scope do not run, so this instance cannot be started
        // again afterwards.
        scope.cancel()
    }
}
