package com.garvimex

import com.garvimex.device.DeviceGateway

/**
 * Passes the payload straight to writeAdjust and returns its result.
 */
suspend fun writeAdjustResult(
    manager: DeviceGateway,
    updatedPayload: ByteArray,
): Boolean {
    return manager.instrument.writeAdjust(updatedPayload)
}
