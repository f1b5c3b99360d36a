/*
 * Decodes GET_DATA payloads into per-channel sample arrays as HID responses arrive. Each
 * appendHidResponse call reports payload size through onFillDelta, joins the bytes to any leftover
 * ones, and decodes whole measures through DeviceAdjust, reporting each measure through
 * onParsedDelta. Call finish after the last response to hand the trimmed channels to the builder.
 */
package com.garvimex.device.data

import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.hid.GetDataReportCodec

/** 
 * Парсинг GET_DATA по мере прихода HID-ответов.
 */
class SessionIncrementalParser(
    private val adjust: DeviceAdjust,
    private val info: SessionInfo,
    private val onFillDelta: (Long) -> Unit,
    private val onParsedDelta: (Long) -> Unit,
) {
    private val measuresCount = info.measuresCount.toInt()
    private val channelsNumber = adjust.deviceType.channelsNumber
    /**
     * With no channels, each measure is one 16-bit word; otherwise it takes 2 bytes per channel,
     * so 3 channels need 6 bytes.
     */
    private val bytesPerMeasure = if (channelsNumber == 0) 2 else 2 * channelsNumber

    private val channels: List<DoubleArray> =
        if (channelsNumber == 0) {
            listOf(DoubleArray(measuresCount) { Double.NaN })
        } else {
            List(channelsNumber) { DoubleArray(measuresCount) { Double.NaN } }
        }

    private var pending: ByteArray = ByteArray(0)
    private var measureIndex = 0
    private var totalPayloadBytes = 0

    fun appendHidResponse(response: ByteArray): Int {
        val payloadLen = GetDataReportCodec.responsePayloadLength(response)
        val start = GetDataReportCodec.responsePayloadStart(response)
        onFillDelta(payloadLen.toLong())
        totalPayloadBytes += payloadLen

        // Empty payloads and bytes arriving after all measures are filled still add to the total
        // but are not parsed.
        if (payloadLen <= 0 || measureIndex >= measuresCount) {
            return payloadLen
        }

        // Leftover bytes go first so that a measure split across responses decodes in order: 1
        // pending byte plus 5 new bytes at 2 bytes per measure yields 3 measures.
        val combined = ByteArray(pending.size + payloadLen)
        pending.copyInto(combined)
        response.copyInto(combined, pending.size, start, start + payloadLen)

        var offset = 0
        while (measureIndex < measuresCount && combined.size - offset >= bytesPerMeasure) {
            if (channelsNumber == 0) {
                val raw = readUInt16Le(combined, offset)
                channels[0][measureIndex] = adjust.decode(raw)
            } else {
                // Channel words are interleaved within a measure, with channel i at offset + 2i.
                val raw = IntArray(channelsNumber) { i ->
                    readUInt16Le(combined, offset + i * 2)
                }
                val decoded = adjust.decode(raw)
                decoded.forEachIndexed { ch, v -> channels[ch][measureIndex] = v }
            }
            onParsedDelta(bytesPerMeasure.toLong())
            measureIndex++
            offset += bytesPerMeasure
        }

        // Неполное измерение сохраняется до следующего ответа
        pending = if (offset < combined.size) combined.copyOfRange(offset, combined.size) else ByteArray(0)
        return payloadLen
    }

    fun finish(builder: DeviceData.Builder) {
        // measureIndex counts only complete measures, so a trailing partial measure is dropped.
        val trimmed = trimChannels(measureIndex)
        builder.storeParsedSession(info, trimmed, measureIndex, totalPayloadBytes)
    }

    private fun trimChannels(parsedCount: Int): List<DoubleArray> {
        // When nothing was parsed, each channel becomes an empty array rather than the list
        // becoming empty.
        if (parsedCount <= 0) return channels.map { DoubleArray(0) }
        return channels.map { ch ->
            if (ch.size == parsedCount) ch else ch.copyOf(parsedCount)
        }
    }

    /**
     * Bytes 0x34, 0x12 read as 0x1234, and masking with 0xFF stops sign extension.
     */
    private fun readUInt16Le(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
}
