package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MediaDao {
    // Newest first; the id breaks ties between items of the same millisecond
    @Query("SELECT * FROM media_items ORDER BY dateAdded DESC, id DESC")
    fun getAllMedia(): Flow<List<MediaItem>>

    /**
     * This uses the same order as getAllMedia, so it matches that list's first element. It emits
     * null while the table is empty.
     */
    @Query("SELECT * FROM media_items ORDER BY dateAdded DESC, id DESC LIMIT 1")
    fun getLatestMedia(): Flow<MediaItem?>

    /**
     * Returns the row id Room generated for the new item.
     */
    @Insert
    suspend fun insert(item: MediaItem): Long

    @Delete
    suspend fun delete(item: MediaItem)
}
