package com.garvimex

import com.garvimex.device.DeviceGateway

private suspend fun switchUsbDeviceAtPath(manager: DeviceGateway, path: String) {
    // Suspends until the switch call returns, and the path is forwarded unchanged.
    manager.instrument.switchActiveUsbDeviceSuspend(path)
}
