package com.example

import android.content.Context
import androidx.camera.core.UseCase
import com.example.data.CameraDatabase
import com.example.data.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** The use cases CameraX has bound now (its repository is package-private). */
fun boundUseCases(): List<UseCase> {
    val repositoryClass = Class.forName("androidx.camera.lifecycle.LifecycleCameraRepository")
    val repository = repositoryClass.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
    val cameras = repositoryClass.getDeclaredMethod("getLifecycleCameras").apply { isAccessible = true }
        .invoke(repository) as Collection<*>
    return cameras.flatMap { (it as androidx.camera.lifecycle.LifecycleCamera).useCases }
}

fun clearMedia(context: Context) = runBlocking {
    withContext(Dispatchers.IO) { CameraDatabase.getDatabase(context).clearAllTables() }
}

fun storedMedia(context: Context): List<MediaItem> = runBlocking {
    CameraDatabase.getDatabase(context).mediaDao().getAllMedia().first()
}

/** A JPEG as FrameAnalyzer hands it on: 32x24, red. */
fun jpegFrame(): ByteArray = java.io.ByteArrayOutputStream().also {
    android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888)
        .apply { eraseColor(android.graphics.Color.RED) }
        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it)
}.toByteArray()

/** The SLAVE's server (port 8080) no longer takes connections. */
fun slaveServerStopped() =
    runCatching { java.net.Socket(java.net.InetAddress.getLoopbackAddress(), 8080).close() }.isFailure
