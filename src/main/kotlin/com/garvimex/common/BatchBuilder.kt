/*
 * Gathers payload bytes from successive packets until rawSizeExpected bytes have arrived, then
 * passes them to a builder; build fails unless filled is set.
 */
package com.garvimex.common

class BatchBuilder(val rawSizeExpected: Long) {
    var filled = false
        private set
    private val rawData = mutableListOf<Byte>()
    fun parseBatch(bytes: ByteArray): Int {
        // Byte 2 is the signed payload length and the payload starts at byte 3, so size 4 takes
        // bytes 3..6.
        val batchSize = bytes[2].toInt()
        val batchStart = 3
        val batchEnd = batchStart + batchSize - 1
        require(batchEnd < bytes.size)
        // Rejects payloads shorter than two bytes.
        require(batchStart + 1 <= batchEnd)
        rawData.addAll(bytes.slice(batchStart..batchEnd))
        if (rawData.size >= rawSizeExpected) {
            filled = true
        }
        return batchSize
    }

    fun build(
        buildingFunction: (ByteArray) -> Unit
    ) {
        require(filled)
        buildingFunction(rawData.toByteArray())
    }
}
