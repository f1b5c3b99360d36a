/*
 * Drives a device toward a target status (ON, OFF or WAIT) over HID by sending SET_STATUS reports
 * through the caller's perform function, pausing 300 ms, then reading GET_STATUS and parsing the
 * reply. Each parsed reply is written back with updateStatus, so the device's cached status
 * follows the last poll even when the target is never reached. All three methods share the same
 * four-attempt loop and differ only in their target status and report list. Errors are logged and
 * returned as false.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

object OnlineStatusHidOps {
    suspend fun ensureOn(
        device: Device,
        perform: (List<Byte>) -> ByteArray,
        makeReport: (command: UsbCommands, data: Int, valueSize: Int) -> List<Byte>,
        makeStatusReport: (UsbCommands) -> List<Byte>
    ): Boolean {
        // The cached status is checked first, so no report is sent when it already matches, even
        // if the hardware has since changed.
        if (device.status == DeviceStatus.ON) return true

        return try {
            val actions = listOf(
                makeReport(UsbCommands.SET_STATUS, 2, 3),
                makeReport(UsbCommands.SET_STATUS, 3, 2),
            )

            // Alternate the set-status reports until the device reports the target status
            repeat(4) { attempt ->
                val action = actions[attempt % actions.size]
                // The reply to the set-status write is discarded; success is judged only from the
                // GET_STATUS read that follows.
                perform(action)
                delay(300)

                val statusResp = perform(makeStatusReport(UsbCommands.GET_STATUS))
                val newStatus = Device.Builder.parseDeviceStatus(statusResp)
                device.updateStatus(newStatus)
                // repeat is inline, so this return exits ensureOn itself; with two actions,
                // attempts 0 to 3 send the first, second, first, second report.
                if (newStatus == DeviceStatus.ON) return true
            }
            false
        } catch (t: Throwable) {
            // Catching Throwable also catches the cancellation exception thrown by delay, so a
            // cancelled call is logged and returns false.
            AppLogger.warn("Online", "ensureOnlineStatusOn error", t)
            false
        }
    }

    suspend fun ensureOff(
        device: Device,
        perform: (List<Byte>) -> ByteArray,
        makeReport: (command: UsbCommands, data: Int, valueSize: Int) -> List<Byte>,
        makeStatusReport: (UsbCommands) -> List<Byte>
    ): Boolean {
        if (device.status == DeviceStatus.OFF) return true

        return try {
            val actions = listOf(
                makeReport(UsbCommands.SET_STATUS, 1, 3),
                makeReport(UsbCommands.SET_STATUS, 3, 1),
            )

            repeat(4) { attempt ->
                val action = actions[attempt % actions.size]
                perform(action)
                delay(300)

                val statusResp = perform(makeStatusReport(UsbCommands.GET_STATUS))
                val newStatus = Device.Builder.parseDeviceStatus(statusResp)
                device.updateStatus(newStatus)
                if (newStatus == DeviceStatus.OFF) return true
            }
            false
        } catch (t: Throwable) {
            AppLogger.warn("Online", "ensureOnlineStatusOff error", t)
            false
        }
    }

    suspend fun ensureWait(
        device: Device,
        perform: (List<Byte>) -> ByteArray,
        makeReport: (command: UsbCommands, data: Int, valueSize: Int) -> List<Byte>,
        makeStatusReport: (UsbCommands) -> List<Byte>
    ): Boolean {
        if (device.status == DeviceStatus.WAIT) return true

        return try {
            val actions = listOf(
                makeReport(UsbCommands.SET_STATUS, 3, 3),
            )

            repeat(4) { attempt ->
                val action = actions[attempt % actions.size]
                perform(action)
                delay(300)
                val statusResp = perform(makeStatusReport(UsbCommands.GET_STATUS))
                val newStatus = Device.Builder.parseDeviceStatus(statusResp)
                device.updateStatus(newStatus)
                if (newStatus == DeviceStatus.WAIT) return true
            }
            false
        } catch (t: Throwable) {
            AppLogger.warn("Online", "ensureOnlineStatusWait error", t)
            false
        }
    }
}
