/*
 * Callbacks that EclSaveOps uses to pick a device, choose or read its data, build the config
 * payload and apply a snapshot.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData

class EclSaveEnvironment(
    val resolveDevice: () -> Device?,
    val currentData: () -> DeviceData?,
    val isUsbConnected: () -> Boolean,
    val readAllDataSnapshot: (Device) -> DeviceData?,
    val configPayload: (Device) -> ByteArray,
    val applyDataSnapshot: (DeviceData) -> Unit,
)
