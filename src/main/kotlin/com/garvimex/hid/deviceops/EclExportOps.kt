/*
 * Builds an ECL export file in memory and writes it to disk in one step. The payload is laid out
 * in this order: a header, an MFT built from the snapshot's sessions, a calibration block, a
 * little-endian session count, and then each encoded session prefixed by its byte length. An
 * 8-byte trailer follows, holding a CRC-32 of the payload and a fixed marker. A null snapshot
 * produces an empty MFT and a session count of zero.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.EclLegacyBinary
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object EclExportOps {

    /**
     * Returns true whenever it completes; any exception from the encoders or from the file write
     * is thrown to the caller.
     */
    fun writeEclFile(file: File, device: Device, snapshot: DeviceData?, configPayload: ByteArray): Boolean {
        val bos = ByteArrayOutputStream()
        val dos = DataOutputStream(bos)
        EclLegacyBinary.writeHeader(dos, device, configPayload)
        val mft = MftWriteOps.buildMft(snapshot?.sessions ?: emptyList())
        dos.write(mft)
        EclLegacyBinary.writeCalibrBlockAfterMft(dos, device)
        val sessions = snapshot?.sessions ?: emptyList()
        // For example, two sessions write the bytes 02 00 00 00.
        writeLE32(dos, sessions.size.toLong())
        for (session in sessions) {
            val raw = SessionEncodeOps.encodeSessionPayload(device, snapshot, session)
            writeLE32(dos, raw.size.toLong())
            dos.write(raw)
        }
        val payload = bos.toByteArray()
        // CRC-32 over the payload (reflected polynomial 0xEDB88320)
        var crc = -1
        for (b in payload) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                // -306674912 is 0xEDB88320 written as a signed Int.
                crc = if ((crc and 1) != 0) (crc ushr 1) xor -306674912 else crc ushr 1
            }
        }
        crc = crc.inv()
        // Trailer: CRC followed by a fixed marker value
        val trail = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        trail.putInt(crc)
        trail.putInt(14121988)
        // The trailer is not covered by the CRC, so the file is the payload length plus 8 bytes,
        // and any existing file is replaced.
        file.writeBytes(payload + trail.array())
        return true
    }

    /**
     * DataOutputStream writes big-endian, so the bytes are laid out with a little-endian
     * ByteBuffer; only the low 32 bits of the Long are kept.
     */
    private fun writeLE32(dos: DataOutputStream, v: Long) {
        val b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(v.toInt())
        dos.write(b.array())
    }
}
