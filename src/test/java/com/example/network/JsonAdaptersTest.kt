/*
 * Checks that the Moshi adapters for RemoteCommand and RemoteTelemetry are the generated ones and
 * that both round-trip. It also checks that absent fields take constructor defaults, that unknown
 * ones are skipped, and that a command without an action is rejected.
 */
package com.example.network

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonAdaptersTest {
    // Built as CameraClient and CameraServer build it
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val commandAdapter = moshi.adapter(RemoteCommand::class.java)
    private val telemetryAdapter = moshi.adapter(RemoteTelemetry::class.java)

    @Test
    fun telemetryRoundTripsAndPartialObjectTakesDefaults() {
        // Moshi's generated adapter names itself this way, so a reflective adapter from the
        // factory would fail this check.
        assertTrue(telemetryAdapter.toString().startsWith("GeneratedJsonAdapter(RemoteTelemetry)"))
        val full = RemoteTelemetry(true, true, 42L, true, 1, "VIDEO", 2.5f, 80, 117.5f, 210f, 2, "REC")
        assertEquals(full, telemetryAdapter.fromJson(telemetryAdapter.toJson(full)))

        // The unknown key extra is skipped, and every field not given takes its default.
        val partial = telemetryAdapter.fromJson("""{"isRecording":true,"statusMessage":null,"extra":1}""")
        assertEquals(RemoteTelemetry(isRecording = true), partial)
    }

    @Test
    fun commandRoundTripsTakesDefaultsAndNeedsAction() {
        assertTrue(commandAdapter.toString().startsWith("GeneratedJsonAdapter(RemoteCommand)"))
        val zoom = RemoteCommand("SET_ZOOM", 2.5f, 3, "x")
        assertEquals(zoom, commandAdapter.fromJson(commandAdapter.toJson(zoom)))
        assertEquals(RemoteCommand("SET_ZOOM", floatValue = 1.5f), commandAdapter.fromJson("""{"action":"SET_ZOOM","floatValue":1.5}"""))
        // action is required: leaving it out, as here, or sending null, as below, throws
        // JsonDataException.
        assertThrows(JsonDataException::class.java) { commandAdapter.fromJson("""{"floatValue":1.5}""") }
        assertThrows(JsonDataException::class.java) { commandAdapter.fromJson("""{"action":null}""") }
    }
}
