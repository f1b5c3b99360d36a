/*
 * Checks and decodes raw HID reports, laid out as a command byte and a LEN byte, optionally
 * preceded by a zero report id, then the payload. requireReportHeader validates that layout, and
 * reportPayloadStart gives the payload offset. extractFirmwareFour uses that offset to pull four
 * firmware bytes, which formatFirmwareVersion turns into an "E<x>.<y>" string, while
 * firmwareResponseHexPreview renders raw bytes for display.
 */
package com.garvimex.hid

import java.nio.charset.StandardCharsets

object ProtocolContract {
    val mandatoryReadCommands: Set<UsbCommands> = setOf(
        UsbCommands.GET_DEVICE_TYPE,
        UsbCommands.GET_SERIAL_NUMBER,
        UsbCommands.GET_FIRMWARE_VERSION,
        UsbCommands.GET_STATUS,
        UsbCommands.GET_ADJUST,
        UsbCommands.GET_CONFIG,
        UsbCommands.GET_MFT,
        UsbCommands.GET_DATA,
        UsbCommands.GET_MEASURE_LAST,
    )

    val mandatoryWriteCommands: Set<UsbCommands> = setOf(
        UsbCommands.WRT_CONFIG,
        UsbCommands.WRT_ADJUST,
        UsbCommands.SET_STATUS,
        UsbCommands.TIME_SET,
    )

    /**
     * Validates a report header: optional report id, command echo, LEN byte, payload length.
     * Throws [IllegalArgumentException] on contract violation.
     */
    fun requireReportHeader(response: ByteArray, expectedCommand: Byte? = null) {
        // Three bytes cover the shortest layout the later checks index: command and LEN, plus a
        // report id or a first payload byte.
        require(response.size >= 3) { "Invalid report: too short" }
        if (expectedCommand != null) {
            // The echo may sit at index 0 or, behind a report id, at index 1, so both layouts
            // pass.
            val matches = response[0] == expectedCommand ||
                (response.size > 1 && response[1] == expectedCommand)
            require(matches) { "Unexpected command in response header" }
        }

        // A leading zero is read as a report id, so for [0x00, 0x12, 0x04, ...] LEN is taken from
        // index 2, otherwise from index 1.
        val lengthIndex = if (response[0] == 0.toByte()) 2 else 1
        require(response.size > lengthIndex) { "Invalid report: no length byte" }
        val declared = response[lengthIndex].toInt() and 0xFF
        require(declared in 0..64) { "Invalid payload length: $declared" }
        if (declared > 0) {
            // The declared payload must fit after LEN, e.g. LEN 4 at index 1 needs at least 6
            // bytes, but any report of 64 bytes or more passes regardless.
            require(response.size >= lengthIndex + 1 + declared || response.size >= 64) {
                "Report payload overflow"
            }
        }
    }

    /** Payload starts after [cmd][LEN] or [0x00][cmd][LEN]. */
    fun reportPayloadStart(response: ByteArray): Int = when {
        response.size < 3 -> throw IllegalArgumentException("Invalid report: too short")
        response[0] == 0.toByte() -> 3
        else -> 2
    }

    /** Extracts the four firmware bytes of a GET_FIRMWARE_VERSION report, padded with '0'. */
    fun extractFirmwareFour(response: ByteArray): ByteArray {
        require(response.size >= 6) { "Firmware response too short: ${response.size}" }
        val cmd = UsbCommands.GET_FIRMWARE_VERSION.value
        val payloadStart = when {
            // Command at index 1 means a report id comes first, so the offset comes from
            // reportPayloadStart, which gives 3 when that first byte is zero.
            response.size > 1 && response[1] == cmd -> reportPayloadStart(response)
            // With the command first, the payload is read from index 2, right after LEN.
            response.size > 0 && response[0] == cmd -> {
                if (response.size > 2 && response[1] == 0.toByte()) {
                    2
                } else {
                    val lengthIndex = 1
                    val declared = response[lengthIndex].toInt() and 0xFF
                    val hasPayload = declared in 1..8 &&
                        response.size >= lengthIndex + 1 + 4
                    if (hasPayload) lengthIndex + 1 else 2
                }
            }
            else -> reportPayloadStart(response)
        }
        // Bytes past the end of the report are padded with ASCII '0'.
        return ByteArray(4) { i ->
            val idx = payloadStart + i
            if (idx < response.size) response[idx] else '0'.code.toByte()
        }
    }

    /**
     * Formats four firmware bytes as "E<x>.<y>".
     * Falls back to the printable ASCII text, or "E?.?" when the bytes are not printable.
     */
    fun formatFirmwareVersion(rawFour: ByteArray): String {
        val b = ByteArray(4) { idx ->
            if (idx < rawFour.size) rawFour[idx] else '0'.code.toByte()
        }
        val b0 = b[0].toInt() and 0xFF
        val b1 = b[1].toInt() and 0xFF
        val b2 = b[2].toInt() and 0xFF
        val b3 = b[3].toInt() and 0xFF

        // Layouts are tried in order: text "E1.2" stays "E1.2", ASCII digits "31" become "E1.3"
        // with the second byte as major, and raw bytes 2, 1, 0, 0 become "E1.2".
        return when {
            (b0 == 'E'.code || b0 == 'e'.code) && b2 == '.'.code && b1 in '0'.code..'9'.code && b3 in '0'.code..'9'.code ->
                "E${b1.toChar()}.${b3.toChar()}"
            b0 in '0'.code..'9'.code && b1 in '0'.code..'9'.code ->
                "E${b1.toChar()}.${b0.toChar()}"
            b0 <= 9 && b1 <= 9 && b2 == 0 && b3 == 0 ->
                "E$b1.$b0"
            // The text is kept only if every byte is printable ASCII, with a leading e or E
            // normalised to E; e.g. "v1.0" comes back unchanged.
            b.all { it.toInt() and 0xFF in 0x20..0x7E } -> {
                val str = String(b, StandardCharsets.US_ASCII)
                when {
                    str.length >= 4 && str[0] in "eE" && str[2] == '.' ->
                        "E${str[1]}.${str[3]}"
                    str[0] in "eE" ->
                        "E" + str.drop(1).trimEnd('\u0000')
                    else ->
                        str.trimEnd('\u0000')
                }
            }
            else -> "E?.?"
        }
    }

    /**
     * Renders the first maxBytes bytes as lowercase two-digit hex separated by spaces, e.g. 0x12,
     * 0x0A gives "12 0a"; a negative maxBytes makes take throw.
     */
    fun firmwareResponseHexPreview(response: ByteArray, maxBytes: Int = 12): String =
        response.take(maxBytes.coerceAtMost(response.size)).joinToString(" ") {
            it.toInt().and(0xFF).toString(16).padStart(2, '0')
        }
}
