/*
 * Lists three aspect ratio choices: 4:3, 16:9 and square.
 */
package com.example.camera

enum class AspectRatioOption {
    RATIO_4_3,
    RATIO_16_9,
    RATIO_1_1
}
