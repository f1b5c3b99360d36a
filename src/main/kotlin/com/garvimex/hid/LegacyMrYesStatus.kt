/*
 * A callable that sends a GET_STATUS report through the manager's instrument and parses the reply
 * into a DeviceStatus.
 */
package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus

class LegacyMrYesStatus(private val manager: DeviceManager) {
    suspend operator fun invoke(): DeviceStatus = Device.Builder.parseDeviceStatus(
        manager.instrument.perform(manager.instrument.makeReport(UsbCommands.GET_STATUS)),
    )
}
