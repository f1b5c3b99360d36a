/*
 * Converts hazard thresholds between raw device codes and displayed numbers for each device type.
 * The main channel uses one of three encodings: a linear scale for RHT, another linear scale for
 * 2PT and P, and 12-bit signed fixed point for every other type. An RHT also has a second channel
 * stored in hundredths, and each encoding has its own disabled code. The display functions skip
 * disabled codes and format values through formatHazardValue. toChannelFilters maps raw channel
 * indices to these codes to build per-channel min/max filters, which toUiHazardThresholds turns
 * into UI thresholds.
 */
package com.garvimex.device

import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.toDisplayHazardThreshold
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Кодек аварийных порогов: пользовательские значения в UI/фильтрах и сырые коды устройства.
 */
object DeviceHazardCodec {
    /**
     * A bound counts as enabled when its code differs from the type's disabled code; for RHT,
     * either the main code or the second-channel code is enough.
     */
    fun hazardLowerEnabled(cfg: DeviceConfig, type: DeviceType): Boolean =
        when (type) {
            DeviceType.ECLERK_M_RHT ->
                cfg.hazardLvlLo != HAZARD_RHT_DISABLED_CODE || cfg.hazardLvlLo2 != HAZARD_RHT_DISABLED_CODE
            DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> cfg.hazardLvlLo != HAZARD_PT_DISABLED_CODE
            else -> cfg.hazardLvlLo != HAZARD_T_DISABLED_CODE
        }

    /**
     * Mirrors hazardLowerEnabled, but checks the upper codes.
     */
    fun hazardUpperEnabled(cfg: DeviceConfig, type: DeviceType): Boolean =
        when (type) {
            DeviceType.ECLERK_M_RHT ->
                cfg.hazardLvlHi != HAZARD_RHT_DISABLED_CODE || cfg.hazardLvlHi2 != HAZARD_RHT_DISABLED_CODE
            DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> cfg.hazardLvlHi != HAZARD_PT_DISABLED_CODE
            else -> cfg.hazardLvlHi != HAZARD_T_DISABLED_CODE
        }

    /**
     * Returns an empty string for a disabled bound, otherwise decodes and formats it; e.g. a 2PT
     * code of 11726 gives (11726 - 10926) * 0.025 = 20.0, shown as "20".
     */
    fun hazardMainDisplayValue(cfg: DeviceConfig, type: DeviceType, lower: Boolean): String {
        val code = if (lower) cfg.hazardLvlLo else cfg.hazardLvlHi
        val disabled = when (type) {
            DeviceType.ECLERK_M_RHT -> code == HAZARD_RHT_DISABLED_CODE
            DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> code == HAZARD_PT_DISABLED_CODE
            else -> code == HAZARD_T_DISABLED_CODE
        }
        if (disabled) return ""
        return formatHazardValue(decodeHazardMainValue(type, code))
    }

    fun hazardRhDisplayValue(cfg: DeviceConfig, lower: Boolean): String {
        val code = if (lower) cfg.hazardLvlLo2 else cfg.hazardLvlHi2
        // The second-channel code is in hundredths of a unit, so 4550 shows as "45.5".
        return if (code == HAZARD_RHT_DISABLED_CODE) "" else formatHazardValue(code * 0.01)
    }

    /**
     * Negative tick counts are treated as 0; e.g. 4 ticks at period 30 gives "120".
     */
    fun hazardTicksToSecondsText(ticks: Int, period: Int): String {
        val periodSeconds = hazardPeriodSeconds(period)
        return (ticks.coerceAtLeast(0) * periodSeconds).toString()
    }

    fun encodeHazardMainValue(type: DeviceType, value: Double): Int = when (type) {
        // RHT: 10.0 encodes to round(667 + 2666.7) = 3334, which decodes as 667 * 0.015 = 10.005
        // and displays as "10.0"; results outside 0..65535 are clamped.
        DeviceType.ECLERK_M_RHT -> ((value * 66.7) + 2666.7).roundToInt().coerceIn(0, 65535)
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P ->
            ((value * 40.0) + 10926).roundToInt().coerceIn(0, 65535)
        else -> encodeHazardT(value)
    }

    fun decodeHazardMainValue(type: DeviceType, code: Int): Double = when (type) {
        DeviceType.ECLERK_M_RHT -> (code - 2667) * 0.015
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> (code - 10926) * 0.025
        else -> decodeHazardT(code)
    }

    /**
     * Input is clamped to 0..100 first, so 45.5 becomes 4550 and 120 becomes 10000.
     */
    fun encodeHazardRhValue(value: Double): Int = (value.coerceIn(0.0, 100.0) * 100.0).roundToInt().coerceIn(0, 65535)

    fun secondsToHazardTicks(seconds: Int, period: Int): Int {
        val periodSeconds = hazardPeriodSeconds(period)
        // Rounds up so the stored delay is not shorter than requested, up to the 64800 cap: 100 s
        // at period 30 is ceil(3.33) = 4 ticks; negative seconds give 0.
        val ticks = ceil(seconds.toDouble() / periodSeconds).roundToInt()
        return ticks.coerceIn(0, 64800)
    }

    /**
     * Uses the low 16 bits of the period and forces a minimum of 1, so a zero period cannot cause
     * division by zero in secondsToHazardTicks.
     */
    private fun hazardPeriodSeconds(period: Int): Int = (period and 0xFFFF).coerceAtLeast(1)

    private fun encodeHazardT(value: Double): Int {
        // Steps are 1/16; positive magnitudes are capped at 0x7FF (127.9375), negative ones at
        // 0xFFF.
        val magnitude = (abs(value) / 0.0625).roundToInt().coerceIn(0, if (value < 0.0) 0xFFF else 0x7FF)
        return if (value < 0.0) {
            // Negative values are stored as 12-bit two's complement with bit 0x1000 also set: -1.0
            // gives magnitude 16, then 0xFF0, then 0x1FF0.
            val signExtended = (-(magnitude)) and 0xFFF
            (signExtended or 0x1000)
        } else {
            magnitude
        }
    }

    private fun decodeHazardT(code: Int): Double {
        // Only the low 12 bits are read, so the encoder's 0x1000 bit is dropped and 0x800 acts as
        // the sign bit.
        val raw = code and 0xFFF
        val negative = (raw and 0x800) != 0
        // Undoes two's complement: 0xFF0 - 1 = 0xFEF, which inverts within 12 bits to 0x010 = 16,
        // giving -1.0.
        val magnitude = if (negative) ((raw - 1).inv() and 0xFFF) else raw
        val value = magnitude * 0.0625
        return if (negative) -value else value
    }

    fun formatHazardValue(value: Double): String {
        val rounded = value.roundToInt()
        // Values within 0.0005 of an integer print as that integer; others print with one decimal
        // through String.format, which uses the default locale's separator.
        return if (abs(value - rounded) < 0.0005) rounded.toString() else "%.1f".format(value)
    }

    private fun isMainLowerDisabled(cfg: DeviceConfig, type: DeviceType): Boolean = when (type) {
        DeviceType.ECLERK_M_RHT -> cfg.hazardLvlLo == HAZARD_RHT_DISABLED_CODE
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> cfg.hazardLvlLo == HAZARD_PT_DISABLED_CODE
        else -> cfg.hazardLvlLo == HAZARD_T_DISABLED_CODE
    }

    private fun isMainUpperDisabled(cfg: DeviceConfig, type: DeviceType): Boolean = when (type) {
        DeviceType.ECLERK_M_RHT -> cfg.hazardLvlHi == HAZARD_RHT_DISABLED_CODE
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> cfg.hazardLvlHi == HAZARD_PT_DISABLED_CODE
        else -> cfg.hazardLvlHi == HAZARD_T_DISABLED_CODE
    }

    /**
     * Only raw channel 1 of an RHT uses the second-channel hundredths codes.
     */
    private fun channelUsesRhHazardCodes(deviceType: DeviceType, rawIdx: Int): Boolean =
        deviceType == DeviceType.ECLERK_M_RHT && rawIdx == 1

    /**
     * Lists, per type, the raw channel indices that take the main codes; an index matching neither
     * this nor the RH check gets no thresholds.
     */
    private fun channelUsesMainHazardCodes(deviceType: DeviceType, rawIdx: Int): Boolean =
        when (deviceType) {
            DeviceType.ECLERK_M_RHT -> rawIdx == 0
            DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_K -> rawIdx == 0 || rawIdx == 1
            DeviceType.ECLERK_M_P -> rawIdx == 1
            DeviceType.ECLERK_M_T -> rawIdx == 0
            DeviceType.ECLERK_M_WS -> rawIdx == 0 || rawIdx == 3
            else -> rawIdx == 0
        }

    fun toChannelFilters(
        cfg: DeviceConfig,
        deviceType: DeviceType,
        uiEntries: List<Pair<Int, DeviceChannel>>,
    ): List<ChannelFilter> {
        // Without hazard support or entries, each channel gets a default filter, which keeps the
        // result aligned index-for-index with uiEntries.
        if (!cfg.hasHazard || uiEntries.isEmpty()) {
            return List(uiEntries.size) { ChannelFilter() }
        }
        return uiEntries.map { (rawIdx, _) ->
            val minStr = buildString {
                when {
                    // The RH check comes first so that RHT channel 1 reads hazardLvlLo2 instead of
                    // the main codes.
                    channelUsesRhHazardCodes(deviceType, rawIdx) -> {
                        if (cfg.hazardLvlLo2 != HAZARD_RHT_DISABLED_CODE) {
                            append(formatHazardValue(cfg.hazardLvlLo2 * 0.01))
                        }
                    }
                    channelUsesMainHazardCodes(deviceType, rawIdx) -> {
                        if (!isMainLowerDisabled(cfg, deviceType)) {
                            append(hazardMainDisplayValue(cfg, deviceType, lower = true))
                        }
                    }
                }
            }
            val maxStr = buildString {
                when {
                    channelUsesRhHazardCodes(deviceType, rawIdx) -> {
                        if (cfg.hazardLvlHi2 != HAZARD_RHT_DISABLED_CODE) {
                            append(formatHazardValue(cfg.hazardLvlHi2 * 0.01))
                        }
                    }
                    channelUsesMainHazardCodes(deviceType, rawIdx) -> {
                        if (!isMainUpperDisabled(cfg, deviceType)) {
                            append(hazardMainDisplayValue(cfg, deviceType, lower = false))
                        }
                    }
                }
            }
            // A channel is enabled if either bound is set; a channel matching neither code set
            // ends with both strings empty and stays disabled.
            ChannelFilter(enabled = minStr.isNotEmpty() || maxStr.isNotEmpty(), maxStr = maxStr, minStr = minStr)
        }
    }

    /**
     * Builds filters for the type's UI channel entries and converts each one to a display
     * threshold.
     */
    fun toUiHazardThresholds(cfg: DeviceConfig, deviceType: DeviceType): List<HazardThreshold> =
        toChannelFilters(cfg, deviceType, deviceType.uiChannelEntries())
            .map { toDisplayHazardThreshold(it) }
}
