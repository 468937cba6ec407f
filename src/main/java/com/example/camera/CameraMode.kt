/*
 * Lists three camera modes: photo, video and analyzer.
 */
package com.example.camera

enum class CameraMode {
    PHOTO,
    VIDEO,
    ANALYZER
}
