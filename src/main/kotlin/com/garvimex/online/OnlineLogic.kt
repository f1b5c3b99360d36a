/*
 * Turns one live sample array into the number shown for a channel: either a raw reading at its
 * index, or absolute humidity or dew point computed from the temperature and humidity indices in
 * the config. An out-of-range index, a non-finite or not-available reading, a missing config or an
 * unknown kind gives NaN.
 */
package com.garvimex.online

import com.garvimex.device.DeviceType
import com.garvimex.device.isChannelNA
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.calcDewPointC
import com.garvimex.reports.dewPointPressureHpaOrNull
import kotlin.math.abs

fun onlineDisplayValue(values: DoubleArray, rawDeviceChannelIndex: Int, devType: DeviceType, derivedCfg: DerivedHygroConfig?, isDerived: Boolean, derivedKind: String?): Double {
    return if (!isDerived) {
        val v = if (rawDeviceChannelIndex in values.indices) values[rawDeviceChannelIndex] else Double.NaN
        // abs(v) > MAX_VALUE is true only for infinities, so they become NaN.
        if (abs(v) > Double.MAX_VALUE || isChannelNA(v, devType)) Double.NaN else v
    } else {
        val cfg = derivedCfg ?: return Double.NaN
        val t = if (cfg.tempRawIdx in values.indices) values[cfg.tempRawIdx] else Double.NaN
        val rh = if (cfg.rhRawIdx in values.indices) values[cfg.rhRawIdx] else Double.NaN
        if (!t.isFinite() || !rh.isFinite() || isChannelNA(t, devType) || isChannelNA(rh, devType)) Double.NaN else {
            when (derivedKind) {
                "ah" -> calcAbsoluteHumidityGm3(t, rh)
                "td" -> {
                    // If the pressure helper returns null, the whole function returns NaN;
                    // out-of-range indices reach it as NaN.
                    val p = dewPointPressureHpaOrNull(cfg) { idx -> if (idx in values.indices) values[idx] else Double.NaN } ?: return Double.NaN
                    calcDewPointC(t, rh, p)
                }
                else -> Double.NaN
            }
        }
    }
}
