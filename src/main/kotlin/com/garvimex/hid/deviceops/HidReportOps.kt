/*
 * Builds raw HID report bytes for USB commands. On Windows, a zero byte is inserted after the
 * command, so count 16 at offset 2 becomes [cmd, 0, 2, 16].
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.hid.UsbCommands

object HidReportOps {
    fun makeReport(command: UsbCommands): List<Byte> = listOf(command.value)

    fun makeReport(
        command: UsbCommands,
        count: Int,
        offset: Int,
        windowsPad: Boolean,
    ): List<Byte> = buildList {
        add(command.value)
        if (windowsPad) {
            add(0.toByte())
        }
        // Offset and count keep only their low eight bits, so 300 becomes 44.
        add(offset.toByte())
        add(count.toByte())
    }

    fun windowsPad(platform: Platform): Boolean = platform == Platform.WINDOWS
}
