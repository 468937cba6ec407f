/*
 * Draws a strip below the system status bar with three role chips, a coloured network status label
 * and, outside STANDALONE, a button that drops back to STANDALONE. The caller owns all state: the
 * chips and the button only report through onSelectMode and onDisconnect, and the bar redraws from
 * the appMode and networkStatus it is given. In SLAVE mode, a second line shows the registered
 * service name and the address with port 8080.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.network.AppMode
import com.example.network.NetworkStatus
import com.example.ui.theme.BentoBorder
import com.example.ui.theme.BentoLavender
import com.example.ui.theme.DarkCharcoal
import com.example.ui.theme.LiveGreen
import com.example.ui.theme.OnSurfaceMuted
import com.example.ui.theme.RecordingRed
import com.example.ui.theme.SurfaceDark

/**
 * Picks the device's role and shows the network state; the close button goes back to STANDALONE.
 */
@Composable
fun RoleSelectorBar(
    appMode: AppMode,
    networkStatus: NetworkStatus,
    registeredServiceName: String?,
    localIpAddress: String,
    onSelectMode: (AppMode) -> Unit,
    onDisconnect: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The background is applied before the insets padding, so it also fills the area behind the
    // system status bar, while the content is pushed below it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(DarkCharcoal)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The order of the pairs sets the chip order from left to right. Tapping the chip that
            // is already selected still calls onSelectMode.
            listOf(AppMode.STANDALONE to "Lokal", AppMode.SLAVE to "Slave", AppMode.MASTER to "Master").forEach { (mode, label) ->
                val selected = mode == appMode
                // Modifier order matters here: clip comes before background so the fill is
                // rounded, and clickable comes before padding so the padded area is tappable too.
                Text(
                    text = label,
                    color = if (selected) DarkCharcoal else BentoLavender,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) BentoLavender else SurfaceDark)
                        .border(1.dp, BentoBorder, RoundedCornerShape(12.dp))
                        .clickable { onSelectMode(mode) }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
            // weight(1f) gives the label the remaining width, which pushes the close button to the
            // right edge.
            Text(
                text = statusLabel(networkStatus),
                color = when (networkStatus) {
                    // Both an active connection and a SLAVE being advertised show green.
                    // DISCONNECTED, DISCOVERING and CONNECTING fall through to the muted colour.
                    NetworkStatus.CONNECTED, NetworkStatus.ADVERTISING -> LiveGreen
                    NetworkStatus.ERROR -> RecordingRed
                    else -> OnSurfaceMuted
                },
                fontSize = 11.sp,
                modifier = Modifier.weight(1f)
            )
            if (appMode != AppMode.STANDALONE) {
                IconButton(
                    onClick = onDisconnect,
                    modifier = Modifier.size(32.dp),
                    content = RoleSelectorBarIcons.disconnectIcon
                )
            }
        }
        if (appMode == AppMode.SLAVE) {
            Text(
                text = listOfNotNull(registeredServiceName, "$localIpAddress:8080").joinToString(" · "),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * An exhaustive when used as an expression, so any new NetworkStatus value fails to compile until
 * it gets a label.
 */
private fun statusLabel(status: NetworkStatus): String = when (status) {
    NetworkStatus.DISCONNECTED -> "Getrennt"
    NetworkStatus.ADVERTISING -> "Bereit"
    NetworkStatus.DISCOVERING -> "Suche..."
    NetworkStatus.CONNECTING -> "Verbinde..."
    NetworkStatus.CONNECTED -> "Verbunden"
    NetworkStatus.ERROR -> "Fehler"
}
