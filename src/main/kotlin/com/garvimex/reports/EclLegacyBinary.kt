package com.garvimex.reports

import com.garvimex.device.Device
import com.garvimex.device.DeviceType
import com.garvimex.hid.Checksum
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Запись шапки ECLerk для **legacy** (не ECOA) файлов.
 *
 * * Шапка: `[type][subtype][serial][mcu(4)][ExID?][cfg]`.
 * * **mcu(4)** сразу за серийным; **ExID** (2 байта) — при установленном бите 3 в subtype, кроме типа [LG2_K].
 * * **calibr** — блок 38/30/79 байт для 2PT/K/P, в конце Fletcher16.
 */
internal object EclLegacyBinary {

    /** Байт типа устройства, для которого ExID не пишется. */
    private const val LG2_K = 4
    /**
     * Fields go in a fixed order with no length prefixes. Given a four-byte mcu, cfgBytes start at
     * offset 10, or at offset 12 when ExID is written.
     */
    fun writeHeader(dos: DataOutputStream, device: Device, cfgBytes: ByteArray) {
        val lg2 = device.type.typeByte.toInt() and 0xff
        dos.writeByte(lg2)
        dos.writeByte(device.flags.legacyFileSubtypeByte.toInt() and 0xff)
        // The serial is little-endian, unlike DataOutputStream.writeInt, which is big-endian.
        putInt32Le(dos, device.serialNumber)
        // mcu: 4 байта сразу за серийным номером.
        dos.write(device.eclFirmwareFourBytes())
        // This is the same subtype byte written above, so the ExID test always matches what the
        // file declares.
        val st = device.flags.legacyFileSubtypeByte.toInt() and 0xff
        // ExID: бит 3 в subtype, кроме типа LG2_K; младший байт первым
        if (lg2 != LG2_K && (st shr 3 and 1) == 1) {
            val ex = device.flags.legacyFileExidShort.toInt()
            dos.writeByte(ex and 0xff)
            dos.writeByte((ex shr 8) and 0xff)
        }
        dos.write(cfgBytes)
    }

    /** Блок `calibr` для 2PT/K/P; для остальных типов ничего не пишется. */
    fun writeCalibrBlockAfterMft(dos: DataOutputStream, device: Device) {
        when (device.type) {
            DeviceType.ECLERK_M_2PT -> dos.write(calibr2ptBytes(device))
            DeviceType.ECLERK_M_K   -> dos.write(calibrKBytes(device))
            DeviceType.ECLERK_M_P   -> dos.write(calibrPBytes(device))
            else                    -> { /* без блока calibr */ }
        }
    }

    // Размеры: 2PT — 38B; K — 30B; P — 79B. Если блока нет или он короче — нули с длиной в первом байте + Fletcher.
    private fun calibr2ptBytes(dev: Device): ByteArray {
        // A stored block shorter than 38 bytes is discarded rather than padded. A longer one is
        // cut to 38 bytes and written as is, with no checksum recomputed.
        val from = dev.eclLegacyCalibrBlock()?.takeIf { it.size >= 38 }?.copyOf(38)
        // Fallback block: zeros, the length in byte 0, and Fletcher16 in bytes 36..37 with the low
        // byte first.
        return from ?: withFletcherCrc(ByteArray(38).also { it[0] = 38 })
    }

    private fun calibrKBytes(dev: Device): ByteArray {
        val from = dev.eclLegacyCalibrBlock()?.takeIf { it.size >= 30 }?.copyOf(30)
        return from ?: withFletcherCrc(ByteArray(30).also { it[0] = 30 })
    }

    private fun calibrPBytes(dev: Device): ByteArray {
        val from = dev.eclLegacyCalibrBlock()?.takeIf { it.size >= 79 }?.copyOf(79)
        return from ?: withFletcherCrc(ByteArray(79).also { it[0] = 79 })
    }

    /**
     * The block must hold at least 2 bytes. The checksum covers all but the last two bytes, is
     * written into them in place, and the same array is returned.
     */
    private fun withFletcherCrc(block: ByteArray): ByteArray {
        val n = block.size - 2
        val crc = Checksum.fletcher16UsbLegacy(block, n)
        block[n] = (crc and 0xff).toByte()
        block[n + 1] = ((crc shr 8) and 0xff).toByte()
        return block
    }

    private fun putInt32Le(dos: DataOutputStream, v: Int) {
        val bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        bb.putInt(v)
        dos.write(bb.array())
    }
}
