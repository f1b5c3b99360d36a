/*
 * Runs one status refresh by fetching, parsing, logging and then publishing the status. Nothing is
 * caught, so an exception from any callback reaches the caller.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.logging.AppLogger

object DeviceStatusReadOps {
    fun refreshFromHid(env: DeviceStatusReadEnvironment) {
        val rsp = env.performGetStatus()
        val status = env.parseStatus(rsp)
        AppLogger.debug("Device", "Update device status: $status")
        env.updateDeviceStatus(status)
    }
}
