/*
 * Holds per-session measurement arrays for one device type and assembles them through a Builder
 * that decodes little-endian 16-bit samples from raw session bytes. The Builder tracks two byte
 * counters against the summed memorySize of its sessions to report load and parsing progress. It
 * stores each session's channels in a map, either parsed here or handed in already parsed, and
 * build() freezes that map together with per-session catalog numbers. Channel arrays are trimmed
 * to the count actually parsed, so they can be shorter than measuresCount. onlineSnapshot wraps
 * one live window as a single-session instance numbered 1.
 */
package com.garvimex.device.data

import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.logging.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Минимально: device, sessions, data, плюс builder для загрузки
 */

class DeviceData private constructor (
    val deviceType: DeviceType,
    sessions: List<SessionInfo>,
    data: Map<SessionInfo, List<DoubleArray>>,
    private val catalogSessionNoBySession: Map<SessionInfo, Int>
) {
    /**
     * toList and toMap copy the collections, so later writes to the Builder's map do not show
     * through; the DoubleArray channels themselves are shared.
     */
    val sessions: List<SessionInfo> = sessions.toList()
    val data: Map<SessionInfo, List<DoubleArray>> = data.toMap()
    /**
     * True as soon as any session has an entry, even one whose channels are empty; hasMeasurements
     * checks for real samples.
     */
    val hasData: Boolean = data.isNotEmpty()

    /** Номер сессии по каталогу устройства (1-based). */
    fun catalogSessionNumber(session: SessionInfo): Int =
        catalogSessionNoBySession[session] ?: (sessions.indexOf(session).takeIf { it >= 0 }?.plus(1) ?: 1)

    /** Сессия не пустая и содержит данные измерений */
    fun hasMeasurements(session: SessionInfo): Boolean {
        val channels = data[session] ?: return false
        // An entry whose arrays are all empty, as left by a zero-sample parse, counts as having no
        // measurements.
        return channels.isNotEmpty() && channels.any { it.isNotEmpty() }
    }

    /**
     * Keeps sessions and catalog numbers, so numbering stays stable while sessions missing from
     * newData simply have no data.
     */
    fun withDataMap(newData: Map<SessionInfo, List<DoubleArray>>): DeviceData =
        DeviceData(deviceType, sessions, newData, catalogSessionNoBySession)


    /**
     * Callers feed bytes through parseData or hand over channels through storeParsedSession or
     * reuseParsedSession, then call build once all sessions are in.
     */
    class Builder(
        val deviceAdjust: DeviceAdjust,
        val sessions: List<SessionInfo>,
        /** Каталог устройства, по позиции в котором определяется номер сессии. */
        private val deviceCatalog: List<SessionInfo> = sessions
    ) {
        val scope = CoroutineScope(Dispatchers.Default)

        private var dataMap = mutableMapOf<SessionInfo, List<DoubleArray>>()
        // Denominator for both progress values; if it is 0, 0/0 gives NaN, which toInt turns into
        // 0.
        private val dataFullSize: Long = sessions.sumOf { it.memorySize }
        private var dataFillSize: Long = 0L
        private var dataParsedSize: Long = 0L

        // Percent of bytes loaded, e.g. 512 of 2048 gives 25; it grows only through updateFillSize
        // and reuseParsedSession.
        val loadProgress: Int
            get() = (dataFillSize.toFloat() / dataFullSize.toFloat() * 100f).toInt()

        // The parse loops already add the bytes they consume, so updateParsedSize is for progress
        // made outside them.
        val parsingProgress: Int
            get() = (dataParsedSize.toFloat() / dataFullSize.toFloat() * 100f).toInt()

        fun updateFillSize(delta: Long) {
            dataFillSize += delta
        }

        fun updateParsedSize(delta: Long) {
            dataParsedSize += delta
        }

        fun parseData(session: SessionInfo, bytes: ByteArray) {
            val byteBuffer: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // A channel count of 0 is read as a single-channel stream.
            if (deviceAdjust.deviceType.channelsNumber == 0)
                parseOneChannelData(session, byteBuffer, bytes.size)  //один канал
            else
                parseSeveralChannelData(session, byteBuffer, bytes.size)  //несколько
        }

        /** Уже распарсенные [channels]. */
        fun storeParsedSession(info: SessionInfo, channels: List<DoubleArray>, parsedCount: Int, bytesSize: Int) {
            // Unlike reuseParsedSession, this touches neither counter, so progress has to be
            // reported separately; shortfalls are still logged.
            dataMap[info] = channels
            logParseDiagnostics(info, parsedCount, bytesSize)
        }

        /** Данные сессии уже распарсены — сохранить и увеличить оба прогресса на [SessionInfo.memorySize]. */
        fun reuseParsedSession(info: SessionInfo, channels: List<DoubleArray>) {
            dataMap[info] = channels
            // Both counters grow by the full memorySize, whatever the arrays' lengths.
            dataFillSize += info.memorySize
            dataParsedSize += info.memorySize
        }


        private fun parseOneChannelData(session: SessionInfo, byteBuffer: ByteBuffer, bytesSize: Int) {
            val adjust = deviceAdjust
            val expected = session.measuresCount.toInt()
            val channelData = DoubleArray(expected) { Double.NaN }
            var parsedCount = 0
            // Stops at the catalog count or when fewer than two bytes remain; e.g. 151 bytes for
            // 100 expected measures yield 75 samples, and the odd trailing byte is ignored.
            while (byteBuffer.remaining() >= 2 && parsedCount < expected) {
                // Each sample is read as an unsigned 16-bit value (0 to 65535) before decoding.
                channelData[parsedCount] = adjust.decode(byteBuffer.short.toUShort().toInt())
                dataParsedSize += 2
                parsedCount++
            }
            dataMap[session] = trimChannelArrays(listOf(channelData), parsedCount)
            logParseDiagnostics(session, parsedCount, bytesSize)
        }


        private fun parseSeveralChannelData(session: SessionInfo, byteBuffer: ByteBuffer, bytesSize: Int) {

            val adjust = deviceAdjust
            val expected = session.measuresCount.toInt()
            val channelsCount = adjust.deviceType.channelsNumber
            val channelData = List(channelsCount) { DoubleArray(expected) { Double.NaN } }
            var parsedCount = 0
            // Each measure is one interleaved frame of channelsCount samples: with 3 channels, 20
            // bytes give 3 frames and the last 2 bytes stay unread.
            while (byteBuffer.remaining() >= channelsCount * 2 && parsedCount < expected) {
                val samples = IntArray(channelsCount)
                samples.forEachIndexed { ch, _ ->
                    samples[ch] = byteBuffer.short.toUShort().toInt()
                }
                // The frame is decoded as a whole, and its results are written by channel index
                // into row parsedCount.
                adjust.decode(samples).forEachIndexed { ch, v ->
                    channelData[ch][parsedCount] = v
                }
                dataParsedSize += channelsCount * 2
                parsedCount++
            }
            dataMap[session] = trimChannelArrays(channelData, parsedCount)
            logParseDiagnostics(session, parsedCount, bytesSize)
        }

        /** Длина = фактически распарсено. */
        private fun trimChannelArrays(channels: List<DoubleArray>, parsedCount: Int): List<DoubleArray> {
            // Still returns one empty array per channel, so the channel count survives a
            // zero-length parse.
            if (parsedCount <= 0) return channels.map { DoubleArray(0) }
            // Full-length arrays are returned as they are; shorter parses are cut with copyOf,
            // dropping the NaN padding.
            return channels.map { ch ->
                if (ch.size == parsedCount) ch else ch.copyOf(parsedCount)
            }
        }

        private fun logParseDiagnostics(session: SessionInfo, parsedCount: Int, bytesSize: Int) {
            val expected = session.measuresCount.toInt()
            val number = catalogSessionNumber(session, deviceCatalog)
            val line = "session=$number parsed=$parsedCount catalog=$expected bytes=$bytesSize memory=${session.memorySize}"
            // Warns on any shortfall against the catalog count; complete loads are logged only for
            // ECLERK_M_WS, and otherwise nothing is logged.
            when {
                parsedCount < expected -> AppLogger.warn(TAG, "partial parse: $line")
                deviceAdjust.deviceType == DeviceType.ECLERK_M_WS -> AppLogger.info(TAG, "WS load: $line")
            }
        }


        fun build(): DeviceData {
            // A catalog number is computed for every builder session, including sessions never
            // given data.
            val catalogMap: Map<SessionInfo, Int> = sessions.associateWith { si ->
                catalogSessionNumber(si, deviceCatalog)
            }
            return DeviceData(
                deviceAdjust.deviceType,
                sessions,
                dataMap,
                catalogMap
            )
        }

    }

    companion object {
        private const val TAG = "DeviceData"

        /**
         * Одно окно онлайн-измерений как отдельная сессия.
         * [perChannel] — значения по каналам, длина каждого = [SessionInfo.measuresCount].
         */
        fun onlineSnapshot(
            deviceType: DeviceType,
            session: SessionInfo,
            perChannel: List<DoubleArray>
        ): DeviceData {
            // At least one channel is required.
            require(perChannel.isNotEmpty())
            val n = session.measuresCount.toInt()
            // Each channel must hold exactly measuresCount values; e.g. measuresCount 50 with
            // arrays of 50 and 49 fails and lists the sizes.
            require(perChannel.all { it.size == n }) { "onlineSnapshot: размеры ${perChannel.map { it.size }}, ожидалось $n" }
            return DeviceData(
                deviceType = deviceType,
                sessions = listOf(session),
                data = mapOf(session to perChannel),
                catalogSessionNoBySession = mapOf(session to 1)
            )
        }
    }
}
