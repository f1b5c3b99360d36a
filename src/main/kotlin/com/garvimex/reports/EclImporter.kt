/*
 * Reads an .ecl file into a Device and, when the file holds measurement sessions, the matching
 * DeviceData. importAll checks the file from its end first: the size cap, the little-endian marker
 * in the last four bytes, then a CRC-32 stored just before it that covers every earlier byte. It
 * then walks the layout front to back: the header (with two extension bytes only in some cases),
 * the parameter block, a fixed 256-byte MFT, an optional calibration block, and the session list.
 * resolveAdjustAndSessions uses sessionPayloadEnd to decide whether the calibration block is
 * present, and importSessions then uses the MFT to size each session before handing the raw bytes
 * to DeviceData.Builder.
 */
package com.garvimex.reports

import com.garvimex.common.makeShort
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfigParamKind
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.readBytes

/**
 * Импорт .ecl (бинарный формат устройства).
 * Проверка: размер, отступ сессий (размер блока + сумма байт данных = конец файла), CRC32, marker 14121988.
 */
object EclImporter {

    /**
     * Must equal the last four bytes of the file read as a little-endian int; both importAll and
     * isEclFile check this.
     */
    private const val UNIQUE_MARKER = 14121988

    /** Тип структуры param_*_t (1 байт) */
    private const val LG2_K = 4
    /**
     * These type codes are compared with the first byte of the file, read unsigned.
     */
    private const val LG2_T = 1
    private const val LG2_RHT = 2
    private const val LG2_2PT = 3
    private const val LG2_P = 6

    /** Размеры блоков param_* и калибровки */
    private const val SIZE_LG2_PARAM_HAZARD = 77
    /**
     * Fixed lengths of the hazard parameter blocks; every other parameter block gives its own
     * length in its first byte.
     */
    private const val SIZE_LG2_PARAM_HAZARDRHT = 81
    private const val SIZE_CALIBR_2PT = 38
    private const val SIZE_CALIBR_K = 30
    /**
     * Length of the optional calibration block after the MFT; the type-to-length mapping is in
     * importAll.
     */
    private const val SIZE_CALIBR_P = 79

    /**
     * Тип параметра по заголовку .ecl.
     * Хазардные блоки → STANDARD, блок с задержкой → DELAY, иначе STANDARD.
     */
    private fun eclParamKind(typeInt: Int, extended: Int, exid1: Int): com.garvimex.device.DeviceConfigParamKind {
        // Without the extension flag (bit 3 of the subtype byte) exid1 is not used, so the kind is
        // always STANDARD.
        if (extended != 1) return com.garvimex.device.DeviceConfigParamKind.STANDARD
        val hasHazard = (typeInt == LG2_T || typeInt == LG2_2PT || typeInt == LG2_RHT) && (exid1 and 1) == 1
        if (hasHazard) return com.garvimex.device.DeviceConfigParamKind.STANDARD
        val hasDelay = (exid1 and 4) == 4
        // DELAY is returned only when the hazard test failed and bit 2 of exid1 is set. For
        // example, type LG2_2PT with exid1 = 5 is hazard, so STANDARD; type LG2_P with exid1 = 4
        // gives DELAY.
        if (hasDelay) return com.garvimex.device.DeviceConfigParamKind.DELAY
        return com.garvimex.device.DeviceConfigParamKind.STANDARD
    }

    /** CRC-32 (poly 0xEDB88320, init 0xFFFFFFFF, final inv). */
    private fun crc32Legacy(data: ByteArray): Int {
        // Table-free bitwise CRC-32: the low byte of the running value is XORed with the input
        // byte and shifted eight times with the reflected polynomial, then combined with the
        // remaining 24 bits. The final inversion must match the stored value exactly, since
        // importAll compares the two as signed ints.
        var crc = 0xFFFFFFFF.toInt()
        for (byte in data) {
            var b = byte.toInt() and 0xFF
            val crcTmp = crc and 0xFF
            b = b xor crcTmp
            for (i in 0..7) {
                b = if ((b and 1) != 0) (b ushr 1) xor 0xEDB88320.toInt() else b ushr 1
            }
            crc = (crc ushr 8) xor b
        }
        return crc.inv()
    }

    /**
     * The data field is null when the file has no session or no session could be built.
     */
    data class ImportResult(val device: Device, val data: DeviceData?)

    /**
     * Читает .ecl, проверяет структуру, возвращает [Device]. Исключение — при повреждении/несовместимости.
     */
    fun importConfig(file: File): Device {
        return importAll(file).device
    }

    /**
     * Читает .ecl и возвращает [Device] и опционально [DeviceData] (сессии данных).
     * Если в файле есть сессии — DeviceData заполняется; иначе data = null.
     */
    fun importAll(file: File): ImportResult {
        // The 64 MiB limit is checked through File.length before the file is read into memory.
        val maxFileSize = 64 * 1024 * 1024L
        if (file.length() > maxFileSize) throw IllegalArgumentException("Файл слишком большой для импорта (максимум ${maxFileSize / (1024 * 1024)} МБ).")
        val bytes = file.readBytes()
        // Eighteen bytes is the smallest possible file: a 10-byte header (type, subtype, 4-byte
        // serial, 4-byte version) plus the 4-byte CRC and the 4-byte marker.
        if (bytes.size < 18) throw IllegalArgumentException("Файл слишком мал для .ecl")

        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        bb.position(bytes.size - 4)
        val marker = bb.getInt()
        if (marker != UNIQUE_MARKER) throw IllegalArgumentException("Неверный маркер .ecl (ожидается 14121988, получено $marker)")

        val crcStored = run {
            bb.position(bytes.size - 8)
            bb.getInt()
        }
        // The CRC covers bytes 0 to size-9, leaving out the stored CRC and the marker.
        val crcCalc = crc32Legacy(bytes.copyOfRange(0, bytes.size - 8))
        if (crcCalc != crcStored) throw IllegalArgumentException("Неверная CRC32 .ecl (ожидалось ${crcCalc.toUInt()}, в файле ${crcStored.toUInt()})")

        bb.position(0)
        val typeInt = bb.get().toInt() and 0xFF
        val stype = bb.get().toInt() and 0xFF
        val serialNumber = bb.getInt()
        val deviceVersion = ByteArray(4)
        bb.get(deviceVersion)

        var exid1 = 0
        var exid2 = 0
        // The two extension bytes exist only when bit 3 of the subtype is set and the type is not
        // LG2_K. In that case the parameter block starts at offset 12, otherwise at offset 10.
        if (typeInt != LG2_K && (stype shr 3) and 1 == 1) {
            exid1 = bb.get().toInt() and 0xFF
            exid2 = bb.get().toInt() and 0xFF
        }
        val paramStart = bb.position()
        if (paramStart >= bytes.size - 8) throw IllegalArgumentException("Файл обрезан (нет блока параметров)")

        // This flag does not exclude LG2_K, but for LG2_K exid1 stays 0, so such files always take
        // the length-byte branch below.
        val extended = (stype shr 3) and 1
        // Example: type LG2_RHT with subtype bit 3 set and exid1 = 1 gives 81 bytes from offset
        // 12. Type LG2_P without the extension reads its length from byte 10, which must lie in
        // 40..130.
        val paramLen: Int = when {
            (typeInt == LG2_T || typeInt == LG2_2PT || typeInt == LG2_RHT) && extended == 1 && (exid1 and 1) == 1 ->
                if (typeInt == LG2_RHT) SIZE_LG2_PARAM_HAZARDRHT else SIZE_LG2_PARAM_HAZARD
            extended == 1 && (exid1 and 4) == 4 ->
                (bytes[paramStart].toInt() and 0xFF)
                    .also { if (it !in 40..130) throw IllegalArgumentException("Неверный размер блока param_delay: $it") }
            else ->
                (bytes[paramStart].toInt() and 0xFF)
                    .also { if (it !in 40..130) throw IllegalArgumentException("Неверный размер блока параметров: $it") }
        }
        // The parameter block must end before the 8-byte trailer.
        if (paramStart + paramLen > bytes.size - 8) throw IllegalArgumentException("Блок параметров выходит за пределы файла")
        val configBytes = bytes.copyOfRange(paramStart, paramStart + paramLen)
        val paramKind = eclParamKind(typeInt, extended, exid1)
        val overlayStart = com.garvimex.device.DeviceConfigParamKind.overlayStartDelayInHazardBlockEcl(typeInt, exid1)
        val config = DeviceConfig(configBytes, paramKind, overlayStart)

        // The MFT has a fixed length of 256 bytes and follows the parameter block directly;
        // importSessions reads record counts and addresses from it.
        val mftStart = paramStart + paramLen
        val mftLen = 256
        if (mftStart + mftLen > bytes.size - 8) throw IllegalArgumentException("Файл обрезан (нет MFT 256 байт)")

        // Payload data stops where the CRC begins.
        val dataEnd = bytes.size - 8
        // A length of 0 means this type has no calibration block, so resolveAdjustAndSessions
        // skips the ambiguity check.
        val pt2ParamLen = when (typeInt) {
            LG2_2PT -> SIZE_CALIBR_2PT
            LG2_K -> SIZE_CALIBR_K
            LG2_P -> SIZE_CALIBR_P
            else -> 0
        }

        val (adjustBlock, sessionsStart) = resolveAdjustAndSessions(
            bytes,
            mftStart + mftLen,
            dataEnd,
            pt2ParamLen
        )

        val deviceType = DeviceType.fromByte(typeInt.toByte())
        // The exid word is built only under the same condition under which the extension bytes
        // were read; otherwise it is 0.
        val exidWord: Short = if (typeInt != LG2_K && ((stype shr 3) and 1) == 1) exid2.toByte().makeShort(exid1.toByte()) else 0
        val device = Device.fromEcl(
            type = deviceType,
            serialNumber = serialNumber,
            config = config,
            adjustPayload = adjustBlock,
            subtypeForFlags = stype.toByte(),
            exidForFlags = exidWord,
            firmwareFour = deviceVersion
        )
        // The sampling period comes from the parsed configuration. The device is passed so the
        // builder can use its adjust data.
        val importedData = importSessions(bytes, mftStart, sessionsStart, dataEnd, deviceType, config.period, device)
        return ImportResult(device, importedData)
    }

    /**
     * Остаток после MFT — либо [сессии] либо [pt2 блок][сессии].
     * Пустой список сессий: на диске 4 байта `00 00 00 00`.
     */
    private fun resolveAdjustAndSessions(
        bytes: ByteArray,
        afterMftOffset: Int,
        dataEnd: Int,
        pt2ParamLen: Int
    ): Pair<ByteArray?, Int> {
        // Without a calibration size, or when there is no room for the block plus a 4-byte count,
        // the session list must start right after the MFT and reach exactly the start of the CRC.
        if (pt2ParamLen == 0 || afterMftOffset + pt2ParamLen + 4 > dataEnd) {
            val end = sessionPayloadEnd(bytes, afterMftOffset, dataEnd)
            if (end != dataEnd)
                throw IllegalArgumentException("Хвост .ecl (сессии) не сходится с размером файла")
            return null to afterMftOffset
        }
        // Both layouts are tried, and a layout is accepted only if its session chain ends exactly
        // at dataEnd.
        val endOnly = sessionPayloadEnd(bytes, afterMftOffset, dataEnd)
        val end2pt = sessionPayloadEnd(bytes, afterMftOffset + pt2ParamLen, dataEnd)
        val hasOnlyFile = endOnly == dataEnd
        val has2ptFile = end2pt == dataEnd
        return when {
            has2ptFile && !hasOnlyFile ->
                readSlice(bytes, afterMftOffset, pt2ParamLen) to (afterMftOffset + pt2ParamLen)
            hasOnlyFile && !has2ptFile ->
                null to afterMftOffset
            // When both layouts fit, the first byte decides: if it equals the calibration length
            // (for example, 38 for LG2_2PT), the block is treated as present.
            has2ptFile && hasOnlyFile -> {
                val b0 = bytes[afterMftOffset].toInt() and 0xFF
                if (b0 == pt2ParamLen)
                    readSlice(bytes, afterMftOffset, pt2ParamLen) to (afterMftOffset + pt2ParamLen)
                else
                    null to afterMftOffset
            }
            else ->
                throw IllegalArgumentException(
                    "Не удалось разобрать хвост .ecl (сессии / калибровка); файл повреждён или формат неизвестен"
                )
        }
    }

    /** Конец payload сессий: [count][(data_len)(...)...], -1 при ошибке границ. */
    private fun sessionPayloadEnd(bytes: ByteArray, offset: Int, dataEnd: Int): Int {
        // Returns the offset just past the last session, or -1 when a count or a length goes past
        // dataEnd. An empty list (count 0) ends 4 bytes after offset.
        if (offset + 4 > dataEnd) return -1
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        bb.position(offset)
        val sessionsCount = bb.int.toUInt().toLong()
        // At most 50000 sessions and 50,000,000 bytes per session are accepted, which keeps the
        // later toInt conversions in range.
        if (sessionsCount < 0 || sessionsCount > 50000L) return -1
        var pos = offset + 4
        repeat(sessionsCount.toInt()) {
            if (pos + 4 > dataEnd) return -1
            bb.position(pos)
            val dataCount = bb.int.toUInt().toLong()
            if (dataCount < 0 || dataCount > 50_000_000L) return -1
            pos += 4
            if (pos + dataCount > dataEnd) return -1
            pos += dataCount.toInt()
        }
        return pos
    }

    private fun readSlice(bytes: ByteArray, offset: Int, len: Int): ByteArray {
        // Limited to the region before the trailer; callers already check this through
        // sessionPayloadEnd.
        if (offset + len > bytes.size - 8) throw IllegalArgumentException("Файл обрезан (блок калибровки)")
        return bytes.copyOfRange(offset, offset + len)
    }

    /**
     * Парсит блок сессий по смещению [sessionsStart] и собирает [DeviceData], если сессий > 0.
     * Использует MFT для adrbeg/adrend/tbeg; при расхождении размера raw и измерений берёт меньшее
     * и строит сессию только с этим числом отсчётов (одна общая база).
     */
    private fun importSessions(
        bytes: ByteArray,
        mftStart: Int,
        sessionsStart: Int,
        dataEnd: Int,
        deviceType: DeviceType,
        periodSec: Int,
        device: Device
    ): DeviceData? {
        // In importAll the session start has already been checked to give a chain ending at
        // dataEnd, so the truncation errors below apply to inconsistent input only.
        if (sessionsStart + 4 > dataEnd) return null
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        bb.position(sessionsStart)
        val sessionsCount = bb.int.toUInt().toInt()
        if (sessionsCount <= 0) return null

        var pos = sessionsStart + 4
        val rawList = ArrayList<ByteArray>()
        repeat(sessionsCount) {
            if (pos + 4 > dataEnd) throw IllegalArgumentException("Файл обрезан (размер сессии)")
            bb.position(pos)
            val dataCount = bb.int.toUInt().toInt()
            pos += 4
            if (dataCount < 0 || pos + dataCount > dataEnd) throw IllegalArgumentException("Файл обрезан (данные сессии)")
            rawList.add(bytes.copyOfRange(pos, pos + dataCount))
            pos += dataCount
        }

        val mft = bytes.copyOfRange(mftStart, mftStart + 256)
        // MFT byte 1 holds the record count, capped at 21. Records are 12 bytes each starting at
        // byte 2, and 2 + 21 * 12 = 254 fits in the 256 bytes.
        val recCount = (mft[1].toInt() and 0xFF).coerceAtMost(21)
        // A record count of 0 is raised to 1, so the first session can still be read.
        val sessionsToUse = minOf(sessionsCount, rawList.size, recCount.coerceAtLeast(1))
        val listSessions = ArrayList<SessionInfo>()
        val numChannels = deviceType.channelsNumber
        // Each sample takes two bytes per channel. A type reporting no channels keeps the MFT
        // addresses as they are.
        val bytesPerSample = if (numChannels > 0) 2 * numChannels else 0

        for (i in 0 until sessionsToUse) {
            val off = 2 + i * 12
            if (off + 12 <= mft.size) {
                // Each record holds three unsigned little-endian words: start address, end address
                // and start time.
                val adrbeg = readUInt32LE(mft, off)
                val adrend = readUInt32LE(mft, off + 4)
                val tbeg = readUInt32LE(mft, off + 8)
                val rawI = rawList.getOrNull(i) ?: ByteArray(0)
                if (bytesPerSample <= 0) {
                    listSessions.add(SessionInfo(adrbeg, adrend, tbeg, deviceType, periodSec))
                } else {
                    val nRaw = rawI.size / bytesPerSample
                    val nMft = try {
                        SessionInfo(adrbeg, adrend, tbeg, deviceType, periodSec).measuresCount.toInt()
                    } catch (_: Throwable) {
                        0
                    }
                    // Example: with 3 channels (6 bytes per sample), 600 raw bytes give nRaw =
                    // 100. If the MFT range gives 90, then 90 samples are used. If the MFT size
                    // cannot be computed (an exception or 0), the raw count is used.
                    val measures = when {
                        nRaw <= 0 -> 0
                        nMft <= 0 -> nRaw
                        else -> minOf(nRaw, nMft)
                    }
                    // The session is rebuilt from address 0 so that its range covers exactly the
                    // kept samples: 90 samples of 6 bytes end at 539.
                    val adrendExt = if (measures <= 0) 0L else measures.toLong() * bytesPerSample.toLong() - 1L
                    listSessions.add(SessionInfo(0L, adrendExt, tbeg, deviceType, periodSec))
                }
            }
        }
        if (listSessions.isEmpty()) return null
        // Each session is paired with the raw bytes at the same index. A missing entry gets an
        // empty array.
        val builder = DeviceData.Builder(device.adjust, listSessions)
        listSessions.forEachIndexed { i, session ->
            val raw = rawList.getOrNull(i) ?: ByteArray(0)
            builder.parseData(session, raw)
        }
        return builder.build()
    }

    private fun readUInt32LE(bytes: ByteArray, offset: Int): Long {
        // Assembles four bytes in little-endian order into a Long, so the result stays unsigned (0
        // to 2^32-1).
        return (bytes[offset].toLong() and 0xFF) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 3].toLong() and 0xFF) shl 24)
    }

    /**
     * Проверяет, что файл похож на .ecl по маркеру в конце.
     */
    fun isEclFile(file: File): Boolean {
        // The whole file is read with no size cap. Any exception, such as an unreadable file,
        // yields false instead of being thrown.
        return try {
            val bytes = file.readBytes()
            // Files shorter than 12 bytes are rejected before the marker is read; only the marker
            // is compared, not the CRC.
            if (bytes.size < 12) return false
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            bb.position(bytes.size - 4)
            bb.getInt() == UNIQUE_MARKER
        } catch (_: Exception) {
            false
        }
    }
}
