/*
 * Builds a binary export of one device's data. The export has a magic tag, a format version and
 * the export time, then a length-prefixed UTF-8 JSON metadata block, session blocks with 16-bit
 * samples, a length-prefixed registry search URL, and a trailing SHA-256 digest. All of it is
 * built in memory first, so the digest covers the whole payload before the file is written. verify
 * later checks that trailing digest. All integers are little-endian.
 */
package com.garvimex.reports

import com.garvimex.common.dateTimeString
import com.garvimex.device.Device
import com.garvimex.device.DeviceChannel
import com.garvimex.device.data.DeviceData
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import kotlin.math.round

object EclerkExporter {

    private val MAGIC = "ECLK".toByteArray(Charsets.US_ASCII)
    private const val VERSION = 2

    fun arshinUrl(serialNumber: Long): String =
        "https://fgis.gost.ru/fundmetrology/registry/4?search=${serialNumber}"

    fun export(data: DeviceData, device: Device?, output: File): File {
        val bos = ByteArrayOutputStream()

        bos.write(MAGIC)
        writeUInt32(bos, VERSION.toLong())
        writeInt64(bos, Instant.now().epochSecond)

        // With no device, the serial is 0, every device field in the metadata is empty, and the
        // trailing URL is written with length 0.
        val sn = device?.serialNumber?.toLong() ?: 0L
        val meta = buildString {
            appendLine("{")
            appendLine("  \"deviceType\": \"${device?.typeTitle?.jsonEsc() ?: ""}\",")
            appendLine("  \"deviceSubtype\": \"${data.deviceType.name.jsonEsc()}\",")
            appendLine("  \"serialNumber\": $sn,")
            appendLine("  \"firmwareVersion\": \"${device?.firmwareVersion?.jsonEsc() ?: ""}\",")
            appendLine("  \"deviceName\": \"${device?.name?.jsonEsc() ?: ""}\",")
            appendLine("  \"channels\": [${data.deviceType.channels.joinToString(",") { it.exportChannel() }}],")
            appendLine("  \"exportedAt\": \"${dateTimeString(Instant.now())}\",")
            appendLine("  \"eclerk2Version\": \"2.0\"")
            append("}")
        }
        val metaBytes = meta.toByteArray(Charsets.UTF_8)
        writeUInt32(bos, metaBytes.size.toLong())
        bos.write(metaBytes)

        // Session count, then for each session: start epoch seconds, period, measure count,
        // channel count, then the samples.
        writeUInt32(bos, data.sessions.size.toLong())
        data.sessions.forEach { session ->
            writeUInt32(bos, session.startDateTime.epochSecond)
            writeUInt32(bos, session.period.toLong())
            writeUInt32(bos, session.measuresCount)
            val measures = data.data[session]
            val chCount = measures?.size ?: 0
            writeUInt32(bos, chCount.toLong())
            // A session with no measures gets channel count 0 and no sample bytes.
            if (measures != null && measures.isNotEmpty()) {
                val count = session.measuresCount.toInt()
                // Samples are grouped by measure index: with two channels the order is ch0[0],
                // ch1[0], ch0[1], ch1[1], and so on. A missing index is written as 0.
                for (i in 0 until count) {
                    for (chIdx in 0 until chCount) {
                        val value = measures[chIdx].getOrElse(i) { 0.0 }
                        // Two decimals are kept as an unsigned 16-bit value. For example, 23.456
                        // becomes 2345.6, rounds to 2346, and is written low byte first as 0x2A
                        // 0x09. Values outside 0 to 655.35 are clamped.
                        val raw = round(value * 100.0).toInt().coerceIn(0, 65535)
                        bos.write(raw and 0xFF)
                        bos.write((raw shr 8) and 0xFF)
                    }
                }
            }
        }

        val url = if (sn > 0) arshinUrl(sn) else ""
        val urlBytes = url.toByteArray(Charsets.UTF_8)
        writeUInt32(bos, urlBytes.size.toLong())
        bos.write(urlBytes)

        val payload = bos.toByteArray()
        val hash = MessageDigest.getInstance("SHA-256").digest(payload)

        val finalBos = ByteArrayOutputStream()
        finalBos.write(payload)
        finalBos.write(hash)

        output.writeBytes(finalBos.toByteArray())
        return output
    }

    fun verify(file: File): Boolean {
        val bytes = file.readBytes()
        // A file shorter than one SHA-256 digest cannot hold the trailer.
        if (bytes.size < 32) return false
        val payload = bytes.copyOf(bytes.size - 32)
        val storedHash = bytes.copyOfRange(bytes.size - 32, bytes.size)
        val calcHash = MessageDigest.getInstance("SHA-256").digest(payload)
        return storedHash contentEquals calcHash
    }

    /**
     * Only the low 32 bits of value are written.
     */
    private fun writeUInt32(bos: ByteArrayOutputStream, value: Long) {
        val b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(value.toInt())
        bos.write(b.array())
    }

    private fun writeInt64(bos: ByteArrayOutputStream, value: Long) {
        val b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        b.putLong(value)
        bos.write(b.array())
    }

    /**
     * Escapes only backslashes and double quotes.
     */
    private fun String.jsonEsc(): String = replace("\\", "\\\\").replace("\"", "\\\"")

    private fun DeviceChannel.exportChannel(): String =
        "{\"name\":\"${chName.jsonEsc()}\",\"unit\":\"${chType.unit.jsonEsc()}\"}"
}
