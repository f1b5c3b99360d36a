/*
 * Switches hazard thresholds off with per-model level values, gives default threshold text, and
 * parses user text that may use a decimal comma.
 */
package com.garvimex.device

import kotlin.math.roundToInt

const val DEFAULT_HAZARD_SECONDS = 20

/**
 * RHT sets both level fields to 32768, 2PT and P set 0, and every other model sets 7024. The time
 * field is zeroed in all cases.
 */
fun DeviceConfig.disableHazardLower(type: DeviceType) {
    when (type) {
        DeviceType.ECLERK_M_RHT -> {
            hazardLvlLo = 32768
            hazardLvlLo2 = 32768
        }
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> hazardLvlLo = 0
        else -> hazardLvlLo = 7024
    }
    hazardTimeLo = 0
}

fun DeviceConfig.disableHazardUpper(type: DeviceType) {
    when (type) {
        DeviceType.ECLERK_M_RHT -> {
            hazardLvlHi = 32768
            hazardLvlHi2 = 32768
        }
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> hazardLvlHi = 0
        else -> hazardLvlHi = 7024
    }
    hazardTimeHi = 0
}

fun defaultHazardMainValue(type: DeviceType, lower: Boolean): String {
    return if (type == DeviceType.ECLERK_M_P) {
        if (lower) "700" else "800"
    } else {
        if (lower) "-30" else "50"
    }
}

fun defaultHazardRhValue(lower: Boolean): String = if (lower) "0" else "100"

fun parseHazardDouble(text: String): Double {
    // "12,5" becomes 12.5, and blank or unparsable text gives 0.0.
    val v = text.trim().replace(',', '.')
    return v.toDoubleOrNull() ?: 0.0
}

fun parseHazardSeconds(text: String): Int {
    val d = text.trim().replace(',', '.').toDoubleOrNull() ?: return 0
    // The value is rounded to whole seconds and negatives are clamped, so "2,6" gives 3 and "-4"
    // gives 0.
    return d.roundToInt().coerceAtLeast(0)
}
