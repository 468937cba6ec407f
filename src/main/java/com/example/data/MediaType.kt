package com.example.data

/**
 * Kind of a stored capture; Room keeps it by name.
 */
enum class MediaType {
    /**
     * Renaming or removing an entry breaks reading rows stored under the old name.
     */
    PHOTO,
    VIDEO
}
