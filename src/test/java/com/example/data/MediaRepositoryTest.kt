/*
 * Checks MediaRepository against a real Room database and Robolectric's content resolver. It
 * stores a photo and a video with MediaStore uris and expects allMedia to list the later dateAdded
 * first, with latestMedia following it. It then deletes the video and expects both its MediaStore
 * entry and its row to be gone, leaving the photo as latest.
 */
package com.example.data

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MediaRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun item(uri: Uri, name: String, type: MediaType, date: Long) = MediaItem(
        uriString = uri.toString(), path = uri.path ?: "", displayName = name, type = type,
        mimeType = if (type == MediaType.PHOTO) "image/jpeg" else "video/mp4", dateAdded = date
    )

    @Test
    fun newestFirstLatestFollowsAndDeleteRemovesRowAndMediaStoreEntry() = runBlocking {
        val db = CameraDatabase.getDatabase(context)
        // Room's clearAllTables refuses the main thread, hence IO. The expected lists assume no
        // rows are left from before.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        val repository = MediaRepository(db.mediaDao())
        val resolver = context.contentResolver
        // Empty values suffice: the resolver still returns a uri, which deleteMedia later has to
        // delete.
        val photoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!
        val videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues())!!

        repository.insertMedia(item(photoUri, "IMG_1.jpg", MediaType.PHOTO, 1_000L))
        // Dates of 2_000 against 1_000 make the video the newer item, so it must come first and be
        // latest.
        repository.insertMedia(item(videoUri, "VID_2.mp4", MediaType.VIDEO, 2_000L))

        val all = repository.allMedia.first()
        assertEquals(listOf("VID_2.mp4", "IMG_1.jpg"), all.map { it.displayName })
        assertEquals(MediaType.VIDEO, all[0].type)
        assertEquals(videoUri.toString(), repository.latestMedia.first()?.uriString)

        repository.deleteMedia(context, all[0])
        assertTrue(shadowOf(resolver).deletedUris.contains(videoUri))
        assertEquals(listOf("IMG_1.jpg"), repository.allMedia.first().map { it.displayName })
        assertEquals(photoUri.toString(), repository.latestMedia.first()?.uriString)
    }
}
