/*
 * Suspends while the instrument makes target its active USB device.
 */
package com.garvimex

import com.garvimex.device.DeviceGateway

internal suspend fun switchUsbDeviceToTarget(
    manager: DeviceGateway,
    target: String,
) {
    manager.instrument.switchActiveUsbDeviceSuspend(target)
}
