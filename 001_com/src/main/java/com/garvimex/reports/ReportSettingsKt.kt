@file:JvmName("ReportSettingsKt")

package com.garvimex.reports

import com.garvimex.device.DeviceType
import com.garvimex.device.rawChannelValueFromDisplay

/**
 * A null or disabled filter gives an empty threshold. Otherwise each set bound becomes a raw value
 * for this device type and channel.
 */
fun ChannelFilter?.toRawHazardThreshold(
    deviceType: DeviceType,
    rawChannelIndex: Int,
): HazardThreshold {
    if (this == null || !enabled) return HazardThreshold()
    return HazardThreshold(
        minValue = minValue?.let { rawChannelValueFromDisplay(it, deviceType, rawChannelIndex) },
        maxValue = maxValue?.let { rawChannelValueFromDisplay(it, deviceType, rawChannelIndex) },
    )
}

/**
 * Same null and disabled rule, but bounds are kept as given.
 */
fun ChannelFilter?.toDisplayHazardThreshold(): HazardThreshold {
    if (this == null || !enabled) return HazardThreshold()
    return HazardThreshold(
        minValue = minValue,
        maxValue = maxValue,
    )
}
