/*
 * Holds a shared composable that draws a small, 70 percent opaque white close icon labelled
 * "Trennen" for accessibility.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object RoleSelectorBarIcons {
  /**
   * The icon fixes its own size at 16dp, so callers that pass this lambda as a slot cannot resize
   * it.
   */
  internal val disconnectIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Trennen",
      modifier = Modifier.size(16.dp),
      tint = Color.White.copy(alpha = 0.7f)
    )
  }
}
