/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme built from the Color.kt
 * constants and the shared Typography, so descendants read colours through
 * MaterialTheme.colorScheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep the darkColorScheme defaults; error uses RecordingRed and secondary uses
 * LiveGreen.
 */
private val DarkColorScheme = darkColorScheme(
    primary            = BentoLavender,
    onPrimary          = DarkCharcoal,
    primaryContainer   = BentoLavenderLight,
    secondary          = LiveGreen,
    onSecondary        = DarkCharcoal,
    tertiary           = BentoLavender,
    background         = DarkCharcoal,
    onBackground       = OnSurfaceDark,
    surface            = SurfaceDark,
    onSurface          = OnSurfaceDark,
    surfaceVariant     = SurfaceVariantDark,
    onSurfaceVariant   = OnSurfaceMuted,
    error              = RecordingRed,
    onError            = Color.White
)

@Composable
fun CameraProTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography  = Typography,
        content     = content
    )
}
