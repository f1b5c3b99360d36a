/*
 * Reads session headers and measurement data from a device over HID and feeds them to parsers.
 * readSessionInfos pulls header bytes in chunks until the parsed expected size is covered.
 * readSessionMeasurements walks each session's address ranges with a reused GET_DATA request and
 * streams each response into an incremental parser that updates a shared DeviceData.Builder. It
 * also reports progress and logs timing for each session.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionIncrementalParser
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.GetDataReportCodec
import com.garvimex.logging.AppLogger

/** HID-чтение сессий с буфером GET_DATA без alloc на чанк. */
class SessionHidReadOps {
    /**
     * Created on the first measurement read from that call's windowsPad, then patched in place for
     * every later request.
     */
    private var getDataRequestBuffer: ByteArray? = null

    @Suppress("ThrowsCount")
    fun readSessionInfos(
        device: Device,
        performMftChunk: (bytesQuantity: Int, fromAddress: Int) -> ByteArray,
    ): List<SessionInfo> {
        val builder = SessionInfo.Builder(device.type, device.config.period)
        var rawSize = 0
        var rawCount = SESSIONS_MAX_SIZE

        // The limit starts at the maximum (256) and shrinks to the builder's expected size after
        // each chunk. For example, an expected size of 100 reads 56 bytes from 0, then 44 from 56,
        // and stops.
        while (rawCount > rawSize) {
            val bytesQuantity = minOf(rawCount - rawSize, 7 * 8)
            val report = performMftChunk(bytesQuantity, rawSize)
            builder.parseInfos(report)
            rawCount = minOf(SESSIONS_MAX_SIZE, builder.rawSizeExpected)
            rawSize += bytesQuantity
        }
        return builder.build()
    }

    fun readSessionMeasurements(
        sessionsToRead: List<SessionInfo>,
        adjust: DeviceAdjust,
        windowsPad: Boolean,
        performReportFast: (ByteArray) -> ByteArray,
        builder: DeviceData.Builder,
        onProgress: (sessionNumber: Int, totalSessions: Int, downloadedBytes: Int, totalBytes: Int) -> Unit = { _, _, _, _ -> },
    ) {
        val request = getGetDataRequestBuffer(windowsPad)
        for ((sessionIndex, session) in sessionsToRead.withIndex()) {
            // At least 1, so progress has a nonzero total even for an empty session.
            val totalBytes = session.memorySize.toInt().coerceAtLeast(1)
            var downloadedBytes = 0
            var lastReportedBytes = -1
            var hidFrames = 0
            val measureStartNs = System.nanoTime()
            onProgress(sessionIndex, sessionsToRead.size, downloadedBytes, totalBytes)
            val sessionParser =
                SessionIncrementalParser(
                    adjust,
                    session,
                    { start ->
                        builder.updateFillSize(start)
                    },
                    { len ->
                        builder.updateParsedSize(len)
                    },
                )
            for (range in session.addressRanges) {
                var rangeSize = range.second - range.first
                var rangeOffset = 0L
                while (rangeSize > 0L) {
                    // Requests are at most 56 bytes, so a range 0..120 is read as 56, 56 and 8
                    // bytes from addresses 0, 56 and 112.
                    val requestSize = minOf(rangeSize, 56L).toInt()
                    val fromAddress = (rangeOffset + range.first).toInt()
                    GetDataReportCodec.patchRequest(request, fromAddress, requestSize, windowsPad)
                    val response = performReportFast(request)
                    val payloadLen = sessionParser.appendHidResponse(response)
                    downloadedBytes += payloadLen
                    hidFrames++
                    val reportedBytes = downloadedBytes.coerceAtMost(totalBytes)
                    val bytesDeltaForProgress = reportedBytes - lastReportedBytes
                    // Progress is sent when the capped count reaches the total or has grown by
                    // 2048 bytes since the last report. lastReportedBytes starts at -1, after the
                    // initial zero report.
                    if (reportedBytes == totalBytes || bytesDeltaForProgress >= 2048) {
                        onProgress(sessionIndex, sessionsToRead.size, reportedBytes, totalBytes)
                        lastReportedBytes = reportedBytes
                    }
                    rangeOffset += requestSize
                    rangeSize -= requestSize
                }
            }
            // Called once per session, after all its ranges have been fed to the parser.
            sessionParser.finish(builder)
            val elapsedMs = (System.nanoTime() - measureStartNs) / 1_000_000
            val sizeKb = session.memorySize / 1024.0
            // For example, 512 KB in 250 ms gives 2048 KB/s, and under 1 ms elapsed reports 0.
            val speedKbPerSec = if (elapsedMs > 0) sizeKb * 1000.0 / elapsedMs else 0.0
            AppLogger.info(
                "SessionLoad",
            ) { "session ${sessionIndex + 1}/${sessionsToRead.size}: ${sizeKb.toLong()} KB, chunks=$hidFrames, ${elapsedMs}ms, ${speedKbPerSec.toLong()} KB/s" }
        }
    }

    private fun getGetDataRequestBuffer(windowsPad: Boolean): ByteArray {
        if (getDataRequestBuffer == null) {
            getDataRequestBuffer = GetDataReportCodec.createRequestBuffer(windowsPad)
        }
        return getDataRequestBuffer!!
    }

    companion object {
        private const val SESSIONS_MAX_SIZE = 32 * 8
    }
}
