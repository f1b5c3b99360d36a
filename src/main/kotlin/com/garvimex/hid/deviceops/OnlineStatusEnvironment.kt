/*
 * Bundles the current-device lookup with the functions that build report bytes and send them for a
 * response.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.UsbCommands

class OnlineStatusEnvironment(
    val currentDevice: () -> Device?,
    val perform: (List<Byte>) -> ByteArray,
    val makeReport: (UsbCommands, Int, Int) -> List<Byte>,
    val makeStatusReport: (UsbCommands) -> List<Byte>
)
