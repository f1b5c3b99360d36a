/*
 * Parses a little-endian device configuration structure into editable properties and rebuilds a
 * write payload from them, ending in a Fletcher-16 checksum. The constructor reads a fixed header
 * (timestamps, period, record and start type, 20-byte name, calibration, vref, channel mask,
 * schedule flag), then a tail whose layout depends on paramKind and overlayStartDelayTail. The
 * received bytes are kept so that toWritablePayload starts from them and overwrites only the
 * fields it knows. Bit 0 of fdef travels as bit 16 of period in both directions.
 */
package com.garvimex.device

import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.common.isBoolTrue
import com.garvimex.hid.Checksum
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.time.Instant

class DeviceConfig(
    bytes: ByteArray,
    private val paramKind: DeviceConfigParamKind = DeviceConfigParamKind.STANDARD,
    private val overlayStartDelayTail: Boolean = false,
) {
    /** Полный буфер структуры как принят с устройства (сохраняет неизвестные/резервные поля при записи). */
    private val rawConfig: ByteArray

    /**
     * After init this holds the actual array length, not the length byte read from the device.
     */
    var size: Int
    var timeAlarm: Instant
    /** Младшие 16 бит — период на устройстве; бит 16 переносится из бита 0 fdef. */
    var period: Int
    var timeCycleStart: Instant
    var timeRecStop: Instant
    var dateManufactured: Instant
    var timeBatteryDeath: Instant
    var recordType: RecordType
    var startType: StartType
    var name: String
    var rtccCalib: Int
    var vref: Int
    var channelMask: Int
    var isScheduled: Boolean
    /**
     * After init only bit 0 survives here; any higher bits read from a 4-byte STANDARD fdef are
     * dropped.
     */
    var fdef: Long = 0
    var isBlinking: Boolean = false

    /**
     * Tail bytes of the start-delay layout, kept so that toWritablePayload writes the reserved
     * bytes back unchanged.
     */
    private var delayFdefByte: Int = 0
    private var delayTcnt: Int = 0
    private var delayRsrv2: Int = 0
    private var delayRsrv3: Int = 0

    /**
     * Байт флагов **fcfg** и пороги опасности.
     * При [hasHazard] записываются обратно в [toWritablePayload].
     */
    var hasHazard: Boolean = false
    var hazardFlags: Int = 0
    var hazardLvlLo: Int = 0
    var hazardLvlHi: Int = 0
    /** Вторая пара порогов: только для структуры длиной от 81 байта. */
    var hazardLvlLo2: Int = 0
    var hazardLvlHi2: Int = 0
    var hazardTimeLo: Int = 0
    var hazardTimeHi: Int = 0

    /**
     * Backed by delayTcnt, which is only read and written in the DELAY layout or the STANDARD
     * overlay layout. The setter clamps, so 90 becomes 60 and -5 becomes 0.
     */
    var startDelayMinutes: Int
        get() = delayTcnt
        set(value) {
            delayTcnt = value.coerceIn(0, START_DELAY_MAX_MINUTES)
        }

    /**
     * Bits 2 and 3 of the fcfg flags; both are false whenever no hazard block was parsed.
     */
    val hazardTriggeredLo: Boolean get() = hasHazard && ((hazardFlags and 0x04) != 0)
    val hazardTriggeredHi: Boolean get() = hasHazard && ((hazardFlags and 0x08) != 0)

    init {
        // The array must cover every field read for the chosen layout, otherwise ByteBuffer throws
        // BufferUnderflowException.
        val bb =
            ByteBuffer
                .wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)

        size = bb.get().toUByte().toInt()
        require(bytes.isNotEmpty())
        timeAlarm = deviceEpochSecondsToInstant(bb.int.toLong())
        period = bb.short.toUShort().toInt()
        timeCycleStart = deviceEpochSecondsToInstant(bb.int.toLong())
        timeRecStop = deviceEpochSecondsToInstant(bb.int.toLong())
        dateManufactured = deviceEpochSecondsToInstant(bb.int.toLong())
        // Masked to unsigned so that a high bit is not read as negative seconds; a raw value of 0
        // becomes Instant.EPOCH and is written back as 0 by batteryDeathWireLeInt.
        val batDeathRaw = bb.int.toLong() and 0xFFFF_FFFFL
        timeBatteryDeath = when (batDeathRaw) {
            0L -> Instant.EPOCH
            else -> deviceEpochSecondsToInstant(batDeathRaw)
        }
        recordType = RecordType.fromByte(bb.get())
        startType = StartType.fromByte(bb.get())
        val nameBytes = ByteArray(DEVICE_NAME_WIRE_BYTES)
        bb.get(nameBytes)
        // The name occupies a fixed 20 bytes, so the fields after it always start at the same
        // offset.
        name = makeStringName(nameBytes)
        rtccCalib = bb.get().toUByte().toInt()
        vref = bb.short.toUShort().toInt()
        channelMask = bb.get().toUByte().toInt()
        isScheduled = bb.get().isBoolTrue()

        when(paramKind) {
            DeviceConfigParamKind.DELAY -> {
                delayFdefByte = bb.get().toInt() and 0xFF
                delayTcnt = bb.get().toInt() and 0xFF
                delayRsrv2 = bb.get().toInt() and 0xFF
                delayRsrv3 = bb.get().toInt() and 0xFF
                // Only bit 0 of this display byte is kept; on write it becomes exactly 0 or 1.
                val dispBlinkByte = bb.get().toInt() and 0xFF
                isBlinking = (dispBlinkByte and 0x01) != 0
                fdef = (delayFdefByte and 0x01).toLong()
                // Example: a raw period of 0x1234 with a fdef byte of 0x05 gives period 0x11234
                // and fdef 1.
                period = (period and 0xFFFF) or ((delayFdefByte and 0x01) shl 16)
            }
            DeviceConfigParamKind.STANDARD -> {
                // The overlay layout replaces the 4-byte fdef with the 4-byte delay tail, and it
                // always implies a hazard block. For arrays shorter than 77 bytes, parsing falls
                // back to the plain layout.
                if (overlayStartDelayTail && bytes.size >= 77) {
                    readDelayTailFromBuffer(bb)
                    val fcfgByte = bb.get().toInt() and 0xFF
                    isBlinking = (fcfgByte and 0x01) != 0
                    hasHazard = true
                    hazardFlags = fcfgByte
                    hazardLvlLo = bb.short.toUShort().toInt()
                    hazardLvlHi = bb.short.toUShort().toInt()
                    // The second threshold pair is read only if, after it, 4 bytes still remain
                    // for the two time values.
                    if (bytes.size >= 81 && bb.remaining() >= 8) {
                        hazardLvlLo2 = bb.short.toUShort().toInt()
                        hazardLvlHi2 = bb.short.toUShort().toInt()
                    }
                    hazardTimeLo = bb.short.toUShort().toInt()
                    hazardTimeHi = bb.short.toUShort().toInt()
                } else {
                    fdef = (bb.int.toLong() and 0xFFFFFFFFL)
                    val fcfgByte = bb.get().toInt() and 0xFF
                    isBlinking = (fcfgByte and 0x01) != 0
                    // Without enough bytes hasHazard stays false, and the write path then emits
                    // only a single blink byte after fdef.
                    if (bytes.size >= 77 && bb.remaining() >= 8) {
                        hasHazard = true
                        hazardFlags = fcfgByte
                        hazardLvlLo = bb.short.toUShort().toInt()
                        hazardLvlHi = bb.short.toUShort().toInt()
                        if (bytes.size >= 81 && bb.remaining() >= 8) {
                            hazardLvlLo2 = bb.short.toUShort().toInt()
                            hazardLvlHi2 = bb.short.toUShort().toInt()
                        }
                        hazardTimeLo = bb.short.toUShort().toInt()
                        hazardTimeHi = bb.short.toUShort().toInt()
                    }
                    // Example: a raw fdef of 0x00000003 sets bit 16 of period, leaves fdef at 1,
                    // and is written back as 0x00000001.
                    period = (period and 0xFFFF) or ((fdef.toInt() and 0x01) shl 16)
                    fdef = (fdef.toInt() and 0x01).toLong()
                }
            }
        }

        // A copy, so that later changes to the caller's array do not alter the buffer used for
        // writing.
        rawConfig = bytes.copyOf()
        size = rawConfig.size
    }

    /** Читает хвост задержки старта: байт fdef, минуты задержки и два резервных байта. */
    private fun readDelayTailFromBuffer(bb: ByteBuffer) {
        delayFdefByte = bb.get().toInt() and 0xFF
        delayTcnt = bb.get().toInt() and 0xFF
        delayRsrv2 = bb.get().toInt() and 0xFF
        delayRsrv3 = bb.get().toInt() and 0xFF
        fdef = (delayFdefByte and 0x01).toLong()
        period = (period and 0xFFFF) or ((delayFdefByte and 0x01) shl 16)
    }

    private fun writeDelayTailToBuffer(bb: ByteBuffer) {
        // Bits 1–7 of the original fdef byte are kept and bit 0 is taken from period. Example:
        // byte 0x04 with period 0x10000 gives 0x05.
        val fdefOut = (delayFdefByte and 0xFE) or ((period shr 16) and 0x01)
        bb.put(fdefOut.toByte())
        bb.put(delayTcnt.toByte())
        bb.put(delayRsrv2.toByte())
        bb.put(delayRsrv3.toByte())
    }

    fun makeStringName(bytes: ByteArray): String {
        // The name ends at the first zero byte, or at 20 bytes if there is none.
        val nameOnlyBytes = bytes.takeWhile { it != 0.toByte() }.toByteArray()
        return try {
            String(nameOnlyBytes, Charset.forName("cp1251"))
        } catch (e: Exception) {
            "no cp1251 charset"
        }
    }

    private fun encodeNameForDevice(): ByteArray {
        val nameBytes = ByteArray(DEVICE_NAME_WIRE_BYTES)
        val encoded = try {
            name.toByteArray(charset("cp1251"))
        } catch (_: Exception) {
            name.encodeToByteArray()
        }
        // At most 19 bytes are copied, so the last byte of the field stays zero as a terminator. A
        // longer name is cut at byte level.
        val length = minOf(encoded.size, nameBytes.size - 1)
        encoded.copyInto(destination = nameBytes, destinationOffset = 0, startIndex = 0, endIndex = length)
        return nameBytes
    }

    /** Нулевая дата смерти батареи передаётся на устройство как 0. */
    private fun batteryDeathWireLeInt(): Int =
        if (timeBatteryDeath.epochSecond == 0L && timeBatteryDeath.nano == 0) 0
        else instantToDeviceEpochSeconds(timeBatteryDeath).toInt()

    /**
     * Собирает полезную нагрузку для записи конфигурации.
     * Начинаем от полного буфера [rawConfig], укорачиваем до [ctrlStructWireBytes] (минимум 3)
     * и пишем в первый байт длину результата.
     * Fletcher-16 — см. [Checksum].
     */
    fun toWritablePayload(ctrlStructWireBytes: Int): ByteArray {
        // The cap is clamped to 3..255 so that the length fits in the first byte. n never exceeds
        // rawConfig unless rawConfig is shorter than 3 bytes, in which case copyOf pads it with
        // zeros. Example: a raw size of 67 with a request of 64 gives a 64-byte payload whose
        // first byte is 64.
        val cap = ctrlStructWireBytes.coerceIn(3, 0xFF)
        val n = minOf(rawConfig.size, cap).coerceAtLeast(3)
        val out = rawConfig.copyOf(n)
        // Every field written below must fit inside n bytes, otherwise put throws
        // BufferOverflowException. Bytes beyond the last field keep their received values.
        val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        bb.position(0)
        bb.put(n.coerceIn(1, 0xFF).toByte())
        bb.putInt(instantToDeviceEpochSeconds(timeAlarm).toInt())
        bb.putShort((period and 0xFFFF).toShort())
        bb.putInt(instantToDeviceEpochSeconds(timeCycleStart).toInt())
        bb.putInt(instantToDeviceEpochSeconds(timeRecStop).toInt())
        bb.putInt(instantToDeviceEpochSeconds(dateManufactured).toInt())
        bb.putInt(batteryDeathWireLeInt())
        bb.put(recordType.value)
        bb.put(startType.value)
        bb.put(encodeNameForDevice())
        bb.put(rtccCalib.toByte())
        bb.putShort(vref.toShort())
        bb.put(channelMask.toByte())
        bb.put(if (isScheduled) 1.toByte() else 0.toByte())
        when (paramKind) {
            DeviceConfigParamKind.DELAY -> {
                val fdefOut = (delayFdefByte and 0xFE) or ((period shr 16) and 1)
                bb.put(fdefOut.toByte())
                bb.put(delayTcnt.toByte())
                bb.put(delayRsrv2.toByte())
                bb.put(delayRsrv3.toByte())
                bb.put(if (isBlinking) 1.toByte() else 0.toByte())
            }

            DeviceConfigParamKind.STANDARD -> {
                // The overlay layout is written only when hasHazard is set. Otherwise the 4-byte
                // fdef form is used, even if overlayStartDelayTail is true.
                if (hasHazard && overlayStartDelayTail) {
                    writeDelayTailToBuffer(bb)
                    // Bit 0 of fcfg is replaced by isBlinking, and the remaining flag bits are
                    // written back as stored.
                    val fcfgOut = (hazardFlags and 0xFE) or (if (isBlinking) 0x01 else 0x00)
                    bb.put(fcfgOut.toByte())
                    bb.putShort(hazardLvlLo.toShort())
                    bb.putShort(hazardLvlHi.toShort())
                    // Here the payload length, not the received length, decides whether the second
                    // threshold pair is emitted.
                    if (out.size >= 81) {
                        bb.putShort(hazardLvlLo2.toShort())
                        bb.putShort(hazardLvlHi2.toShort())
                    }
                    bb.putShort(hazardTimeLo.toShort())
                    bb.putShort(hazardTimeHi.toShort())
                } else {
                    bb.putInt((period shr 16) and 1)
                    if (hasHazard) {
                        val fcfgOut = (hazardFlags and 0xFE) or (if (isBlinking) 0x01 else 0x00)
                        bb.put(fcfgOut.toByte())
                        bb.putShort(hazardLvlLo.toShort())
                        bb.putShort(hazardLvlHi.toShort())
                        if (out.size >= 81) {
                            bb.putShort(hazardLvlLo2.toShort())
                            bb.putShort(hazardLvlHi2.toShort())
                        }
                        bb.putShort(hazardTimeLo.toShort())
                        bb.putShort(hazardTimeHi.toShort())
                    } else {
                        bb.put(if (isBlinking) 1.toByte() else 0.toByte())
                    }
                }
            }
        }
        if (out.size >= 3) {
            // The checksum covers everything except the last two bytes and is stored low byte
            // first. It overwrites whatever field occupied those two bytes.
            val crc = Checksum.fletcher16UsbLegacy(out, out.size - 2)
            out[out.size - 2] = (crc and 0xFF).toByte()
            out[out.size - 1] = ((crc shr 8) and 0xFF).toByte()
        }
        return out
    }

    companion object {
        const val START_DELAY_MAX_MINUTES = 60

        /** Длина поля [name] на устройстве. */
        const val DEVICE_NAME_WIRE_BYTES = 20

        /** Макс. байт в CP1251 без завершающего null в буфере. */
        const val DEVICE_NAME_MAX_ENCODED_BYTES = DEVICE_NAME_WIRE_BYTES - 1

        /**
         * Looked up on each access rather than cached.
         */
        private val deviceNameCharset get() = Charset.forName("cp1251")

        fun isValidStartDelayMinutes(minutes: Int): Boolean = minutes in 0..START_DELAY_MAX_MINUTES

        /**
         * Falls back to the UTF-8 length if CP1251 encoding fails, matching the fallback in
         * encodeNameForDevice.
         */
        fun deviceNameEncodedByteLength(name: String): Int =
            try {
                name.toByteArray(deviceNameCharset).size
            } catch (_: Throwable) {
                name.encodeToByteArray().size
            }

        fun deviceNameFitsInDeviceBuffer(name: String): Boolean =
            deviceNameEncodedByteLength(name) <= DEVICE_NAME_MAX_ENCODED_BYTES

        /**
         * Оставляет префикс строки, который помещается в буфер имени в CP1251. Отсекает с конца по одному символу.
         */
        fun clampToDeviceNameLimit(name: String): String {
            if (deviceNameFitsInDeviceBuffer(name)) return name
            var s = name
            // Because CP1251 uses one byte per character, a 25-character name is shortened to its
            // first 19 characters. An empty result ends the loop.
            while (s.isNotEmpty() && !deviceNameFitsInDeviceBuffer(s)) s = s.dropLast(1)
            return s
        }
    }

    enum class RecordType(val value: Byte, private val desc: String) {
        UNKNOWN((-1).toByte(), ""),
        REWRITE_CYCLIC(0.toByte(), "Циклическая"),
        WHILE_NOT_FULL(1.toByte(), "До заполнения");

        val title get() = desc

        companion object {
            private val MAP = entries.associateBy { it.value }
            /**
             * Unrecognized bytes map to UNKNOWN, whose value -1 is written back as 0xFF. For
             * example, byte 5 is read as UNKNOWN and written as 0xFF.
             */
            fun fromByte(value: Byte): RecordType = MAP[value] ?: UNKNOWN
        }
    }

    enum class StartType(val value: Byte, private val desc: String) {
        UNKNOWN((-1).toByte(), ""),
        TIME(0.toByte(), "По времени"),
        BUTTON(1.toByte(), "По кнопке");

        val title get() = desc

        companion object {
            private val MAP = entries.associateBy { it.value }
            /**
             * Same lookup as RecordType: a byte such as 7 yields UNKNOWN, which serializes back as
             * 0xFF.
             */
            fun fromByte(value: Byte): StartType = MAP[value] ?: UNKNOWN
        }
    }
}
