/*
 * Turns a channel filter into a HazardThreshold, either converted to raw channel values for a
 * device type or left in display units. A null or disabled filter gives a default HazardThreshold.
 */
@file:JvmName("ReportSettingsKt")

package com.garvimex.reports

import com.garvimex.device.DeviceType
import com.garvimex.device.rawChannelValueFromDisplay

fun toRawHazardThreshold(
    filter: ChannelFilter?,
    deviceType: DeviceType,
    rawChannelIndex: Int,
): HazardThreshold {
    if (filter == null || !filter.enabled) return HazardThreshold()
    // A null bound stays null, and each present bound is converted on its own.
    return HazardThreshold(
        lo = filter.minValue?.let { rawChannelValueFromDisplay(it, deviceType, rawChannelIndex) },
        hi = filter.maxValue?.let { rawChannelValueFromDisplay(it, deviceType, rawChannelIndex) },
    )
}

fun toDisplayHazardThreshold(filter: ChannelFilter?): HazardThreshold {
    if (filter == null || !filter.enabled) return HazardThreshold()
    return HazardThreshold(
        lo = filter.minValue,
        hi = filter.maxValue,
    )
}
