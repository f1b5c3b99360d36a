/*
 * Byte and Short helpers for testing bits, taking low or top bit fields, printing binary strings,
 * and joining two bytes into a 16-bit value or splitting one apart. Masking with 0xFF or 0xFFFF
 * before shifting removes sign extension, so negative values are handled as unsigned.
 */
package com.garvimex.common

const val byteZero = 0.toByte()
const val byteOne = 1.toByte()

/**
 * Any value other than 0 or 1 counts as neither true nor false.
 */
fun Byte.isBoolTrue() = this == byteOne
fun Byte.isBoolFalse() = this == byteZero


fun Byte.isBitSet(bitPosition: Int): Boolean {
    require(bitPosition in 0..7) { "Bit position must be in range 0..7 (Byte has 8 bits)" }
    val byteAsInt = this.toInt()
    val bitMask = 1 shl bitPosition
    return (byteAsInt and bitMask) != 0
}

fun Byte.hasBit(bitPosition: Int): Boolean = isBitSet(bitPosition)


fun Byte.getLowBits(count: Int): Byte {
    require(count in 0..8) { "Count must be in range 0..8" }
    return when (count) {
        0 -> 0
        else -> {
            val byteAsInt = this.toInt() and 0xFF
            // The mask keeps count low bits, so 0xAB with count 3 gives 3.
            val mask = (1 shl count) - 1
            (byteAsInt and mask).toByte()
        }
    }
}

fun Byte.getTopBits(count: Int): Byte {
    require(count in 0..8) { "Count must be in range 0..8" }
    return when (count) {
        0 -> this
        else -> {
            val byteAsInt = this.toInt() and 0xFF
            val mask = (1 shl count) - 1
            ((byteAsInt shr (8 - count)) and mask).toByte()
        }
    }
}

fun Byte.toBitString(): String {
    val byteAsInt = this.toInt() and 0xFF
    return byteAsInt.toString(2).padStart(8, '0')
}

// The receiver is the high byte
fun Byte.makeShort(lowByte: Byte): Short {
    // Masking the low byte stops a negative value such as 0x80 from setting the high bits.
    return (((this.toInt() and 0xFF) shl 8) or (lowByte.toInt() and 0xFF)).toShort()
}

fun Short.isBitSet(bitPosition: Int): Boolean {
    require(bitPosition in 0..15) { "Bit position must be in range 0..15 (Short has 16 bits)" }
    val shortAsInt = this.toInt() and 0xFFFF
    val bitMask = 1 shl bitPosition
    return (shortAsInt and bitMask) != 0
}

fun Short.hasBit(bitPosition: Int): Boolean = isBitSet(bitPosition)

fun Short.toBitString(): String {
    val shortAsInt = this.toInt() and 0xFFFF
    return shortAsInt.toString(2).padStart(16, '0')
}

fun combineBytesToShort(highByte: Byte, lowByte: Byte): Short {
    // Преобразуем байты в неотрицательные Int и собираем 16-битное значение
    val high = (highByte.toInt() and 0xFF) shl 8
    val low = lowByte.toInt() and 0xFF
    return (high or low).toShort()
}

/**
 * The shift carries the sign, but toByte keeps only bits 8..15.
 */
val Short.highByte: Byte
    get() = (this.toInt() shr 8).toByte()

// Получение младшего байта (LSB)
val Short.lowByte: Byte
    get() = this.toByte()
