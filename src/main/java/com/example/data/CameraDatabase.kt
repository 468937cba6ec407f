/*
 * Declares the Room database for the media_items table and hands out one shared instance, built
 * lazily under a lock on the companion.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [MediaItem::class], version = 1, exportSchema = false)
abstract class CameraDatabase : RoomDatabase() {

    abstract fun mediaDao(): MediaDao

    companion object {
        @Volatile
        private var INSTANCE: CameraDatabase? = null

        // One database per process, whoever asks first builds it
        fun getDatabase(context: Context): CameraDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again inside the lock so two racing threads never build two instances.
                // The application context keeps no activity alive.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    CameraDatabase::class.java,
                    "camera_database"
                ).build().also { INSTANCE = it }
            }
    }
}
