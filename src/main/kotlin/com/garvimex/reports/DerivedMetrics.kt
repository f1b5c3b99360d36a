/*
 * Computes dew point and absolute humidity from temperature and humidity channels, and picks which
 * channels feed them. The detect functions find the first temperature, wetness and optional
 * pressure channel. dewPointPressureHpaOrNull turns that choice into a pressure for calcDewPointC.
 * Dew point is found by bisection on vapour pressure, while absolute humidity uses a closed-form
 * formula.
 */
package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceChannel
import kotlin.math.exp

/**
 * Derived humidity metrics used in reports.
 *
 * Dew point uses the Magnus saturation vapour pressure with a CIPM enhancement
 * factor and is found by bisection on the vapour pressure.
 */
const val STANDARD_ATMOSPHERIC_PRESSURE_HPA = 1013.25

fun detectDerivedHygroConfig(uiEntries: List<Pair<Int, DeviceChannel>>): DerivedHygroConfig? {
    // Indices come from each pair's first element, not from list position, and only the first
    // channel of each type counts.
    val tIdx = uiEntries.firstOrNull { it.second.chType == DeviceChannel.Type.TEMPERATURE }?.first
    val rhIdx = uiEntries.firstOrNull { it.second.chType == DeviceChannel.Type.WETNESS }?.first
    val pIdx = uiEntries.firstOrNull { it.second.chType == DeviceChannel.Type.PRESSURE }?.first
    return if (tIdx != null && rhIdx != null) {
        DerivedHygroConfig(tempRawIdx = tIdx, rhRawIdx = rhIdx, pressureRawIdx = pIdx)
    } else {
        null
    }
}

fun detectDerivedHygroConfigFromChannels(channels: List<DeviceChannel>): DerivedHygroConfig? {
    // indexOfFirst gives -1 when a type is absent, and takeIf maps that to null, so a config
    // exists only if both temperature and wetness are found.
    val tIdx = channels.indexOfFirst { it.chType == DeviceChannel.Type.TEMPERATURE }.takeIf { it >= 0 }
    val rhIdx = channels.indexOfFirst { it.chType == DeviceChannel.Type.WETNESS }.takeIf { it >= 0 }
    val pIdx = channels.indexOfFirst { it.chType == DeviceChannel.Type.PRESSURE }.takeIf { it >= 0 }
    return if (tIdx != null && rhIdx != null) {
        DerivedHygroConfig(tempRawIdx = tIdx, rhRawIdx = rhIdx, pressureRawIdx = pIdx)
    } else {
        null
    }
}

fun calcDewPointC(tempC: Double, rhPercent: Double, pressureHpa: Double = STANDARD_ATMOSPHERIC_PRESSURE_HPA): Double {
    if (!tempC.isFinite() || !rhPercent.isFinite()) return Double.NaN
    val pressurePa = if (!pressureHpa.isFinite() || pressureHpa <= 0.0) STANDARD_ATMOSPHERIC_PRESSURE_HPA * 100.0 else pressureHpa * 100.0
    // The 0.1 floor keeps the target above zero; at zero the search would just settle on its -100
    // °C bound.
    val rh = rhPercent.coerceIn(0.1, 100.0)

    // Magnus parameters.
    val aT = 17.62
    val bT = 243.12

    // Example: 20 °C and 50 % at 101325 Pa give about 23.3 hPa saturation, times a factor near
    // 1.004, so a target near 11.7 hPa and a dew point near 9.3 °C.
    val targetPv = rh / 100.0 * cipmEnhancementFactor(pressurePa, tempC) *
        magnusSaturationPressureHpa(tempC, aT, bT)

    var lo = -100.0
    // Vapour pressure rises with temperature, so the root lies between -100 °C and the air
    // temperature; 72 halvings leave a negligible interval, and air below -100 °C returns -100.
    var hi = tempC.coerceAtLeast(lo)
    repeat(72) {
        val mid = (lo + hi) / 2.0
        val pvMid = cipmEnhancementFactor(pressurePa, mid) * magnusSaturationPressureHpa(mid, aT, bT)
        if (pvMid < targetPv) lo = mid else hi = mid
    }
    return (lo + hi) / 2.0
}

fun calcAbsoluteHumidityGm3(tempC: Double, rhPercent: Double): Double {
    if (!tempC.isFinite() || !rhPercent.isFinite()) return Double.NaN
    val rh = rhPercent.coerceIn(0.0, 100.0)
    // Example: 20 °C and 50 % give eSat ≈ 23.4 hPa and e ≈ 11.7 hPa, so 216.7 · 11.7 / 293.15 ≈
    // 8.6 g/m³.
    val eSat = 6.112 * exp(17.67 * tempC / (tempC + 243.5))
    val e = eSat * (rh / 100.0)
    return (216.7 * (e / (tempC + 273.15)))
}

/** Pressure for dew point: measured P if selected (null when not valid), else standard 1013.25 hPa. */
fun dewPointPressureHpaOrNull(config: DerivedHygroConfig, valueAtRawIndex: (Int) -> Double): Double? {
    val pIdx = config.pressureRawIdx
    return if (pIdx != null) {
        val p = valueAtRawIndex(pIdx)
        // An invalid reading gives null here, whereas calcDewPointC falls back to standard
        // pressure.
        if (p.isFinite() && p > 0.0) p else null
    } else {
        STANDARD_ATMOSPHERIC_PRESSURE_HPA
    }
}

fun dewPointCalculationDescription(config: DerivedHygroConfig?, lang: AppLanguage): String {
    val key = if (config?.pressureRawIdx != null) {
        TrKey.REPORT_DEW_POINT_DESC_PRESSURE
    } else {
        TrKey.REPORT_DEW_POINT_DESC_STD
    }
    return I18n.string(lang, key)
}

private fun magnusSaturationPressureHpa(tempC: Double, a: Double = 17.62, b: Double = 243.12): Double =
    6.112 * exp((a * tempC) / (b + tempC))

private fun cipmEnhancementFactor(pressurePa: Double, tempC: Double): Double =
    1.00062 + 3.14e-8 * pressurePa + 5.6e-7 * tempC * tempC
