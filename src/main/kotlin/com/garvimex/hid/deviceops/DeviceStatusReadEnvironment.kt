/*
 * Holds the callbacks that fetch raw status bytes, decode them into a DeviceStatus, and store it.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

class DeviceStatusReadEnvironment(
    val performGetStatus: () -> ByteArray,
    val parseStatus: (ByteArray) -> DeviceStatus,
    val updateDeviceStatus: (DeviceStatus) -> Unit
)
