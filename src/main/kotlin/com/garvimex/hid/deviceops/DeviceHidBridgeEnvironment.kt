/*
 * Groups the providers for transport, platform, current device, data builder and ops objects,
 * which are read lazily through their lambdas.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceTransport

class DeviceHidBridgeEnvironment(
    val transport: () -> DeviceTransport,
    val platform: () -> Platform,
    val currentDevice: () -> Device?,
    val dataBuilder: () -> DeviceData.Builder?,
    val sessionHidReadOps: () -> SessionHidReadOps,
    val configOps: () -> ConfigWriteOps,
)
