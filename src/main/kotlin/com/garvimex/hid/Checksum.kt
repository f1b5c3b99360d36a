package com.garvimex.hid

/**
 * Fletcher-16 and CRC32 helpers.
 */
object Checksum {

    /**
     * Legacy Fletcher-16 over the first [byteCount] bytes of [data].
     *
     * Both sums start at 0xFF and are folded back to 8 bits (`&0xFF` plus carry)
     * after each window of at most 20 bytes and once more at the end.
     */
    fun fletcher16UsbLegacy(
        data: ByteArray,
        byteCount: Int = data.size,
    ): Int {
        // Throws IllegalArgumentException when byteCount is negative or larger than data, so
        // callers can checksum only a prefix.
        require(byteCount in 0..data.size)
        var sum1 = 0xFF
        var sum2 = 0xFF
        var offset = 0
        var remaining = byteCount
        while (remaining > 0) {
            // Windows of at most 20 bytes, each followed by a fold back toward 8 bits.
            val tlen = if (remaining > 20) 20 else remaining
            remaining -= tlen
            repeat(tlen) {
                sum1 += data[offset++].toInt() and 0xFF
                sum1 = sum1 and 0xFFFF
                sum2 += sum1
                sum2 = sum2 and 0xFFFF
            }
            sum1 = (sum1 and 0xFF) + (sum1 shr 8)
            sum1 = sum1 and 0xFFFF
            sum2 = (sum2 and 0xFF) + (sum2 shr 8)
            sum2 = sum2 and 0xFFFF
        }
        sum1 = (sum1 and 0xFF) + (sum1 shr 8)
        sum1 = sum1 and 0xFFFF
        sum2 = (sum2 and 0xFF) + (sum2 shr 8)
        sum2 = sum2 and 0xFFFF
        // sum2 goes in the high byte and sum1 in the low byte; an empty input yields 0xFFFF.
        return ((sum2 and 0xFF) shl 8) or (sum1 and 0xFF)
    }

    /**
     * Fletcher-16 checksum (sums taken mod 255) over raw bytes.
     */
    fun fletcher16(payload: ByteArray): Int {
        var sum1 = 0
        var sum2 = 0
        for (b in payload) {
            sum1 = (sum1 + (b.toInt() and 0xFF)) % 255
            sum2 = (sum2 + sum1) % 255
        }
        // sum2 goes in the high byte and sum1 in the low byte, each 0..254; an empty payload
        // returns 0.
        return (sum2 shl 8) or sum1
    }

    /**
     * Reflected CRC32 (polynomial 0xEDB88320).
     */
    fun crc32(payload: ByteArray): Long {
        // Long holds the unsigned 32-bit value, so the result is always in 0..0xFFFFFFFF; an empty
        // payload returns 0.
        var crc = 0xFFFFFFFFL
        for (b in payload) {
            crc = crc xor (b.toLong() and 0xFF)
            repeat(8) {
                crc = if ((crc and 1L) != 0L) (crc ushr 1) xor 0xEDB88320L else crc ushr 1
            }
        }
        return crc xor 0xFFFFFFFFL
    }
}
