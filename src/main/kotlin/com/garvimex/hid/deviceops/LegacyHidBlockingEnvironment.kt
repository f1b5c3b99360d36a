/*
 * Holds the platform query, report sender and command-report builder that blocking legacy HID
 * operations call.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.hid.UsbCommands

class LegacyHidBlockingEnvironment(
    val platform: () -> Platform,
    val perform: (bytes: List<Byte>) -> ByteArray,
    val makeReport: (command: UsbCommands) -> List<Byte>
)
