package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One captured photo or video: where MediaStore keeps it and what it is. sizeBytes stays 0 for
 * photos and durationSeconds for photos, as CameraViewModel leaves them out.
 */
@Entity(tableName = "media_items")
data class MediaItem(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val uriString: String,
    val path: String,
    val displayName: String,
    val type: MediaType,
    val mimeType: String,
    val sizeBytes: Long = 0L,
    val durationSeconds: Long = 0L,
    val dateAdded: Long
)
