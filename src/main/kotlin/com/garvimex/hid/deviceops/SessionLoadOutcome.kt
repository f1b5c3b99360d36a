package com.garvimex.hid.deviceops

import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure

/** Result of loading sessions and optionally measurements from a device. */
data class SessionLoadOutcome(
    val data: DeviceData?,
    val lastMeasure: LastMeasure?,
    val hostSessionDataDeviceSerial: Int?,
)
