/*
 * Builds GET_DATA request buffers and reads reply payload bounds: a caller creates a buffer once,
 * patches the offset and count into it for each read, then uses the start and length helpers on
 * the reply.
 */
package com.garvimex.hid

import kotlin.ranges.coerceAtMost

/** GET_DATA so'rovini tuzish va javobini o'qish. [windowsPad] bo'lsa, buyruq baytidan keyin
 * qo'shimcha nol bayt qo'yiladi. */
object GetDataReportCodec {

    /**
     * One command byte, four offset bytes and one count byte, plus one pad byte when windowsPad is
     * set.
     */
    fun requestBufferSize(windowsPad: Boolean): Int =
        if (windowsPad) 7 else 6

    fun createRequestBuffer(windowsPad: Boolean): ByteArray {
        val buf = ByteArray(requestBufferSize(windowsPad))
        buf[0] = UsbCommands.GET_DATA.value
        if (windowsPad) buf[1] = 0
        return buf
    }

    fun patchRequest(
        buffer: ByteArray,
        memOffset: Int,
        count: Int,
        windowsPad: Boolean,
    ) {
        // The offset goes little-endian after the command and pad bytes, e.g. 0x012345 without pad
        // gives bytes 1..4 = 45 23 01 00.
        val offsetByteIndex = if (windowsPad) 2 else 1
        buffer[offsetByteIndex] = (memOffset and 0xFF).toByte()
        buffer[offsetByteIndex + 1] = ((memOffset shr 8) and 0xFF).toByte()
        buffer[offsetByteIndex + 2] = ((memOffset shr 16) and 0xFF).toByte()
        buffer[offsetByteIndex + 3] = ((memOffset shr 24) and 0xFF).toByte()
        // Only count's low eight bits are kept.
        buffer[offsetByteIndex + 4] = count.toByte()
    }

    /** GET_DATA response da payload 3 baytli sarlavhadan keyin boshlanadi. */
    fun responsePayloadStart(response: ByteArray): Int = 3

    fun responsePayloadLength(response: ByteArray): Int {
        require(response.size > 2) { "GET_DATA response too short" }
        val declared = response[2].toInt() and 0xFF
        require(declared > 0) { "GET_DATA payload length is zero" }
        val start = responsePayloadStart(response)
        require(response.size > start) { "GET_DATA response missing payload" }
        // The declared length is capped to the bytes received, so a declared 60 in a 33-byte reply
        // yields 30.
        return declared.coerceAtMost(response.size - start)
    }
}
