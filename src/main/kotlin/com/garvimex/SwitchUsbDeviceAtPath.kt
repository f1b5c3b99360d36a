/*
 * Suspends until the instrument makes path its active USB device.
 */
package com.garvimex

import com.garvimex.device.DeviceGateway

internal suspend fun switchUsbDeviceAtPath(manager: DeviceGateway, path: String) {
    manager.instrument.switchActiveUsbDeviceSuspend(path)
}
