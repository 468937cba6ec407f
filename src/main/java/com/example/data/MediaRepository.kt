/*
 * A thin layer over MediaDao that exposes newest-first flows, passes inserts through, and pairs
 * each row deletion with removal of the stored media.
 */
package com.example.data

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class MediaRepository(private val dao: MediaDao) {

    // Newest first
    val allMedia: Flow<List<MediaItem>> = dao.getAllMedia()

    val latestMedia: Flow<MediaItem?> = dao.getLatestMedia()

    suspend fun insertMedia(item: MediaItem): Long = dao.insert(item)

    // Removes the MediaStore content behind uriString, then the row
    suspend fun deleteMedia(context: Context, item: MediaItem) {
        // The content resolver call blocks, so it runs on the IO dispatcher. A failure there is
        // only logged, and the row is deleted anyway.
        withContext(Dispatchers.IO) {
            try {
                context.contentResolver.delete(Uri.parse(item.uriString), null, null)
            } catch (e: Exception) {
                Log.e("MediaRepository", "Error deleting ${item.uriString}", e)
            }
        }
        dao.delete(item)
    }
}
