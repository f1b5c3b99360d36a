/*
 * Builds the 256-byte session table, and writes an emptied one to the device. Both images hold
 * 0xFC at byte 0, the entry count at byte 1, and a Fletcher-16 checksum of the first 254 bytes,
 * low byte first, in the last two bytes.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.Checksum
import com.garvimex.hid.UsbCommands

/** Очистка и сборка 256-байтного MFT. */
object MftWriteOps {
    const val MFT_SIZE = 256

    /** Полная очистка таблицы: 256 байт с CRC Fletcher-16, запись блоками по 56 байт. */
    fun clearMft(windowsPad: Boolean, perform: (List<Byte>) -> Unit) {
        val bytes = ByteArray(MFT_SIZE)
        bytes[0] = 0xFC.toByte()
        bytes[1] = 0x00
        val crc = Checksum.fletcher16UsbLegacy(bytes, MFT_SIZE - 2)
        bytes[MFT_SIZE - 2] = (crc and 0xFF).toByte()
        bytes[MFT_SIZE - 1] = ((crc shr 8) and 0xFF).toByte()
        var offset = 0
        while (offset < MFT_SIZE) {
            // Offsets 0, 56, 112, 168 and 224 give five reports, and the last one carries 32
            // bytes.
            val chunkSize = minOf(56, MFT_SIZE - offset)
            val chunk = bytes.copyOfRange(offset, offset + chunkSize)
            perform(makeWriteReport(UsbCommands.SET_MFT.value, chunkSize, offset, chunk, windowsPad))
            offset += chunkSize
        }
    }

    fun buildMft(sessions: List<SessionInfo>): ByteArray {
        val mft = ByteArray(MFT_SIZE) { 0 }
        mft[0] = 0xFC.toByte()
        // At most 21 entries of 12 bytes: 2 + 21 * 12 = 254, so the last entry ends where the
        // checksum begins.
        val toWrite = sessions.take(21)
        mft[1] = toWrite.size.toByte()
        toWrite.forEachIndexed { index, s ->
            val base = 2 + index * 12
            val first = s.addressRanges.firstOrNull() ?: (0L to 0L)
            val adrbeg = first.first
            // For ranges (100,200) and (300,400), the entry stores start 100 and end 399.
            val adrend = if (s.addressRanges.size == 1) {
                first.second - 1
            } else {
                s.addressRanges.last().second - 1
            }
            writeUInt32LE(mft, base, adrbeg)
            writeUInt32LE(mft, base + 4, adrend)
            val timestamp = s.startDateTime.epochSecond
            writeUInt32LE(mft, base + 8, timestamp)
        }
        val crc = Checksum.fletcher16UsbLegacy(mft, MFT_SIZE - 2)
        mft[MFT_SIZE - 2] = (crc and 0xFF).toByte()
        mft[MFT_SIZE - 1] = ((crc shr 8) and 0xFF).toByte()
        return mft
    }

    /**
     * Report layout: command, an extra zero byte when windowsPad is set, offset, count, then
     * payload. Offset and count fit in one byte because offsets stay below 256.
     */
    private fun makeWriteReport(
        command: Byte,
        count: Int,
        offset: Int,
        payload: ByteArray,
        windowsPad: Boolean,
    ): List<Byte> {
        val list = mutableListOf(command)
        if (windowsPad) {
            list.add(0)
        }
        list.add(offset.toByte())
        list.add(count.toByte())
        list.addAll(payload.toList())
        return list.toList()
    }

    /**
     * Only the low 32 bits of value are stored, least significant byte first.
     */
    private fun writeUInt32LE(dst: ByteArray, offset: Int, value: Long) {
        dst[offset] = (value and 0xFF).toByte()
        dst[offset + 1] = ((value shr 8) and 0xFF).toByte()
        dst[offset + 2] = ((value shr 16) and 0xFF).toByte()
        dst[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }
}
