/*
 * Sends blocking legacy HID reports through the environment's perform callback: one sets the
 * device time and one asks the device to reset.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.hid.UsbCommands

object LegacyHidBlockingOps {

    fun setDeviceTime(env: LegacyHidBlockingEnvironment) {
        // The layout of the time-set report depends only on whether the current platform is
        // Windows.
        val bytes = DeviceTimeOps.buildTimeSetReport(env.platform() == Platform.WINDOWS)
        env.perform(bytes)
    }

    fun resetDevice(env: LegacyHidBlockingEnvironment) {
        val report = env.makeReport(UsbCommands.RESET_DEVICE)
        env.perform(report)
    }
}
