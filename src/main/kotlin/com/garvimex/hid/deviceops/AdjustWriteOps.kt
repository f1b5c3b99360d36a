/*
 * Writes a non-empty adjust payload only when config writes are allowed and the device is OFF,
 * returning the post-write refresh's result; otherwise returns false.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

object AdjustWriteOps {
    fun writeAdjust(env: AdjustWriteEnvironment, payload: ByteArray): Boolean {
        if (!env.isConfigWriteAllowed()) return false
        val dev = env.currentDevice() ?: return false
        if (dev.status != DeviceStatus.OFF) return false
        if (payload.isEmpty()) return false
        env.writeAdjustPayload(payload)
        return env.refreshAdjustFromDevice()
    }
}
