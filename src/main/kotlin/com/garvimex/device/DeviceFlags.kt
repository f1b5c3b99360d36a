package com.garvimex.device

import com.garvimex.common.getLowBits
import com.garvimex.common.getTopBits
import com.garvimex.common.isBitSet

/**
 * Equality and copy depend only on _subtype and _exid; every derived val is computed from them at
 * construction.
 */
data class DeviceFlags(
    /** Байт субтипа. */
    private val _subtype: Byte,
    /** Расширенные флаги (EXID). */
    private var _exid: Short,
) {

    /**
     * Returns the raw bytes unchanged, so writing them back reproduces the same flags.
     */
    val legacyFileSubtypeByte: Byte get() = _subtype
    val legacyFileExidShort: Short get() = _exid

    /** Тип датчика (старший полубайт субтипа). */
    enum class SensorType(val code: Byte, val desc: String) {
        UNDEFINED(0, ""),
        TMP112(1, "TMP112"),
        SHT10_SHT11_SHT15(2, "SHT10, SHT11, SHT15"),
        ADS1115(3, "ADS1115"),
        ADS1220(4, "ADS1220"),
        ADS1220_THA_K(5, "ADS1220, схема ТХА(K)"),
        SHT21_SI7021_HTU21(6, "SHT21, Si7021, HTU21"),
        /**
         * Codes 7, 8, 10 and 11 are not listed and resolve to UNDEFINED. Example: subtype 0x9A
         * gives SHT31 (top nibble 9), RECORDER (low bits 2) and hasExid (bit 3 set).
         */
        SHT31(9, "SHT31"),
        BMP280(12, "BMP280");

        val description: String get() = desc

        companion object {
            /**
             * associateBy keeps the last entry per code, so codes must stay unique or lookups
             * silently change.
             */
            private val MAP: Map<Byte, SensorType> = entries.associateBy { it.code }
            fun fromCode(code: Byte): SensorType = MAP[code] ?: UNDEFINED
        }
    }

    enum class Formfactor(val code: Byte, private val desc: String) {
        UNDEFINED(0, ""),
        UNIVERSAL(1, "Измеритель-регистратор"),
        RECORDER(2, "Регистратор"),
        MEASURER(3, "Измеритель");

        /** Читаемое имя форм-фактора. */
        val description: String get() = desc

        companion object {
            private val MAP: Map<Byte, Formfactor> = entries.associateBy { it.code }
            fun fromCode(code: Byte): Formfactor = MAP[code] ?: UNDEFINED
        }
    }

    /**
     * Тип датчика: старший полубайт [_subtype] ([getTopBits] 4); неизвестный код — UNDEFINED.
     */
    val sensorType: SensorType = SensorType.fromCode(_subtype.getTopBits(4))

    /**
     * Форм-фактор: младшие 2 бита [_subtype] ([getLowBits] 2). UNDEFINED=0, UNIVERSAL=1, RECORDER=2, MEASURER=3.
     */
    val formfactor: Formfactor = Formfactor.fromCode(_subtype.getLowBits(2))

    /** Бит 3 [_subtype]: есть расширения (EXID). */
    val hasExid: Boolean = _subtype.isBitSet(3)

    /** hasExid && бит 0 [_exid]: зона опасных газов. */
    val supportHazard: Boolean = hasExid && _exid.isBitSet(0)

    /** hasExid && бит 1 [_exid]: расширенный диапазон. */
    val extendedRange: Boolean = hasExid && _exid.isBitSet(1)

    /** hasExid && бит 2 [_exid]: поддержка отложенного старта. */
    val supportDelayedStart: Boolean = hasExid && _exid.isBitSet(2)

    /**
     * Используется ли блок параметров с задержкой старта: определяется поддержкой отложенного старта.
     */
    fun usesDelayParameterBlock(type: DeviceType): Boolean {
        // Stays false without subtype bit 3, even when _exid bit 2 is set.
        return supportDelayedStart
    }
}
