/*
 * Fixes byte-level protocol rules with checks that need no device: the Fletcher-16 checksum,
 * report header validation, firmware version text, GET_DATA request and reply framing, MFT records
 * parsed into sessions across the end of the memory ring, and a measure split between two replies.
 * Each test builds its frames by hand, so the expected bytes here pin the wire layout the codecs
 * must keep. The last two tests chain the parsers the way a read does: SessionInfo.Builder turns
 * MFT replies into sessions, then SessionIncrementalParser and DeviceData.Builder turn data
 * replies into per-session arrays.
 */
package com.garvimex.device

import com.garvimex.device.adjust.DeviceAdjustNone
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionIncrementalParser
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.Checksum
import com.garvimex.hid.GetDataReportCodec
import com.garvimex.hid.ProtocolContract
import com.garvimex.hid.UsbCommands
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Framing, CRC and parsing rules the device jobs rest on (../shared/PROTOCOL.md). */
class ProtocolRulesTest {
    /**
     * Ring size used to put the second session's start 8 bytes before the end.
     */
    private val mem = 1024 * 1024L

    @Test
    fun fletcherFoldsEveryTwentyBytes() {
        // The empty input gives 0xFFFF and a single byte 1 gives 0x0101.
        assertEquals(0xFFFF, Checksum.fletcher16UsbLegacy(ByteArray(0)))
        assertEquals(0x0101, Checksum.fletcher16UsbLegacy(byteArrayOf(1)))
        // 79 bytes (the P adjust block size): folding only at the end would give 0x88D8.
        val block = ByteArray(79) { (it * 37 + 11).toByte() }
        // 79 bytes fold at bytes 20, 40 and 60 and again at the end.
        assertEquals(0x8ED8, Checksum.fletcher16UsbLegacy(block))
        // The length argument limits the sum to the first 79 bytes, so the two extra bytes are
        // ignored and the result matches.
        assertEquals(0x8ED8, Checksum.fletcher16UsbLegacy(block + byteArrayOf(9, 9), 79))
    }

    @Test
    fun reportHeaderRules() {
        val cmd = UsbCommands.GET_STATUS.value
        // The command is accepted at byte 0, or at byte 1 after a leading zero byte, as on the
        // next line.
        ProtocolContract.requireReportHeader(byteArrayOf(cmd, 1, 2), cmd)
        ProtocolContract.requireReportHeader(byteArrayOf(0, cmd, 1, 2), cmd)
        // A zero-padded 64-byte report passes whatever LEN says, up to 64.
        ProtocolContract.requireReportHeader(ByteArray(64).also { it[0] = cmd; it[1] = 64 }, cmd)
        // A header with a different command byte is refused.
        assertFailsWith<IllegalArgumentException> { ProtocolContract.requireReportHeader(byteArrayOf(0x04, 1, 2), cmd) }
        // LEN 65 is over the 64 limit.
        assertFailsWith<IllegalArgumentException> { ProtocolContract.requireReportHeader(byteArrayOf(cmd, 65, 0), cmd) }
        // A short report whose LEN counts more bytes than follow the header is refused: here 4
        // claimed against 2 present.
        assertFailsWith<IllegalArgumentException> { ProtocolContract.requireReportHeader(byteArrayOf(cmd, 4, 1, 2), cmd) }
    }

    @Test
    fun firmwareBytesToVersion() {
        val fw = UsbCommands.GET_FIRMWARE_VERSION.value
        // The reply is padded to 64 bytes: 2 header bytes, the 4 version bytes and 58 zeros.
        val four = ProtocolContract.extractFirmwareFour(byteArrayOf(fw, 4) + "E1.3".toByteArray() + ByteArray(58))
        assertEquals("E1.3", ProtocolContract.formatFirmwareVersion(four))
        // The two digit forms are read in reverse order: '3','1' gives 1.3 and the bytes 2,1 give
        // 1.2, each with an E in front.
        assertEquals("E1.3", ProtocolContract.formatFirmwareVersion("31\u0000\u0000".toByteArray()))
        assertEquals("E1.2", ProtocolContract.formatFirmwareVersion(byteArrayOf(2, 1, 0, 0)))
    }

    @Test
    fun getDataRequestAndReply() {
        // Without the pad the request is 6 bytes: 0x1B, the address 0x0F1234 as three
        // little-endian bytes 34 12 0F, a zero byte and the count 56.
        val req = GetDataReportCodec.createRequestBuffer(windowsPad = false)
        GetDataReportCodec.patchRequest(req, 0x0F1234, 56, windowsPad = false)
        assertContentEquals(byteArrayOf(0x1B, 0x34, 0x12, 0x0F, 0, 56), req)
        // windowsPad puts a zero after the command, shifting the rest by one to 7 bytes.
        val padded = GetDataReportCodec.createRequestBuffer(windowsPad = true)
        GetDataReportCodec.patchRequest(padded, 0x0F1234, 56, windowsPad = true)
        assertContentEquals(byteArrayOf(0x1B, 0, 0x34, 0x12, 0x0F, 0, 56), padded)
        // Payload after [cmd, x, LEN]; LEN is clamped to what arrived and must not be 0.
        assertEquals(37, GetDataReportCodec.responsePayloadLength(ByteArray(40).also { it[2] = 60 }))
        // An all-zero reply has LEN 0 and is refused.
        assertFailsWith<IllegalArgumentException> { GetDataReportCodec.responsePayloadLength(ByteArray(64)) }
    }

    @Test
    fun mftPagesParseIntoSessionsWithRingWrap() {
        // Two leading bytes, then two 12-byte records, each a start address, an inclusive end
        // address and a third 32-bit value.
        val mft = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN)
        mft.put(0xFC.toByte()).put(2)
        mft.putInt(0).putInt(1439).putInt(1_000_000) // 360 RHT measures of 4 bytes
        mft.putInt((mem - 8).toInt()).putInt(7).putInt(2_000_000) // wraps: 8 + 8 bytes
        val bytes = mft.array()
        // The 60 is the period that dateTimeForMeasureIndex uses further down.
        val builder = SessionInfo.Builder(DeviceType.ECLERK_M_RHT, 60)
        var off = 0
        // Feeds replies shaped [0x19, 0, n] plus at most 56 payload bytes until the builder
        // reports filled. 256 bytes take five replies: four of 56, then one of 32.
        while (!builder.filled) {
            // minOf keeps the last chunk inside the 256-byte image.
            val n = minOf(56, 256 - off)
            builder.parseInfos(byteArrayOf(0x19, 0, n.toByte()) + bytes.copyOfRange(off, off + n))
            off += n
        }
        val (a, b) = builder.build()
        assertEquals(360L, a.measuresCount)
        // The end address 1439 is inclusive, so the range ends at 1440, and 1440 bytes of 4 give
        // 360.
        assertEquals(listOf(0L to 1440L), a.addressRanges)
        assertEquals(a.startDateTime.plusSeconds(359L * 60), a.dateTimeForMeasureIndex(359))
        // A start above the end splits into [mem - 8, mem) and [0, 8): 16 bytes, so 4 measures.
        assertEquals(listOf(mem - 8 to mem, 0L to 8L), b.addressRanges)
        assertEquals(4L, b.measuresCount)
    }

    @Test
    fun measureSplitAcrossRepliesIsJoined() {
        // One record in a single reply, spanning addresses 0 to 11 inclusive: 12 bytes, so three
        // 4-byte measures.
        val session = SessionInfo.Builder(DeviceType.ECLERK_M_RHT, 60).run {
            parseInfos(byteArrayOf(0x19, 0, 14, 14, 1, 0, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0))
            build().single()
        }
        // The expected arrays below are the raw little-endian words, so with this adjust the
        // readings pass through unchanged.
        val adjust = DeviceAdjustNone(DeviceType.ECLERK_M_RHT, ByteArray(4))
        val builder = DeviceData.Builder(adjust, listOf(session))
        val parser = SessionIncrementalParser(adjust, session, {}, {})
        val raw = ByteArray(12) { (it + 1).toByte() } // three measures: (0x0201, 0x0403), ...
        // Splitting at byte 6 cuts the second measure in half. The parser has to keep bytes 5 and
        // 6 until 7 and 8 arrive in the next reply.
        parser.appendHidResponse(byteArrayOf(0x1B, 0, 6) + raw.copyOfRange(0, 6))
        parser.appendHidResponse(byteArrayOf(0x1B, 0, 6) + raw.copyOfRange(6, 12))
        // finish moves the parsed values into the DeviceData builder.
        parser.finish(builder)
        val (t, h) = builder.build().data.getValue(session)
        // The first word of each measure becomes T and the second RH: 0x0201, then 0x0605, then
        // 0x0A09.
        assertContentEquals(doubleArrayOf(0x0201.toDouble(), 0x0605.toDouble(), 0x0A09.toDouble()), t)
        assertContentEquals(doubleArrayOf(0x0403.toDouble(), 0x0807.toDouble(), 0x0C0B.toDouble()), h)
    }
}
