/*
 * Shows one value card per display channel in a full-width row with 10 dp gaps. Each channel's
 * current value comes from the newest live point while running, otherwise from the last measure.
 * Its session min and max come from every finite value across all live points. Derived channels
 * are formatted by display precision, and other channels by the device-channel formatter.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvimex.ChannelChartSettings
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.device.DeviceType
import com.garvimex.device.data.LastMeasure
import com.garvimex.reports.DerivedHygroConfig

/** Плитки последних показаний с min/max канала за сессию. */
@Composable
internal fun OnlineLiveTilesRow(
    isDark: Boolean,
    isRunning: Boolean,
    livePoints: List<OnlineLivePoint>,
    lastMeasure: LastMeasure?,
    onlineDisplayChannels: List<OnlineDisplayChannel>,
    channelColorSettings: List<ChannelChartSettings>,
    devType: DeviceType,
    derivedHygroConfig: DerivedHygroConfig?,
    @Suppress("UNUSED_PARAMETER") chartColorRev: Int,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        onlineDisplayChannels.forEach { ch ->
            val currentPoint =
                if (isRunning) {
                    livePoints.lastOrNull()
                } else {
                    // The measure is wrapped as a point with first argument 0, so one value helper
                    // serves both sources. A null measure gives null, and the card shows "n/a".
                    lastMeasure?.let { OnlineLivePoint(0, it.values) }
                }
            val v = currentPoint?.let { onlineChannelDisplayValue(it, ch, devType, derivedHygroConfig) }
            val displayVal =
                when {
                    // No point yet, NaN or infinity all show "n/a", which the card shows as its localized n/a text.
                    v == null || !v.isFinite() -> "n/a"
                    ch.isDerived -> formatByDisplayPrecision(v)
                    else -> formatChannelValue(v, devType, ch.rawDeviceChannelIndex)
                }
            // This ignores isRunning, so a stopped row still shows min and max while livePoints is
            // non-empty.
            val sessionFinite =
                if (livePoints.isNotEmpty()) {
                    livePoints
                        .mapNotNull { pt ->
                            val d = onlineChannelDisplayValue(pt, ch, devType, derivedHygroConfig)
                            // Dropping NaN and infinities keeps them out of min and max. For
                            // example, 2.0, NaN and 5.0 give a minimum of 2.0 and a maximum of
                            // 5.0. If nothing finite remains, both bounds are null.
                            if (d.isFinite()) d else null
                        }
                } else {
                    emptyList()
                }
            val minV = sessionFinite.minOrNull()
            val maxV = sessionFinite.maxOrNull()
            val minStr =
                minV?.let {
                    // This uses the same formatter choice as the current value, so current, min
                    // and max read alike.
                    if (ch.isDerived) {
                        formatByDisplayPrecision(it)
                    } else {
                        formatChannelValue(it, devType, ch.rawDeviceChannelIndex)
                    }
                }
            val maxStr =
                maxV?.let {
                    if (ch.isDerived) {
                        formatByDisplayPrecision(it)
                    } else {
                        formatChannelValue(it, devType, ch.rawDeviceChannelIndex)
                    }
                }
            // Modifier.weight(1f) gives every card an equal share of the row width.
            OnlineLiveValueCard(
                name = ch.name,
                unit = ch.unit,
                value = displayVal,
                minVal = minStr,
                maxVal = maxStr,
                accentColor = onlineChannelAccentColor(ch, channelColorSettings),
                modifier = Modifier.weight(1f),
                isDark = isDark,
            )
        }
    }
}
