/*
 * Returns a transport whose calls all forward to DeviceService, while isConnected always reports
 * true whatever the service's state.
 */
package com.garvimex.hid

/**
 * JVM transporti — barcha chaqiruvlar `DeviceService` ga uzatiladi.
 */
fun defaultDeviceTransport(): DeviceTransport = object : DeviceTransport {
    override val isConnected: Boolean get() = true
    override fun connect() = DeviceService.start()
    override fun disconnect() = DeviceService.stop()
    override fun performReport(bytes: List<Byte>): ByteArray = DeviceService.performReport(bytes)
    override fun performReportFast(bytes: ByteArray): ByteArray = DeviceService.performReportFast(bytes)
}
