package com.garvimex.device.adjust

import com.garvimex.device.DeviceType

/**
 * Temperature sensor (T) inherits device information from [DeviceAdjustNone].
 * Raw readings are 12-bit two's complement values in steps of 0.0625 °C,
 * so the sign bit has to be extended when calculating temperature.
 */
class DeviceAdjustT(
    deviceType: DeviceType,
    bytes: ByteArray
) : DeviceAdjustNone(deviceType, bytes) {

    init {
        require(deviceType == DeviceType.ECLERK_M_T)
        // The layout is 1+1 bytes, three floats and a 2-byte crc, which is 16 bytes.
        require(bytes.size >= 16)
    }

    companion object {
        private const val SIGN_BIT = 0x800
        private const val MASK_12BIT = 0xFFF
        private const val SCALE_FACTOR = 0.0625
    }

    val size: Int = byteBuffer.get().toUByte().toInt()
    val type: UByte = byteBuffer.get().toUByte()
    val data: List<Float> = List(3) { byteBuffer.float }
    val crc: Int = byteBuffer.short.toUShort().toInt()

    override fun decode(measure: Int): Double {
        // Bits above the low 12 are ignored.
        val raw = measure and MASK_12BIT
        // Bit 11 is the sign. For example, 0xFF8 = 4088 gives 4088 − 4096 = −8, or −0.5 °C, and
        // 0x190 gives 25.0 °C.
        val signed = raw - ((raw and SIGN_BIT) shl 1)
        return signed * SCALE_FACTOR
    }

    override fun decode(measure: IntArray): DoubleArray =
        measure.map { decode(it) }.toDoubleArray()
}
