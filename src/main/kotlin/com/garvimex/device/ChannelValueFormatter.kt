/*
 * Converts raw channel readings (°C, hPa or kgf/cm²) into the units chosen in DisplayUnitsPrefs
 * and back, formats them, and names their units for the screen and for ASCII exports. Each
 * function finds the channel by index in deviceType.channels and branches on its chType.
 * displayChannelValue and formatChannelValue call isChannelNA first, so non-finite readings, and
 * 2PT temperatures above the threshold, become NaN or "n/a" before any conversion. Preferences are
 * read again on every call, so a value converted for display maps back exactly only if the unit
 * preference has not changed in between.
 */
package com.garvimex.device

import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.PressureKgfDisplayUnit
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.common.UiLanguagePrefs

const val HPA_TO_KPA = 0.1
/**
 * Example: 1000 hPa displays as about 750.06 mmHg.
 */
const val HPA_TO_MMHG = 0.75006168270417
const val MMHG_TO_HPA = 1.3332236842105263
/**
 * Example for 2 kgf/cm²: 0.196133 MPa, 1.96133 bar, about 28.45 psi.
 */
private const val KGF_TO_MPA = 0.0980665
private const val KGF_TO_BAR = 0.980665
private const val KGF_TO_PSI = 14.2233
/**
 * The comparison is strict, so exactly 200.0 °C is still a valid reading.
 */
const val TEMPERATURE_OPEN_CIRCUIT_NA_THRESHOLD_2PT_C = 200.0

/**
 * Порог "канал не подключен" для eClerk-M-2PT: температура > 200 °C трактуется как n/a.
 * Для остальных типов — null (никаких дополнительных NA-заглушек, кроме QNaN/Infinity).
 */
fun temperatureOpenCircuitNaThresholdC(deviceType: DeviceType): Double? =
    if (deviceType == DeviceType.ECLERK_M_2PT) TEMPERATURE_OPEN_CIRCUIT_NA_THRESHOLD_2PT_C else null

/** Form value by preference precision (1 or 2 decimals). */
fun formatByDisplayPrecision(value: Double, decimals: Int = DisplayUnitsPrefs.valueDecimals()): String {
    // Out-of-range settings are clamped: 0 gives 1 decimal and 3 gives 2. With 2 decimals, 21.456
    // becomes "21.46". String.format without a locale uses the default one, so the decimal
    // separator may be a comma.
    val d = decimals.coerceIn(1, 2)
    return String.format("%.${d}f", value)
}

/**
 * Display unit for channel [channelIndex], chosen per channel type and unit preferences:
 * °C/°F, hPa/kPa/mmHg, kgf/cm², MPa, bar, psi.
 */
fun displayChannelUnit(
    deviceType: DeviceType,
    channelIndex: Int,
    language: AppLanguage = UiLanguagePrefs.language(),
): String {
    // An unknown channel index yields an empty unit.
    val ch = deviceType.channels.getOrNull(channelIndex) ?: return ""
    return when (ch.chType) {
        DeviceChannel.Type.TEMPERATURE -> when (DisplayUnitsPrefs.temperatureUnit()) {
            TemperatureDisplayUnit.CELSIUS -> "°C"
            TemperatureDisplayUnit.FAHRENHEIT -> "°F"
        }
        DeviceChannel.Type.PRESSURE -> when (DisplayUnitsPrefs.pressureHpaUnit()) {
            PressureHpaDisplayUnit.HPA -> "hPa"
            PressureHpaDisplayUnit.KPA -> "kPa"
            // Only EN gets the Latin abbreviation. Every other language gets the Cyrillic one.
            PressureHpaDisplayUnit.MMHG -> if (language == AppLanguage.EN) "mmHg" else "мм рт. ст."
        }
        DeviceChannel.Type.PRESSURE_KGF -> when (DisplayUnitsPrefs.pressureKgfUnit()) {
            PressureKgfDisplayUnit.KGF_PER_CM2 -> if (language == AppLanguage.EN) "kgf/cm²" else "кгс/см²"
            PressureKgfDisplayUnit.MPA -> "MPa"
            PressureKgfDisplayUnit.BAR -> "bar"
            PressureKgfDisplayUnit.PSI -> "psi"
        }
        // Wetness values are never converted, so the unit is fixed.
        DeviceChannel.Type.WETNESS -> "%"
        DeviceChannel.Type.NONE -> ""
    }
}

/** ASCII-only unit for exports. */
fun displayChannelUnitExportAscii(deviceType: DeviceType, channelIndex: Int): String {
    // Uses the same unit choice as displayChannelUnit, but ignores the language and avoids ° and
    // ², so export text stays ASCII.
    val ch = deviceType.channels.getOrNull(channelIndex) ?: return ""
    return when (ch.chType) {
        DeviceChannel.Type.TEMPERATURE -> when (DisplayUnitsPrefs.temperatureUnit()) {
            TemperatureDisplayUnit.CELSIUS -> "deg C"
            TemperatureDisplayUnit.FAHRENHEIT -> "deg F"
        }
        DeviceChannel.Type.PRESSURE -> when (DisplayUnitsPrefs.pressureHpaUnit()) {
            PressureHpaDisplayUnit.HPA -> "hPa"
            PressureHpaDisplayUnit.KPA -> "kPa"
            PressureHpaDisplayUnit.MMHG -> "mmHg"
        }
        DeviceChannel.Type.PRESSURE_KGF -> when (DisplayUnitsPrefs.pressureKgfUnit()) {
            PressureKgfDisplayUnit.KGF_PER_CM2 -> "kgf/cm2"
            PressureKgfDisplayUnit.MPA -> "MPa"
            PressureKgfDisplayUnit.BAR -> "bar"
            PressureKgfDisplayUnit.PSI -> "psi"
        }
        DeviceChannel.Type.WETNESS -> "%"
        DeviceChannel.Type.NONE -> ""
    }
}

/**
 * Raw values: °C and hPa; relative pressure — kgf/cm².
 * Returns display values by preferences; NA → NaN.
 */
fun displayChannelValue(value: Double, deviceType: DeviceType, channelIdx: Int): Double {
    // The NA check runs before the channel lookup, so a non-finite value becomes NaN even for an
    // unknown index.
    if (isChannelNA(value, deviceType, channelIdx)) return Double.NaN
    val ch = deviceType.channels.getOrNull(channelIdx) ?: return value
    return when (ch.chType) {
        DeviceChannel.Type.TEMPERATURE -> when (DisplayUnitsPrefs.temperatureUnit()) {
            TemperatureDisplayUnit.CELSIUS -> value
            // Example: 25 °C displays as 77 °F.
            TemperatureDisplayUnit.FAHRENHEIT -> value * 9.0 / 5.0 + 32.0
        }
        DeviceChannel.Type.PRESSURE -> when (DisplayUnitsPrefs.pressureHpaUnit()) {
            PressureHpaDisplayUnit.HPA -> value
            PressureHpaDisplayUnit.KPA -> value * HPA_TO_KPA
            PressureHpaDisplayUnit.MMHG -> value * HPA_TO_MMHG
        }
        DeviceChannel.Type.PRESSURE_KGF -> when (DisplayUnitsPrefs.pressureKgfUnit()) {
            PressureKgfDisplayUnit.KGF_PER_CM2 -> value
            PressureKgfDisplayUnit.MPA -> value * KGF_TO_MPA
            PressureKgfDisplayUnit.BAR -> value * KGF_TO_BAR
            PressureKgfDisplayUnit.PSI -> value * KGF_TO_PSI
        }
        else -> value
    }
}

/** Display value returned to internal raw value (°C/hPa/kgf/cm²). */
fun rawChannelValueFromDisplay(value: Double, deviceType: DeviceType, channelIdx: Int): Double {
    // There is no NA check here. A NaN input stays NaN through the arithmetic.
    val ch = deviceType.channels.getOrNull(channelIdx) ?: return value
    return when (ch.chType) {
        DeviceChannel.Type.TEMPERATURE -> when (DisplayUnitsPrefs.temperatureUnit()) {
            TemperatureDisplayUnit.CELSIUS -> value
            // This is the inverse of the Fahrenheit display formula: 77 °F gives back 25 °C.
            TemperatureDisplayUnit.FAHRENHEIT -> (value - 32.0) * 5.0 / 9.0
        }
        DeviceChannel.Type.PRESSURE -> when (DisplayUnitsPrefs.pressureHpaUnit()) {
            PressureHpaDisplayUnit.HPA -> value
            // Divides by the same constants displayChannelValue multiplies by, so the round trip
            // recovers the raw value up to floating-point rounding.
            PressureHpaDisplayUnit.KPA -> value / HPA_TO_KPA
            PressureHpaDisplayUnit.MMHG -> value / HPA_TO_MMHG
        }
        DeviceChannel.Type.PRESSURE_KGF -> when (DisplayUnitsPrefs.pressureKgfUnit()) {
            PressureKgfDisplayUnit.KGF_PER_CM2 -> value
            PressureKgfDisplayUnit.MPA -> value / KGF_TO_MPA
            PressureKgfDisplayUnit.BAR -> value / KGF_TO_BAR
            PressureKgfDisplayUnit.PSI -> value / KGF_TO_PSI
        }
        else -> value
    }
}

/** Display value for channel [channelIdx] (no units) with the preferred display precision. */
fun formatChannelValue(value: Double, deviceType: DeviceType, channelIdx: Int): String {
    // Returning early keeps NaN from being formatted as a number.
    if (isChannelNA(value, deviceType, channelIdx)) return "n/a"
    val v = displayChannelValue(value, deviceType, channelIdx)
    // The decimals come from the preference default of formatByDisplayPrecision.
    return formatByDisplayPrecision(v)
}

/**
 * True for non-finite values and, for device types with an open-circuit threshold,
 * for temperature channel values above that threshold.
 */
fun isChannelNA(value: Double, deviceType: DeviceType, channelIndex: Int = 0): Boolean =
    if (!value.isFinite()) {
        true
    } else {
        // Non-null only for ECLERK_M_2PT. Every other type gets null, so only non-finite values
        // count as NA for them.
        val highAsNa = temperatureOpenCircuitNaThresholdC(deviceType)
        val channel = deviceType.channels.getOrNull(channelIndex)
        // An out-of-range index gives a null channel, so the result is false. For a 2PT
        // temperature channel, 250.0 gives true and 200.0 gives false. A pressure channel reading
        // 250.0 gives false.
        highAsNa != null && channel?.chType == DeviceChannel.Type.TEMPERATURE && value > highAsNa
    }
