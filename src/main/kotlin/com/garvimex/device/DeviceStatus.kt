/*
 * Maps device status bytes to enum entries with descriptions.
 */
package com.garvimex.device

/** Статус устройства. */
enum class DeviceStatus(private val value: Byte, private val desc: String) {
    OFF(0x01, "Выключен"),
    ON(0x02, "Включен"),
    WAIT(0x03, "Ожидание"),
    ERROR(0x04, "Ошибка"),
    UNKNOWN(0x00, "Не определено");

    fun getDescription(): String = desc

    companion object {
        private val MAP = entries.associateBy { it.value }
        /**
         * Bytes with no matching entry become UNKNOWN.
         */
        fun fromByte(b: Byte): DeviceStatus = MAP[b] ?: UNKNOWN
        /**
         * Keeps only the low 8 bits, so 0x102 maps to ON.
         */
        fun fromInt(i: Int): DeviceStatus = fromByte(i.toByte())
    }
}
