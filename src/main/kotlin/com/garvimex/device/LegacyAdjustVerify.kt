/*
 * Checks calibration blocks read from a device. The expected block length for each model drives
 * both the checksum test and the size shown in the failure message.
 */
package com.garvimex.device

import com.garvimex.hid.Checksum
import java.nio.ByteBuffer
import java.nio.ByteOrder

object LegacyAdjustVerify {
    private const val CALIBR_T = 16
    private const val CALIBR_RHT = 4
    private const val CALIBR_2PT = 38
    private const val CALIBR_K = 30
    private const val CALIBR_P = 79

    fun expectedCalibrWireLen(type: DeviceType): Int? =
        when (type) {
            DeviceType.ECLERK_M_T -> CALIBR_T
            DeviceType.ECLERK_M_RHT -> CALIBR_RHT
            DeviceType.ECLERK_M_2PT -> CALIBR_2PT
            DeviceType.ECLERK_M_K -> CALIBR_K
            DeviceType.ECLERK_M_P -> CALIBR_P
            DeviceType.ECLERK_M_MA, DeviceType.ECLERK_M_2MV, DeviceType.ECLERK_M_WS -> null
            else -> null
        }

    fun calibrBlockCrcOk(type: DeviceType, rawFromDevice: ByteArray): Boolean {
        // Models with no known length pass without a check, and input shorter than the length
        // fails. For T, n is 16: bytes 0–13 are checksummed and bytes 14–15 hold the stored value,
        // low byte first. Any bytes past n are ignored.
        val n = expectedCalibrWireLen(type) ?: return true
        if (rawFromDevice.size < n) return false
        val block = rawFromDevice.copyOf(n)
        val bb = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
        bb.position(n - 2)
        val stored = bb.short.toInt() and 0xFFFF
        val calc = Checksum.fletcher16UsbLegacy(block, n - 2) and 0xFFFF
        return calc == stored
    }

    fun describeCrcFailure(type: DeviceType, rawFromDevice: ByteArray): String {
        val exp = expectedCalibrWireLen(type)
        // The first byte is read, unsigned, as the block size the device reports. The size note is
        // added only when both sizes are known and they differ; for example, 12 against 16 for T.
        val got = rawFromDevice.firstOrNull()?.toInt()?.and(0xFF)
        return buildString {
            append("Ошибка. Юстировочные данные повреждены (CRC не сходится).")
            if (exp != null && got != null && got != exp) {
                append(" Размер блока на приборе: $got, ожидается: $exp.")
            }
        }
    }
}
