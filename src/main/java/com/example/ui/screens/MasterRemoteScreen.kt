/*
 * Draws the master device's remote-control screen. It takes connection state, found slaves, the
 * latest frame and telemetry as parameters, and sends every user action out through callbacks. The
 * top composable shows one of two layouts. Until a slave is selected, the status is CONNECTED and
 * a frame exists, it shows the discovery list. After that it shows the stream with a control
 * panel. The screen keeps no state of its own, so zoom, flash and recording indicators change only
 * when the caller passes new telemetry.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.network.DiscoveredSlave
import com.example.network.NetworkStatus
import com.example.network.RemoteTelemetry
import com.example.ui.theme.BentoBorder
import com.example.ui.theme.BentoLavender
import com.example.ui.theme.DarkCharcoal
import com.example.ui.theme.LiveGreen
import com.example.ui.theme.RecordingRed
import com.example.ui.theme.SurfaceDark
import com.example.ui.theme.SurfaceVariantDark

/**
 * Fullscreen/Panel for MASTER devices showing the live video stream from a connected slave, and controls.
 */
@Composable
fun MasterRemoteScreen(
    networkStatus: NetworkStatus,
    discoveredSlaves: List<DiscoveredSlave>,
    selectedSlave: DiscoveredSlave?,
    remoteBitmap: Bitmap?,
    remoteTelemetry: RemoteTelemetry?,
    onConnectToSlave: (DiscoveredSlave) -> Unit,
    onRefreshDiscovery: () -> Unit,
    onRemoteTakePhoto: () -> Unit,
    onRemoteToggleRecording: () -> Unit,
    onRemoteSetZoom: (Float) -> Unit,
    onRemoteCycleFlash: () -> Unit,
    onRemoteToggleLens: () -> Unit,
    onRemoteToggleTorch: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The root box paints the dark background behind both layouts, so switching between the list
    // and the stream never shows an empty frame.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DarkCharcoal)
    ) {
        // If we haven't selected a slave, or we're disconnected, show slave list
        if (selectedSlave == null || networkStatus != NetworkStatus.CONNECTED || remoteBitmap == null) {
            // All three checks must pass to leave this branch. A selected, connected slave still
            // shows the list until its first frame arrives as remoteBitmap. Because the check
            // covers selectedSlave and remoteBitmap, Kotlin smart-casts both to non-null in the
            // else branch.
            SlaveDiscoveryView(
                networkStatus = networkStatus,
                discoveredSlaves = discoveredSlaves,
                onConnectToSlave = onConnectToSlave,
                onRefreshDiscovery = onRefreshDiscovery,
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(16.dp)
            )
        } else {
            // Connected! Show live stream feed
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars)
            ) {
                // Remote Stream Container (fills main viewport region)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(12.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.Black)
                        .border(1.dp, BentoBorder, RoundedCornerShape(24.dp))
                ) {
                    // The stream box clips before it paints, so the black background and this
                    // image both take the rounded corners. Crop fills the box and cuts the frame's
                    // edges when its aspect ratio differs. Each new remoteBitmap passed in
                    // recomposes this image, which is how the feed moves.
                    Image(
                        bitmap = remoteBitmap.asImageBitmap(),
                        contentDescription = "Fernsteuerung Stream",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )

                    // Overlay tag for connected stream
                    if (remoteTelemetry != null) {
                        // The overlay tag appears only when telemetry exists. A frame without
                        // telemetry still shows the stream, just without the badge.
                        Row(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(12.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(SurfaceDark.copy(alpha = 0.85f))
                                .border(1.dp, BentoBorder, RoundedCornerShape(12.dp))
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // This 8 dp dot is clipped to a circle and filled with the live colour
                            // as a fixed indicator. Its colour does not change with any state.
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(LiveGreen)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            // The slave's name is read without a null check because the smart cast
                            // from the branch condition applies here.
                            Text(
                                text = "LIVE STREAM (${selectedSlave.name})",
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                            
                            // The recording time is shown as raw whole seconds from telemetry. For
                            // example, 75 renders as "REC 75s", not as minutes and seconds.
                            if (remoteTelemetry.isRecording) {
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "REC ${remoteTelemetry.recordingTimeSeconds}s",
                                    color = RecordingRed,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }

                // Control Panel for the remote slave camera
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                        .background(SurfaceDark)
                        .border(1.dp, BentoBorder, RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Zoom Slider
                    val zoomRatio = remoteTelemetry?.zoomRatio ?: 1.0f
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label formats to one decimal place, so a ratio of 2.345 reads "Zoom
                        // 2.3x". Without telemetry the fallback is 1.0, shown as "Zoom 1.0x". The
                        // format uses the device's default locale, so the decimal separator can be
                        // a comma.
                        Text(
                            text = "Zoom ${"%.1f".format(zoomRatio)}x",
                            color = BentoLavender,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The slider has no local state. Its position is whatever zoomRatio the
                        // last telemetry reported. Every drag step calls onRemoteSetZoom, so a
                        // single drag sends many requests. The thumb moves only once telemetry
                        // comes back with the new ratio. The allowed range is 1x to 10x.
                        Slider(
                            value = zoomRatio,
                            onValueChange = { onRemoteSetZoom(it) },
                            modifier = Modifier.weight(1f),
                            valueRange = 1.0f..10.0f,
                            colors = SliderDefaults.colors(
                                thumbColor = BentoLavender,
                                activeTrackColor = BentoLavender,
                                inactiveTrackColor = BentoBorder
                            )
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // Action Buttons Row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Flash/Torch toggles
                        IconButton(
                            onClick = { onRemoteCycleFlash() },
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(SurfaceVariantDark)
                                .border(1.dp, BentoBorder, CircleShape)
                        ) {
                            // Flash mode arrives as ImageCapture's Int: ON shows FlashOn and AUTO
                            // shows FlashAuto. Any other value, or missing telemetry, shows
                            // FlashOff, so an unknown mode looks the same as off.
                            val flashIcon = when (remoteTelemetry?.flashMode) {
                                ImageCapture.FLASH_MODE_ON -> Icons.Default.FlashOn
                                ImageCapture.FLASH_MODE_AUTO -> Icons.Default.FlashAuto
                                else -> Icons.Default.FlashOff
                            }
                            // The button only requests the next flash mode. The icon changes once
                            // the slave reports its new mode in telemetry.
                            Icon(flashIcon, contentDescription = "Remote Flash", tint = BentoLavender)
                        }

                        IconButton(
                            onClick = { onRemoteToggleTorch() },
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(SurfaceVariantDark)
                                .border(1.dp, BentoBorder, CircleShape)
                        ) {
                            // The torch icon is the same whatever the torch state, because no
                            // torch field is read from telemetry. A tap only calls
                            // onRemoteToggleTorch.
                            Icon(Icons.Default.FlashlightOn, contentDescription = null, tint = BentoLavender)
                        }

                        // FOTO Shutter
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(BentoLavender)
                                .clickable { onRemoteTakePhoto() }
                                .testTag("remote_shutter_photo"),
                            contentAlignment = Alignment.Center
                        ) {
                            // The photo shutter is a clickable Box rather than an IconButton, so
                            // it can be larger at 64 dp and filled with the accent colour. The
                            // test tag lets UI tests find and press it.
                            Icon(
                                imageVector = Icons.Default.PhotoCamera,
                                contentDescription = "Fern-Auslöser Foto",
                                modifier = Modifier.size(32.dp),
                                tint = DarkCharcoal
                            )
                        }

                        // VIDEO Shutter
                        val isRecording = remoteTelemetry?.isRecording == true
                        // The fill and border turn red only when telemetry says the slave is
                        // recording. Missing telemetry counts as not recording. A tap only asks
                        // the slave to toggle, so the colour follows the reported state rather
                        // than the tap itself.
                        Box(
                            modifier = Modifier
                                .size(54.dp)
                                .clip(CircleShape)
                                .background(if (isRecording) RecordingRed else SurfaceVariantDark)
                                .border(1.dp, if (isRecording) RecordingRed else BentoBorder, CircleShape)
                                .clickable { onRemoteToggleRecording() }
                                .testTag("remote_shutter_video"),
                            contentAlignment = Alignment.Center
                        ) {
                            // The camera icon stays white in both states so it stays visible on
                            // either the grey or the red fill.
                            Icon(
                                imageVector = Icons.Default.Videocam,
                                contentDescription = "Fern-Auslöser Video",
                                tint = Color.White
                            )
                        }

                        // Lens Flip
                        IconButton(
                            onClick = { onRemoteToggleLens() },
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(SurfaceVariantDark)
                                .border(1.dp, BentoBorder, CircleShape)
                        ) {
                            // The lens button, like the torch button, sends a request without
                            // showing which lens is active.
                            Icon(Icons.Default.Cameraswitch, contentDescription = null, tint = BentoLavender)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The picker is shown whenever the live view cannot be. It stacks a header, a count bar with a
 * refresh button, and then either a placeholder card or a scrolling list. The caller's modifier
 * supplies the status-bar inset and outer padding. The network status changes only the placeholder
 * text.
 */
@Composable
private fun SlaveDiscoveryView(
    networkStatus: NetworkStatus,
    discoveredSlaves: List<DiscoveredSlave>,
    onConnectToSlave: (DiscoveredSlave) -> Unit,
    onRefreshDiscovery: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The column centres the header horizontally. The scan bar and list fill the width, so their
    // own arrangement decides their layout.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(24.dp))
        Icon(
            imageVector = Icons.Default.CastConnected,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = BentoLavender
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "Fernsteuerung (Master)",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Verbinde dich mit einer Kamera-App im selben WLAN",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 12.sp
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Scan Bar
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count in this label comes from the list passed in, so it updates whenever
            // discovery adds or drops a slave.
            Text(
                text = "GEFUNDENE KAMERAS (${discoveredSlaves.size})",
                color = BentoLavender,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            // Refresh only calls back to the caller. Any rescan, and any change to the status or
            // list, arrives as new parameters.
            IconButton(onClick = { onRefreshDiscovery() }) {
                Icon(Icons.Default.Refresh, contentDescription = null, tint = BentoLavender)
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // An empty list shows a fixed-height placeholder card instead of a zero-height LazyColumn.
        // This keeps the area visible and gives it room for a message.
        if (discoveredSlaves.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(SurfaceDark)
                    .border(1.dp, BentoBorder, RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The DISCOVERING status gets the "still searching" text. Every other status,
                // including CONNECTED with no slaves listed, gets the "nothing found, check Wi-Fi"
                // text.
                Text(
                    text = if (networkStatus == NetworkStatus.DISCOVERING) "Suche nach 'KeyHoleCam Slave' im WLAN..." else "Keine Kameras gefunden. Bitte WLAN prüfen.",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp
                )
            }
        } else {
            // The items here carry no key, so Compose tracks rows by position. An insert near the
            // top shifts the state of every row below it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each entry becomes a row that passes the same connect callback along with its
                // own slave.
                items(discoveredSlaves) { slave ->
                    DiscoveredSlaveItem(slave, onConnectToSlave)
                }
            }
        }
    }
}

/**
 * One found slave: its name and where it listens; a tap connects to it.
 */
@Composable
private fun DiscoveredSlaveItem(
    slave: DiscoveredSlave,
    onConnectToSlave: (DiscoveredSlave) -> Unit
) {
    // The modifier order matters here. Clip comes before clickable, so the press ripple keeps the
    // rounded shape. Clickable comes before padding, so the whole padded card is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceDark)
            .border(1.dp, BentoBorder, RoundedCornerShape(16.dp))
            .clickable { onConnectToSlave(slave) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Videocam, contentDescription = null, tint = BentoLavender)
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            Text(text = slave.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(text = "${slave.host}:${slave.port}", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
        }
    }
}
