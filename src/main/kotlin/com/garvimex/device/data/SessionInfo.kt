/*
 * SessionInfo turns one session record from a device's ring memory (begin and end address, start
 * time) into the session's address ranges, byte size, measure count and start and end times. Times
 * come from the optional per-measure millisecond array when it is given, otherwise from the start
 * time plus record period times index. Builder collects raw chunks through parseInfos until the
 * length declared in the first collected byte is reached and filled turns true, and only then
 * should build decode the little-endian table into SessionInfo objects.
 */
package com.garvimex.device.data

import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.device.DeviceType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant

data class SessionInfo(
    private val beginAddress: Long,
    private val endAddress: Long,
    private val startTime: Long,
    private val deviceType: DeviceType,
    private val recordPeriod: Int,
    /**
     * Если не `null`: по одной записи на измерение (мс с эпохи).
     * Иначе времена считаются через [startTime] и период записи.
     */
    private val measureWallEpochMillis: LongArray? = null,
) {
    val addressRanges: List<Pair<Long, Long>>

    /** Объём данных сессии в памяти устройства, байт. */
    val memorySize: Long
    val startDateTime: Instant
    val endDateTime: Instant
    val measuresCount: Long

    init {
        val coerceMemSize = deviceType.memorySize
        val coerceMeasureSize = (deviceType.channelsNumber * 2).toLong()
        // Both ends are reduced into 0 until memorySize, and the end is made exclusive; e.g.
        // memory 1000, begin 900, end 99 gives begin 900 and endExclusive 100.
        val coercedBeginAddress = beginAddress.posMod(coerceMemSize)
        val endExclusive = (endAddress + 1).posMod(coerceMemSize)

        // Кольцевая память: при переходе через конец сессия занимает два диапазона
        addressRanges = if (coercedBeginAddress < endExclusive) {
            listOf(coercedBeginAddress to endExclusive)
        } else {
            // With the numbers above this yields 900 to 1000 and 0 to 100, 200 bytes in all; begin
            // equal to endExclusive also lands here and counts the whole memory.
            listOf(coercedBeginAddress to coerceMemSize, 0L to endExclusive)
        }

        memorySize = addressRanges.fold(0L) { acc, pair ->
            acc + (pair.second - pair.first)
        }
        // Each measure takes two bytes per channel, so 200 bytes with 4 channels give 25 measures;
        // a type with no channels gives 0 instead of dividing by zero.
        measuresCount = if (coerceMeasureSize > 0) memorySize / coerceMeasureSize else 0L

        if (measureWallEpochMillis != null) {
            require(measureWallEpochMillis.size.toLong() == measuresCount) {
                "measureWallEpochMillis.size=${measureWallEpochMillis.size} != measuresCount=$measuresCount"
            }
            startDateTime = Instant.ofEpochMilli(measureWallEpochMillis.first())
            endDateTime = Instant.ofEpochMilli(measureWallEpochMillis.last())
        } else {
            startDateTime = deviceEpochSecondsToInstant(startTime)
            // The end is the start plus period seconds per measure, counted in the device's own
            // epoch before conversion.
            endDateTime = deviceEpochSecondsToInstant(startTime + (recordPeriod * measuresCount))
        }
    }

    val period: Int
        get() = recordPeriod

    /** Время измерения с данным индексом (от начала сохранённого сегмента). */
    fun dateTimeForMeasureIndex(index: Int): Instant {
        val arr = measureWallEpochMillis
        if (arr != null && arr.isNotEmpty()) {
            // An index outside the array is clamped, so it returns the first or last stored
            // timestamp.
            val i = index.coerceIn(0, arr.lastIndex)
            return Instant.ofEpochMilli(arr[i])
        }
        // Without stored timestamps the index is not clamped and extrapolates past the session.
        return startDateTime.plusSeconds(index.toLong() * recordPeriod)
    }

    /**
     * Метки в мс с эпохи для [count] точек подряд в массив [dest] с [destOffset].
     * Если меток нет — строится равномерная сетка от старта сессии с шагом периода записи.
     */
    fun writeMeasureEpochMillisTo(dest: LongArray, destOffset: Int, count: Int) {
        if (count <= 0) return
        val arr = measureWallEpochMillis
        if (arr != null && arr.isNotEmpty()) {
            for (i in 0 until count) {
                val j = i.coerceIn(0, arr.lastIndex)
                dest[destOffset + i] = arr[j]
            }
            return
        }
        val t0 = startDateTime.toEpochMilli()
        // The period is in seconds, so it is scaled to milliseconds for the grid.
        val step = recordPeriod * 1000L
        for (i in 0 until count) {
            dest[destOffset + i] = t0 + i * step
        }
    }

    /**
     * Собирает список сессий из сырых данных, прочитанных с устройства
     */
    class Builder(
        private val deviceType: DeviceType,
        private val recordPeriod: Int,
    ) {

        var filled: Boolean = false
            private set
        private val rawData = mutableListOf<Byte>()
        /**
         * The first collected byte, read unsigned, is the expected total length; until any byte
         * arrives the maximum keeps parseInfos from marking the builder filled.
         */
        val rawSizeExpected: Int
            get() = if (rawData.isEmpty()) Int.MAX_VALUE else rawData[0].toInt() and 0xFF

        fun parseInfos(bytes: ByteArray) {
            // Byte 2 holds the payload length of this packet and the payload starts at index 3; at
            // least two payload bytes are required.
            val dataCount = bytes[2].toInt()
            val startIndex = 3
            val endIndex = startIndex + dataCount - 1
            require(endIndex < bytes.size && startIndex + 1 <= endIndex)
            rawData.addAll(bytes.slice(startIndex..endIndex))

            if (rawData.size < rawSizeExpected) return

            filled = true
        }

        fun build(): List<SessionInfo> {
            data class RawSession(
                val begin: Long,
                val end: Long,
                val start: Long,
            )

            // Layout: a size byte, a count byte, then per session three 32-bit little-endian
            // values, begin and end as signed ints and start as unsigned.
            val bb = ByteBuffer.wrap(rawData.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
            val size = bb.get().toInt() and 0xff
            require(size <= rawData.size)
            val count = bb.get().toInt() and 0xff
            List(count) {
                RawSession(
                    begin = bb.int.toLong(),
                    end = bb.int.toLong(),
                    start = bb.int.toUInt().toLong(),
                )
            }.ifEmpty { return emptyList() }
                .let {
                    // The period is raised to at least 1 second.
                    val defaultPeriod = recordPeriod.coerceAtLeast(1)
                    return it.map { raw ->
                        SessionInfo(
                            raw.begin,
                            raw.end,
                            raw.start,
                            deviceType,
                            recordPeriod = defaultPeriod,
                        )
                    }
                }
        }

    }
}
