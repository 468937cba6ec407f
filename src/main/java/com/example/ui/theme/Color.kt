/*
 * Declares the theme's colour constants as 0xAARRGGBB values, which feed the dark colour scheme
 * and components such as the level overlay.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val BentoLavender      = Color(0xFFD0BCFF)
val BentoLavenderLight = Color(0xFFE8DEFF)
val DarkCharcoal       = Color(0xFF0F0F0F)
val SurfaceDark        = Color(0xFF1C1B1F)
val SurfaceVariantDark = Color(0xFF2D2933)
val OnSurfaceDark      = Color(0xFFE6E1E5)
/**
 * Same RGB as OnSurfaceDark, but alpha 0x99 makes it about 60% opaque.
 */
val OnSurfaceMuted     = Color(0x99E6E1E5)
val BentoBorder        = Color(0x33D0BCFF)
val BentoBorderSubtle  = Color(0x1AFFFFFF)
val RecordingRed       = Color(0xFFFF5252)
val LiveGreen          = Color(0xFF4ADE80)

// ── Aliases ───────────────────────────────────────────────────────────────────
val AmberGold          = BentoLavender
