package com.garvimex.hid

/**
 * Qurilma bilan HID report almashish uchun platforma-xos transport.
 */
interface DeviceTransport {
    val isConnected: Boolean
    fun connect()
    fun disconnect()
    fun performReport(bytes: List<Byte>): ByteArray
    /**
     * Takes the ByteArray as is, with no List of boxed bytes.
     */
    fun performReportFast(bytes: ByteArray): ByteArray
}
