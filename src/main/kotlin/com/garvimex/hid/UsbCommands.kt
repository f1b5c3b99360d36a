/*
 * Maps each device command to its one-byte protocol code and resolves received codes back to
 * commands.
 */
package com.garvimex.hid

/**
 * Enum definition for Usb Commands
 */
enum class UsbCommands(val value: Byte) {
    // Служебные
    UNKNOWN(0x00.toByte()),
    GET_DEVICE_TYPE(0x11.toByte()),
    GET_SERIAL_NUMBER(0x13.toByte()),
    GET_FIRMWARE_VERSION(0x12.toByte()),
    GET_STATUS(0x0B.toByte()),
    SET_STATUS(0x0A.toByte()),
    GET_MODE(0x0F.toByte()),
    SET_MODE(0x0E.toByte()),

    // Конфигурация и калибровка
    GET_CONFIG(0x15.toByte()),
    WRT_CONFIG(0x16.toByte()),
    GET_ADJUST(0x17.toByte()),
    WRT_ADJUST(0x18.toByte()),

    // Время и измерения
    TIME_GET(0x04.toByte()),
    TIME_SET(0x05.toByte()),
    GET_MEASURE_LAST(0x09.toByte()),
    LET_MEASURE_ONCE(0x06.toByte()),

    // Метки
    GET_MFT(0x19.toByte()),
    SET_MFT(0x1A.toByte()),

    // Логи и данные
    GET_DATA(0x1B.toByte()),
    SET_DATA(0x1C.toByte()),
    RESET_DATA(0x1D.toByte()),

    // Специальные
    CHECK_CONNECTION(0x00.toByte()),
    RESET_DEVICE(0x08.toByte()),
    GET_ADC(0x0C.toByte()),
    GET_VCC(0x0D.toByte()),
    GET_VLD(0x10.toByte()),
    GET_MEM_ID(0x14.toByte());

    companion object {
        /**
         * associateBy keeps the last entry per key, so byte 0x00 resolves to CHECK_CONNECTION
         * rather than UNKNOWN, which shares that code; any unmapped byte such as 0x7F falls back
         * to UNKNOWN.
         */
        private val MAP = entries.associateBy(UsbCommands::value)
        fun fromByte(value: Byte): UsbCommands = MAP[value] ?: UNKNOWN
    }
}
