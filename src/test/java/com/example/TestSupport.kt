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
