/*
 * Handles the byte-level steps of writing a device config and reading its ADJUST block back, and
 * keeps the last write error in a state flow. writePayloadInChunks splits an outgoing payload into
 * reports of at most BATCH_SIZE data bytes. readAdjustPayload reassembles the block chunk by
 * chunk, and the first data byte limits the total length. verifyAfterConfigWrite checks the
 * read-back CRC through LegacyAdjustVerify and then calls a refresh callback. A failure at either
 * check is stored as the error, and clearError resets it.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.device.Device
import com.garvimex.device.LegacyAdjustVerify
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow

/** Константы записи config и legacy post-write verify. */
class ConfigWriteOps {
    companion object {
        /**
         * Each report carries at most 56 payload bytes, and its offset and count are each sent as
         * a single byte.
         */
        const val BATCH_SIZE: Int = 56
        /**
         * Upper bound for ADJUST read-back, used both as the starting expected size and as a cap
         * on the size declared by the device.
         */
        const val CONFIG_MAX_SIZE: Int = 256
    }

    /**
     * A null value means no error is recorded.
     */
    private val _lastConfigWriteError = MutableStateFlow<String?>(null)
    internal var lastConfigWriteErrorValue: String?
        get() = _lastConfigWriteError.value
        set(value) { _lastConfigWriteError.value = value }

    fun clearError() {
        _lastConfigWriteError.value = null
    }

    fun recordError(message: String?) {
        _lastConfigWriteError.value = message
    }

    /**
     * With no device, writing is allowed; it is refused only on Android when the config name
     * starts with '#'.
     */
    fun isConfigWriteAllowed(device: Device?, platform: Platform): Boolean {
        val dev = device ?: return true
        val isMobile = platform == Platform.ANDROID
        return !(isMobile && dev.config.name.startsWith("#"))
    }

    /** command + [pad] + offset + count + chunk */
    fun writePayloadInChunks(
        command: Byte,
        payload: ByteArray,
        windowsPad: Boolean,
        perform: (List<Byte>) -> Unit,
    ) {
        // For example, a 120-byte payload produces three reports with offset/count 0/56, 56/56 and
        // 112/8.
        var offset = 0
        while (offset < payload.size) {
            val chunkSize = minOf(BATCH_SIZE, payload.size - offset)
            val report = mutableListOf(command)
            // The optional zero pad sits between the command byte and the offset byte.
            if (windowsPad) report.add(0)
            report.add(offset.toByte())
            report.add(chunkSize.toByte())
            report.addAll(payload.slice(offset until (offset + chunkSize)))
            perform(report)
            offset += chunkSize
        }
    }

    /** Читает ADJUST фрагментами по смещению, возвращает [0, 0, size, data...]. */
    fun readAdjustPayload(performChunk: (Int, Int) -> ByteArray): ByteArray {
        val payload = mutableListOf<Byte>()
        var offset = 0
        var sizeExpected = CONFIG_MAX_SIZE
        // The loop starts by expecting 256 bytes, then narrows to the declared size; with a
        // declared size of 100 it requests 56 bytes at offset 0, 44 at offset 56, and then stops.
        while (offset < sizeExpected) {
            val count = minOf(sizeExpected - offset, BATCH_SIZE)
            val response = performChunk(count, offset)
            // Byte 2 of a response is its data length; a missing or zero length ends the read
            // early.
            val chunkSize = response.getOrNull(2)?.toInt()?.and(0xFF) ?: 0
            if (chunkSize <= 0) break
            val start = 3
            // The end is clipped to the response size, so a short response contributes fewer bytes
            // than it declares.
            val end = minOf(start + chunkSize, response.size)
            payload += response.slice(start until end)
            if (payload.isNotEmpty()) {
                // Первый байт данных содержит размер блока.
                sizeExpected = minOf(CONFIG_MAX_SIZE, payload.first().toInt() and 0xFF)
            }
            // The offset advances by the requested count, not by the number of bytes received.
            offset += count
        }
        // The result is limited to 255 bytes so that its length fits the single size byte in the
        // returned header.
        val size = minOf(payload.size, CONFIG_MAX_SIZE - 1)
        return byteArrayOf(0, 0, size.toByte()) + payload.take(size).toByteArray()
    }

    /** Повторно считать ADJUST после записи и проверить CRC. */
    fun verifyAfterConfigWrite(
        device: Device,
        readAdjust: () -> ByteArray,
        refreshAdjust: () -> Boolean,
        refreshFailedMessage: String,
    ): Boolean {
        // The three header bytes are dropped so that only block data reaches the CRC check.
        val adjust = readAdjust().drop(3).toByteArray()
        if (!LegacyAdjustVerify.calibrBlockCrcOk(device.type, adjust)) {
            val msg = LegacyAdjustVerify.describeCrcFailure(device.type, adjust)
            recordError(msg)
            AppLogger.warn("Config", "writeConfig: $msg")
            return false
        }
        // The refresh runs only after the CRC check has passed.
        if (!refreshAdjust()) {
            recordError(refreshFailedMessage)
            return false
        }
        return true
    }
}
