/*
 * Rebuilds the current device from a fresh adjust read, keeping its identity, flags, firmware and
 * status, then invalidates caches and reloads the last measure.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device

object AdjustRefreshOps {
    fun refreshFromDevice(env: AdjustRefreshEnvironment): Boolean {
        // With no device there is no read, and the result is false.
        val dev = env.currentDevice() ?: return false
        val adjust = env.readAdjustPayload()
        // Skip the first 3 bytes; the rest is the data block.
        val mft = adjust.drop(3).toByteArray()
        val updated = Device.fromEcl(
            dev.type,
            dev.serialNumber,
            dev.config,
            mft,
            dev.flags.legacyFileSubtypeByte,
            dev.flags.legacyFileExidShort,
            dev.eclFirmwareFourBytes(),
        )
        updated.updateStatus(dev.status)
        env.setDevice(updated)
        env.invalidateMeasurementCaches()
        env.refreshLastMeasure()
        return true
    }
}
