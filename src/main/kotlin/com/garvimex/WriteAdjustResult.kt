package com.garvimex

import com.garvimex.device.DeviceGateway

/**
 * Passes the payload straight to writeAdjust and returns its result.
 */
suspend fun writeAndVerify(
    manager: DeviceGateway,
    updatedPayload: ByteArray,
): Boolean {
    return manager.instrument.writeAdjust(updatedPayload)
}

/** Reads the adjust block back from the logger once more after a verified write. */
fun afterWrite(manager: DeviceGateway): Boolean = manager.instrument.refreshAdjustFromDevice()
