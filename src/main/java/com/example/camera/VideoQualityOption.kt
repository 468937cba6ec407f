/*
 * Video quality choices, from 4K UHD down to 480p SD.
 */
package com.example.camera

enum class VideoQualityOption {
    UHD_4K,
    FHD_1080P,
    HD_720P,
    SD_480P
}
