/*
 * Writes device data to a binary file that is built wholly in memory. The file holds a header, 256
 * zero bytes, an optional calibration block, a session count and a length-prefixed payload for
 * each session. A trailer of a CRC-32 and a fixed marker ends the file. Each session uses its
 * stored raw bytes when present, otherwise bytes encoded from its measures, otherwise an empty
 * payload.
 */
package com.garvimex.reports

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.hidFileCtrlParamWireBytes
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object EclExporter {

    private const val UNIQUE_MARKER = 14121988

    fun export(
        data: DeviceData,
        device: Device?,
        rawSessionBytes: Map<Int, ByteArray>,
        output: File
    ): File {
        val bos = ByteArrayOutputStream()
        val dos = DataOutputStream(bos)

        // This is empty when there is no device or no config, so the placeholder header below adds
        // no config bytes.
        val cfgBytes = device?.config?.toWritablePayload(
            hidFileCtrlParamWireBytes(device.type, device.flags)
        ) ?: byteArrayOf()

        if (device != null) {
            EclLegacyBinary.writeHeader(dos, device, cfgBytes)
        } else {
            dos.writeByte(0)
            dos.writeByte(0)
            writeUInt32LE(dos, 0L)
            writeUInt32LE(dos, 0L)
            dos.write(cfgBytes)
        }

        val mft = ByteArray(256)
        dos.write(mft)

        if (device != null) {
            EclLegacyBinary.writeCalibrBlockAfterMft(dos, device)
        }

        writeUInt32LE(dos, data.sessions.size.toLong())

        for ((idx, session) in data.sessions.withIndex()) {
            // Raw bytes are matched by session position and take precedence over re-encoding.
            val rawBytes = rawSessionBytes[idx]
            if (rawBytes != null) {
                writeUInt32LE(dos, rawBytes.size.toLong())
                dos.write(rawBytes)
                continue
            }

            val measures = data.data[session]
            if (measures == null || device == null) {
                // A zero-length entry keeps the number of entries equal to the count written
                // above.
                writeUInt32LE(dos, 0L)
                continue
            }

            val mCount = session.measuresCount.toInt()
            val rawOut = EclPhysicalToRawEncoder.encodeSessionPayload(device, measures, mCount)
            writeUInt32LE(dos, rawOut.size.toLong())
            dos.write(rawOut)
        }

        val bytes = bos.toByteArray()
        // The checksum covers every byte before the trailer, and both trailer values are
        // little-endian.
        val crc = computeCrc32(bytes)

        val finalBos = ByteArrayOutputStream()
        finalBos.write(bytes)
        val trailBuf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        trailBuf.putInt(crc)
        trailBuf.putInt(UNIQUE_MARKER)
        finalBos.write(trailBuf.array())

        output.writeBytes(finalBos.toByteArray())
        return output
    }

    private fun writeUInt32LE(dos: DataOutputStream, value: Long) {
        val bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        // Only the low 32 bits of the value are kept.
        bb.putInt(value.toInt())
        dos.write(bb.array())
    }

    private fun computeCrc32(data: ByteArray): Int {
        // This is a bitwise reflected CRC-32 with polynomial 0xEDB88320 that starts from all ones
        // and is inverted at the end.
        var crc = 0xFFFFFFFF.toInt()
        for (b in data) {
            var byte = (b.toUByte().toInt()) xor (crc and 0xFF)
            for (i in 0 until 8) {
                byte = if ((byte and 1) != 0) (byte ushr 1) xor 0xEDB88320.toInt()
                else byte ushr 1
            }
            crc = crc ushr 8 xor byte
        }
        return crc.inv()
    }
}
