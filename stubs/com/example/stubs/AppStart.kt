// Stand-in for the host: starts the app as Android would, here under Robolectric. It grants the
// camera and audio permissions, registers the stand-in cameras, launches MainActivity at a phone's
// size and writes a picture of the screen to target/start-screen.png. Run it with the README's
// start command; `mvn test` leaves it out (its name has no "Test").
package com.example.stubs

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Runs the main looper (its clock too, so frames are drawn) until done() holds or the time is up. */
fun idleMainUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Posted and delayed main-looper work runs as this idles it, with the looper clock moving
        // 10 ms per turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

/**
 * Grants the permissions and registers the stand-in cameras, as a device would have them. CameraX
 * starts anew, as in a new process: its singletons would keep an earlier test's display.
 */
fun prepareHost(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    StandInCameras.install(app)
    val shutdown = ProcessCameraProvider.shutdown()
    idleMainUntil { shutdown.isDone }
    Class.forName("androidx.camera.camera2.internal.DisplayInfoManager").getDeclaredMethod("releaseInstance")
        .apply { isAccessible = true }.invoke(null)
}

/** The camera CameraX has opened, if any. */
fun openCameraInfo(app: Application) = ProcessCameraProvider.getInstance(app).takeIf { it.isDone }?.get()
    ?.availableCameraInfos?.firstOrNull { it.cameraState.value?.type == CameraState.Type.OPEN }

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        prepareHost(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            println("camera opened: " + idleMainUntil { openCameraInfo(app) != null })
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start-screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen written to ${file.absolutePath}")
            }
        }
    }
}
