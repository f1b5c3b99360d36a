/*
 * Turns device sessions into report rows and checks readings against hazard bounds. collectRows
 * walks the selected sessions measure by measure, keeps those inside an optional time window, and
 * emits one DataRow per measure with one value per channel. Missing or NA readings become NaN.
 * collectRowsAsync runs the same work on the Default dispatcher, and violatesHazard tests a single
 * value.
 */
package com.garvimex.reports

import com.garvimex.common.parseDateTimeFlexible
import com.garvimex.device.data.DeviceData
import com.garvimex.device.isChannelNA
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun collectRows(deviceData: DeviceData, settings: ReportSettings): List<DataRow> {
    // A bound applies only when filtering is enabled and its text is non-blank; null leaves that
    // side open.
    val from = if (settings.timeFilterEnabled && settings.timeFrom.isNotBlank()) parseDateTimeFlexible(settings.timeFrom) else null
    val to = if (settings.timeFilterEnabled && settings.timeTo.isNotBlank()) parseDateTimeFlexible(settings.timeTo) else null
    val result = mutableListOf<DataRow>()

    // An empty or missing selection means all sessions are included
    val selectedIndexes = settings.selectedSessionIndexes
    deviceData.sessions.forEachIndexed { sIdx, s ->
        if (!selectedIndexes.isNullOrEmpty() && sIdx !in selectedIndexes) return@forEachIndexed
        // Sessions without an entry in the data map produce no rows.
        val sessionData = deviceData.data[s] ?: return@forEachIndexed

        for (i in 0 until s.measuresCount.toInt()) {
            val dt = s.dateTimeForMeasureIndex(i)
            // Both bounds are inclusive to the second, so a measure within the second of from or
            // to is kept.
            if (from != null && dt.isBefore(from)) continue
            // If to is 10:00:05, a measure at 10:00:05.7 truncates to 10:00:05, is not after it,
            // and is kept.
            if (to != null && dt.truncatedTo(ChronoUnit.SECONDS).isAfter(to)) continue

            val channels = sessionData.map { arr ->
                var v = arr.getOrElse(i) { Double.NaN }
                if (isChannelNA(v, deviceData.deviceType)) v = Double.NaN
                v
            }
            val rawRow = DataRow(deviceData.catalogSessionNumber(s), dt, channels)
            result.add(rawRow)
        }
    }
    return result
}

suspend fun collectRowsAsync(deviceData: DeviceData, settings: ReportSettings): List<DataRow> =
    withContext(Dispatchers.Default) { collectRows(deviceData, settings) }

fun violatesHazard(threshold: HazardThreshold?, v: Double): Boolean {
    // NaN never counts as a violation, including readings mapped to NaN as NA.
    if (v.isNaN()) return false
    if (threshold == null) return false
    val lo = threshold.lo
    val hi = threshold.hi
    // The comparisons are strict: with hi = 50, a value of 50 passes and 50.1 violates.
    val violatesLo = lo != null && v < lo
    val violatesHi = hi != null && v > hi
    return violatesLo || violatesHi
}
