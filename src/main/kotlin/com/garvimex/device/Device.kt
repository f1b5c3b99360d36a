package com.garvimex.device

import com.garvimex.common.makeShort
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.hid.ProtocolContract

/**
 * Instances come only from Builder or fromEcl. status is the one field that changes after
 * construction.
 */
class Device private constructor (
    val type: DeviceType,
    val flags: DeviceFlags,
    val serialNumber: Int,
    val adjust: DeviceAdjust,
    status: DeviceStatus,
    val config: DeviceConfig,
    /** Четыре байта версии ПО. */
    private val firmwareRawFour: ByteArray,
    /** Только ECL: сырой блок ADJ с прибора (две точки / K / P). */
    private val legacyCalibrBlock: ByteArray?
) {

    /** Флаг HazardLoggerA у приборов из [LEGACY_HAZARD_EXID_TYPES]. */
    fun supportsLegacyHazardExid(): Boolean =
        flags.supportHazard && LEGACY_HAZARD_EXID_TYPES.contains(type)

    /**
     * Same result as supportsLegacyHazardExid.
     */
    fun isHazardLoggerAVariant(): Boolean =
        supportsLegacyHazardExid()

    /** Вшитый HazardLoggerA в [flags] — при подключении читаются все сессии. */
    fun eagerLoadAllSessionsOnConnect(): Boolean =
        flags.supportHazard

    /** Стартовая задержка регистрации (флаг прибора). */
    fun hasStartDelayFeature(): Boolean =
        flags.supportDelayedStart

    val firmwareVersion: String
        get() = ProtocolContract.formatFirmwareVersion(firmwareRawFour)

    val name: String get() = config.name

    var status: DeviceStatus = status
        private set

    fun updateStatus(status: DeviceStatus) {
        this.status = status
    }

    /**
     * The suffixes are appended in a fixed order, so a device with both flags gets title + "-C-A".
     */
    val typeTitle: String
        get() = StringBuilder(type.title).apply {
            if (flags.extendedRange) append("-C")
            if (flags.supportHazard) append("-A")
        }.toString()

    /**
     * Четыре байта версии ПО для `DevResp` / ECL, совпадают с тем, что ушло в [com.garvimex.device.Device.Builder.parseSoftVersion].
     */
    fun eclFirmwareFourBytes(): ByteArray =
        firmwareRawFour.copyOf(4)

    /**
     * Содержимое блока ADJ: две точки / К / Р.
     * Не null только для [DeviceType.ECLERK_M_2PT], [DeviceType.ECLERK_M_K], [DeviceType.ECLERK_M_P].
     */
    fun eclLegacyCalibrBlock(): ByteArray? =
        legacyCalibrBlock?.copyOf(legacyCalibrBlock.size)

    /**
     * Type and flags are parsed in init. parseAdjust and a complete config are needed before
     * build, because adjust and config are lateinit.
     */
    class Builder (typeBuffer: ByteArray){

        companion object {
            fun parseDeviceStatus(bytes: ByteArray) : DeviceStatus {
                // At least four bytes are required, although only bytes[2] is read.
                require(bytes.size > 3)
                return DeviceStatus.fromByte(bytes[2])
            }
        }

        var filled = false
            private set
        private var type: DeviceType = DeviceType.UNKNOWN
        private lateinit var flags: DeviceFlags
        private var serialNumber: Int = 0
        // Stays ASCII "0000" unless parseSoftVersion is called.
        private var firmwareRawFour = ByteArray(4) { '0'.code.toByte() }
        private var status: DeviceStatus = DeviceStatus.UNKNOWN
        private lateinit var adjust: DeviceAdjust
        private var lastAdjustPayloadBytes: ByteArray? = null
        private val rawData = mutableListOf<Byte>()
        private lateinit var config : DeviceConfig

        init {
            parseTypeAndFlags(typeBuffer)
        }

        // Depends on type and flags, which init has already parsed.
        fun getRawSizeExpected() = hidFileCtrlParamWireBytes(type, flags)

        fun parseTypeAndFlags (bytes: ByteArray) {
            // At least six bytes. bytes[4] and bytes[5] are passed to makeShort in reverse order.
            require(bytes.size > 5)

            type = DeviceType.fromByte(bytes[2])
            flags = DeviceFlags(bytes[3], bytes[5].makeShort(bytes[4]))
        }

        fun parseSerialNumber (bytes: ByteArray) {
            require(bytes.size > 8)

            // When bytes[3] is not 1, each of the four bytes is an ASCII hex digit worth 4 bits.
            // Otherwise each byte is taken whole as 8 bits.
            val nibbleWidth = if (bytes[3].toInt() != 1) 4 else 8

            //Получить массив байт
            val arrayOfByte = arrayOf(bytes[8], bytes[6], bytes[4], bytes[2])

            //Преобразовать байты в интегеры, где это необходимо, то есть вычислить позицию цифр в серийном номере
            val arrayOfInt = arrayOfByte
                .map { it.toInt() and 0xff }
                .let { list ->
                    //Так как в списке интегеров с позиции 0 идут младшие биты раскодированного серийного номера
                    if (nibbleWidth == 4)
                        // Example: bytes[8]='1', bytes[6]='2', bytes[4]='3', bytes[2]='4' gives
                        // 0x4321.
                        list.map { nibble -> convertAsciiCodeToNumber(nibble) }
                    else
                        list
                }

            //Объединить низшие и высшие части в один интегер
            serialNumber = arrayOfInt
                    .mapIndexed { index, number -> number shl (index*nibbleWidth) }
                    .sum()
        }

        fun parseSoftVersion(bytes: ByteArray){
            firmwareRawFour = ProtocolContract.extractFirmwareFour(bytes)
        }

        // Only 0-9 and uppercase A-F are decoded. Lowercase letters and any other code give 0.
        private fun convertAsciiCodeToNumber(asciiCode: Int): Int = when (asciiCode) {
            in 48..57 -> asciiCode - '0'.code
            in 65..70 -> asciiCode - 'A'.code + 10
            else -> 0
        }

        fun parseStatus(bytes: ByteArray){
            status = parseDeviceStatus(bytes)
        }

        fun parseAdjust(bytes: ByteArray){
            // The first three bytes are a header. The payload is kept so build can derive the ECL
            // calibration block.
            val adjustBytes = bytes.drop(3).toByteArray()
            lastAdjustPayloadBytes = adjustBytes
            adjust = DeviceAdjust.createDeviceAdjust(type, flags, adjustBytes)
        }

        fun parseConfig (bytes: ByteArray){
            //Узнать границы фрагмента конфигурации
            //bytes[2] - длина фрагмента, она же обозначает сколько данных нам передали
            //bytes[3] - начало фрагмента конфигурации
            val rawFragmentIndexRangeStart = 3
            // bytes[2] is a signed byte, so a length above 127 goes negative and fails the check
            // below. Example: a length of 5 takes indexes 3..7. A length of 1 is rejected.
            val rawFragmentIndexRangeEnd = rawFragmentIndexRangeStart + bytes[2] - 1

            //Проверить, ошибка в ином случае полученный размер фрагмента выходит за пределы размера самого буфера
            //а также в ином случае массив невозможно из-за его размера
            require(rawFragmentIndexRangeEnd < bytes.size && rawFragmentIndexRangeStart+1 <= rawFragmentIndexRangeEnd)

            //Добавить полученный фрагмент в коллекцию, для парсинга её целиком
            rawData.addAll(bytes.slice(rawFragmentIndexRangeStart..rawFragmentIndexRangeEnd))

            //Проверить получили ли мы все данные для парсинга
            if (rawData.size < getRawSizeExpected()) {
                // Fragments keep accumulating until the expected size is reached. Until then
                // config is unset and filled stays false.
                return
            }

            // Everything received is passed on, even if it exceeds the expected size.
            val rawDataArray = rawData.toByteArray()

            //Парсить данные в зависимости от типа устройства
            config = DeviceConfig(
                rawDataArray,
                DeviceConfigParamKind.forLiveDevice(type, flags),
            )

            filled = true
        }

        // Throws if parseAdjust was never called or config is incomplete.
        fun build(): Device = Device(
            type = type,
            flags = flags,
            serialNumber = serialNumber,
            adjust = adjust,
            status = status,
            config = config,
            firmwareRawFour = firmwareRawFour.copyOf(4),
            legacyCalibrBlock = legacyCalibrBlockForEcl(type, lastAdjustPayloadBytes)
        )
    }

    companion object {
        internal val LEGACY_HAZARD_EXID_TYPES: Set<DeviceType> = setOf(
            DeviceType.ECLERK_M_T,
            DeviceType.ECLERK_M_2PT,
            DeviceType.ECLERK_M_RHT,
        )

        /** Блок ADJ по умолчанию, если прибор его не передал: первый байт — длина блока. */
        private fun defaultEclAdjustPayload(type: DeviceType): ByteArray =
            when (type) {
                // Only the 2PT, K and P defaults become a calibration block. For ECLERK_M_T the
                // block is always null.
                DeviceType.ECLERK_M_T ->
                    ByteArray(16).also { it[0] = 16 }
                DeviceType.ECLERK_M_2PT ->
                    ByteArray(38).also { it[0] = 38 }
                DeviceType.ECLERK_M_K ->
                    ByteArray(30).also { it[0] = 30 }
                DeviceType.ECLERK_M_P ->
                    ByteArray(79).also { it[0] = 79 }
                else -> ByteArray(0)
            }

        fun fromEcl(
            type: DeviceType,
            serialNumber: Int,
            config: DeviceConfig,
            adjustPayload: ByteArray? = null,
            subtypeForFlags: Byte = 0x00,
            exidForFlags: Short = 0,
            /** ≥4 байт — первые четыре как ProtocolContract версии ПО; иначе ASCII "0000". */
            firmwareFour: ByteArray = ByteArray(4) { '0'.code.toByte() },
        ): Device {
            val flags = DeviceFlags(subtypeForFlags, exidForFlags)
            // If the payload is missing, 2PT, K and P get a zeroed default block rather than null.
            val adjBytes = adjustPayload ?: defaultEclAdjustPayload(type)
            val adjust = DeviceAdjust.createDeviceAdjust(type, flags, adjBytes)
            val fw =
                if (firmwareFour.size >= 4) {
                    firmwareFour.copyOf(4)
                } else {
                    ByteArray(4) { '0'.code.toByte() }
                }
            return Device(
                type = type,
                flags = flags,
                serialNumber = serialNumber,
                adjust = adjust,
                status = DeviceStatus.UNKNOWN,
                config = config,
                firmwareRawFour = fw,
                legacyCalibrBlock = legacyCalibrBlockForEcl(type, adjBytes),
            )
        }

        /**
         * Returns null when the payload is shorter than the block size for its type. A longer
         * payload is truncated to that size.
         */
        private fun legacyCalibrBlockForEcl(type: DeviceType, raw: ByteArray?): ByteArray? {
            if (raw == null) return null
            return when (type) {
                DeviceType.ECLERK_M_2PT ->
                    if (raw.size >= 38) raw.copyOf(38) else null
                DeviceType.ECLERK_M_K ->
                    if (raw.size >= 30) raw.copyOf(30) else null
                DeviceType.ECLERK_M_P ->
                    if (raw.size >= 79) raw.copyOf(79) else null
                else -> null
            }
        }
    }
}
