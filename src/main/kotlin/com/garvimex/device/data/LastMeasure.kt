/*
 * Reads one frame of latest measurements: two skipped bytes, one little-endian unsigned 16-bit
 * sample per channel, then a 4-byte measure number. makeWith decodes the samples through the
 * device's adjust, while readRawU16Channels returns them raw with the number read as unsigned.
 */
package com.garvimex.device.data

import com.garvimex.device.Device
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Последние измерения с устройства
 */

class LastMeasure private constructor(
    val lastNum: Long,
    val values: DoubleArray
) {

    override fun toString(): String = "${this::class.simpleName} : ${values.toList()}, $lastNum"

    companion object {
        const val UNUSED_BYTES_NUMBER = 2

        fun makeWith(device: Device, bytes: ByteArray): LastMeasure {
            val channelsNumber: Int = device.type.channelsNumber
            // Minimum frame size; e.g. 3 channels need 2 + 6 + 4 = 12 bytes, and any extra bytes
            // are ignored.
            require(bytes.size >= UNUSED_BYTES_NUMBER + channelsNumber * 2 + 4)

            val byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            byteBuffer.position(UNUSED_BYTES_NUMBER)

            val samples = IntArray(channelsNumber){byteBuffer.short.toUShort().toInt()}
            // Sign-extended, so numbers of 2^31 and above come out negative here, unlike in
            // readRawU16Channels.
            val lastNumber: Long = byteBuffer.int.toLong()
            val decoded = device.adjust.decode(samples)
            return LastMeasure(lastNumber, decoded)
        }

        /**
         * Кадр как в [makeWith], но без декодирования: сырые **u16** (0…65535) по каналам
         * и беззнаковый номер последнего измерения.
         */
        fun readRawU16Channels(device: Device, bytes: ByteArray): Pair<Long, IntArray> {
            val channelsNumber: Int = device.type.channelsNumber
            require(bytes.size >= UNUSED_BYTES_NUMBER + channelsNumber * 2 + 4)

            val byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            byteBuffer.position(UNUSED_BYTES_NUMBER)

            val raw = IntArray(channelsNumber) { byteBuffer.short.toUShort().toInt() }
            // The mask keeps the 32-bit number unsigned: bytes FF FF FF FF give 4294967295, not
            // -1.
            val lastNumber: Long = byteBuffer.int.toLong() and 0xFFFFFFFFL
            return lastNumber to raw
        }
    }
}
