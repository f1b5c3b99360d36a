/*
 * Forwards each device operation to DeviceHidBridgeOps. The environment is fetched from
 * envProvider on every call, so each operation sees whatever environment the provider returns at
 * that moment.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.UsbCommands

class DeviceHidBridgeDelegate(
    private val envProvider: () -> DeviceHidBridgeEnvironment,
) {
    fun getDeviceData(
        sessionsToRead: List<SessionInfo>,
        onProgress: (completed: Int, total: Int, bytesRead: Int, estimatedBytes: Int) -> Unit,
    ): Unit = DeviceHidBridgeOps.readSessionMeasurements(envProvider(), sessionsToRead, onProgress)

    fun perform(report: List<Byte>): ByteArray = DeviceHidBridgeOps.perform(envProvider(), report)

    fun readSessionInfos(device: Device): List<SessionInfo> = DeviceHidBridgeOps.readSessionInfos(envProvider(), device)

    fun readAdjustPayload(): ByteArray = DeviceHidBridgeOps.readAdjustPayload(envProvider())

    fun makeReport(command: UsbCommands): List<Byte> = DeviceHidBridgeOps.makeReport(envProvider(), command)

    /**
     * Offset defaults to 0, so a call with only a count reads from the start.
     */
    fun makeReport(
        command: UsbCommands,
        count: Int,
        offset: Int = 0,
    ): List<Byte> = DeviceHidBridgeOps.makeReport(envProvider(), command, count, offset)

    fun clearMftLikeLegacy(): Unit = DeviceHidBridgeOps.clearMftLikeLegacy(envProvider())

    fun eraseFlashLikeLegacy(): Unit = DeviceHidBridgeOps.eraseFlashLikeLegacy(envProvider())
}
