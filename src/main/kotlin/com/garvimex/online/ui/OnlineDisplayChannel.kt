/*
 * Display metadata for one channel. When isDerived is set, derivedKind chooses the computed value,
 * "ah" or "td" in onlineDisplayValue.
 */
package com.garvimex.online.ui

import androidx.compose.ui.graphics.Color
import com.garvimex.device.DeviceChannel

data class OnlineDisplayChannel(
    val dataSeriesIndex: Int,
    val rawDeviceChannelIndex: Int,
    val name: String,
    val chartShortName: String,
    val unit: String,
    val type: DeviceChannel.Type,
    val color: Color,
    val isDerived: Boolean = false,
    val derivedKind: String? = null,
)
