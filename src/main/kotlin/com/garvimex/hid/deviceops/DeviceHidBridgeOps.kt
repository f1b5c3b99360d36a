/*
 * Builds HID reports and sends them through the transport that a DeviceHidBridgeEnvironment
 * supplies. The platform-dependent Windows padding comes from that same environment. For paged
 * reads, the session and config read ops receive a callback taking a count and an offset; each
 * call turns those values into a GET_MFT or GET_ADJUST report and sends it with perform. That way
 * the read ops decide the chunking, and this object decides how each chunk is framed and sent.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.UsbCommands

/**
 * HID-обёртки: выполнение отчётов, построение отчётов и чтение сессий/adjust через окружение.
 */
object DeviceHidBridgeOps {
    /**
     * Sends one report through the transport currently supplied by env and returns its raw reply
     * bytes.
     */
    fun perform(env: DeviceHidBridgeEnvironment, report: List<Byte>): ByteArray =
        env.transport().performReport(report)

    /**
     * env is accepted but unused here, because a report without count or offset needs no platform
     * padding.
     */
    fun makeReport(env: DeviceHidBridgeEnvironment, command: UsbCommands): List<Byte> =
        HidReportOps.makeReport(command)

    fun makeReport(
        env: DeviceHidBridgeEnvironment,
        command: UsbCommands,
        count: Int,
        offset: Int = 0,
    ): List<Byte> = HidReportOps.makeReport(
        command = command,
        count = count,
        offset = offset,
        windowsPad = HidReportOps.windowsPad(env.platform()),
    )

    /**
     * The read ops call this lambda once per chunk they need; each call sends a GET_MFT report
     * built from that count and offset and waits for its reply.
     */
    fun readSessionInfos(env: DeviceHidBridgeEnvironment, device: Device): List<SessionInfo> =
        env.sessionHidReadOps().readSessionInfos(device) { count, offset ->
            perform(env, makeReport(env, UsbCommands.GET_MFT, count, offset))
        }

    fun readAdjustPayload(env: DeviceHidBridgeEnvironment): ByteArray =
        env.configOps().readAdjustPayload { count, offset ->
            perform(env, makeReport(env, UsbCommands.GET_ADJUST, count, offset))
        }

    /**
     * The MFT writer gets only the padding flag and a send callback, so it frames its own reports.
     */
    fun clearMftLikeLegacy(env: DeviceHidBridgeEnvironment) {
        MftWriteOps.clearMft(
            windowsPad = HidReportOps.windowsPad(env.platform()),
            perform = { command ->
                perform(env, command)
            },
        )
    }

    fun eraseFlashLikeLegacy(env: DeviceHidBridgeEnvironment) {
        perform(env, makeReport(env, UsbCommands.RESET_DATA, 1, 2))
    }

    fun readSessionMeasurements(
        env: DeviceHidBridgeEnvironment,
        sessionsToRead: List<SessionInfo>,
        onProgress: (Int, Int, Int, Int) -> Unit,
    ) {
        // If there is no data builder or no current device, nothing is read and onProgress is
        // never called.
        val builder = env.dataBuilder() ?: return
        val device = env.currentDevice() ?: return
        val adjust = device.adjust

        env.sessionHidReadOps().readSessionMeasurements(
            sessionsToRead = sessionsToRead,
            adjust = adjust,
            windowsPad = env.platform() == com.garvimex.common.Platform.WINDOWS,
            performReportFast = { report -> env.transport().performReportFast(report) },
            builder = builder,
            onProgress = onProgress,
        )
    }
}
