/*
 * Computes per-channel report statistics: min, max, mean, population standard deviation, threshold
 * violation counts and times, and mean kinetic temperature for temperature channels. compute takes
 * each row's value at a channel's index and pairs it with the threshold at the same index. It then
 * wraps the channel results with the row count, the period and device labels, using "—" when no
 * device is given.
 */
package com.garvimex.reports

import com.garvimex.device.Device
import com.garvimex.device.DeviceChannel
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

object StatisticsCalculator {

    fun compute(
        rows: List<DataRow>,
        channels: List<DeviceChannel>,
        periodSec: Int,
        hazardThresholds: List<HazardThreshold> = emptyList(),
        hasHazard: Boolean = false,
        device: Device? = null
    ): ReportStatistics {
        val chStats = channels.mapIndexed { idx, ch ->
            val vals = rows.mapNotNull { it.vals.getOrNull(idx) }
            computeChannel(ch, vals, periodSec,
                hazardThresholds.getOrNull(idx),
                isTemperature = ch.chType == DeviceChannel.Type.TEMPERATURE)
        }
        return ReportStatistics(
            channelStats   = chStats,
            totalRows      = rows.size,
            periodSec      = periodSec,
            deviceTypeTitle= device?.typeTitle ?: "—",
            serialNumber   = device?.serialNumber?.toString() ?: "—",
            deviceName     = device?.name ?: "—",
            hasHazard      = hasHazard
        )
    }

    private fun computeChannel(
        ch: DeviceChannel,
        vals: List<Double>,
        periodSec: Int,
        threshold: HazardThreshold?,
        isTemperature: Boolean
    ): ChannelStats {
        val finiteVals = vals.filter { it.isFinite() }
        // With no finite values, the channel gets zero counts and a null MKT, which avoids
        // dividing by zero.
        if (finiteVals.isEmpty()) return ChannelStats(ch, 0, 0.0, 0.0, 0.0, 0.0, null, 0, 0, 0L, 0L, periodSec)

        val lo = threshold?.lo
        val hi = threshold?.hi
        var vlLo = 0; var vlHi = 0
        var min = Double.MAX_VALUE; var max = -Double.MAX_VALUE
        var sum = 0.0; var sumSq = 0.0; var mktSum = 0.0

        finiteVals.forEach { v ->
            if (v < min) min = v
            if (v > max) max = v
            sum += v; sumSq += v * v
            if (isTemperature) {
                // This is the Arrhenius term with T in kelvin; Ea / R is about 10000 K.
                mktSum += exp(-Ea / (R * (v + 273.15)))
            }
            // The comparisons are strict, so a value equal to a bound is not counted.
            if (lo != null && v < lo) vlLo++
            if (hi != null && v > hi) vlHi++
        }
        val n = finiteVals.size

        val mean = sum / n
        // E[x²] − mean² can turn slightly negative through rounding, hence the clamp; e.g. values
        // 1 and 3 give 5 − 4 = 1, so std is 1.
        val variance: Double = sumSq / n - mean * mean
        val std: Double = sqrt(variance.coerceAtLeast(0.0))

        // Средняя кинетическая температура (°C)
        val mkt = if (isTemperature && mktSum > 0) {
            // Inverts the averaged term back to kelvin and then to °C; any exception thrown here
            // yields a null MKT.
            runCatching { -Ea / (R * ln(mktSum / n)) - 273.15 }.getOrNull()
        } else null

        return ChannelStats(
            channel          = ch,
            count            = n,
            min              = min,
            max              = max,
            mean             = mean,
            stdDev           = std,
            mkt              = mkt,
            violationsLo     = vlLo,
            violationsHi     = vlHi,
            violationTimeLo  = vlLo.toLong() * periodSec,
            violationTimeHi  = vlHi.toLong() * periodSec,
            periodSec        = periodSec
        )
    }

    private const val R  = 8.314
    private const val Ea = 83144.0
}
