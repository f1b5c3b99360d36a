/*
 * Turns polled live points into chart and report DeviceData, display channels and colors, and
 * checks threshold filters against those points to build a status line. Points are first capped at
 * the number of measures the device memory could hold, keeping the newest, and then packed into
 * per-channel arrays tied to a synthetic session. countLiveViolations and
 * computeLiveViolationDurationSec both rely on isOnlineLivePointViolating, which pairs each filter
 * column with a raw channel index taken from uiEntries. buildOnlineThresholdStatusLine then turns
 * the count and the duration into a localized line.
 */
package com.garvimex.online.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvimex.ChannelChartSettings
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.Device
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.data.syntheticSessionForOnlineChart
import com.garvimex.device.isChannelNA
import com.garvimex.device.rawChannelValueFromDisplay
import com.garvimex.online.onlineDisplayValue
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.theme.ChartChannelColors
import java.time.Instant

/**
 * Passes the whole raw value array, the channel's raw index and its derived flags to
 * onlineDisplayValue, so the result for a derived channel can depend on derivedCfg.
 */
fun onlineChannelDisplayValue(
    point: OnlineLivePoint,
    channel: OnlineDisplayChannel,
    devType: DeviceType,
    derivedCfg: DerivedHygroConfig?,
): Double = onlineDisplayValue(
    point.values,
    channel.rawDeviceChannelIndex,
    devType,
    derivedCfg,
    channel.isDerived,
    channel.derivedKind,
)

fun onlineChannelAccentColor(
    ch: OnlineDisplayChannel,
    settings: List<ChannelChartSettings>,
): Color {
    // Looks first at the settings entry in the channel's series position, whatever channel it
    // holds. Only when that position is missing does it search for the same raw index with a short
    // name that matches ignoring case. With neither, the channel keeps its own color.
    val s = settings.getOrNull(ch.dataSeriesIndex)
        ?: settings.firstOrNull {
            it.deviceRawChannelIndex == ch.rawDeviceChannelIndex &&
                it.chartShortName.equals(ch.chartShortName, ignoreCase = true)
        }
    return if (s != null) ChartChannelColors.resolveForSettings(s) else ch.color
}

/**
 * Produces one display channel per settings entry, in the same order, so display index equals
 * settings position.
 */
fun onlineDisplayChannelsFromSettings(
    settings: List<ChannelChartSettings>,
    deviceType: DeviceType,
): List<OnlineDisplayChannel> = settings.map { s ->
    val sn = s.chartShortName?.trim().orEmpty()
    // A negative raw index marks a derived channel, meaning one with no device column of its own.
    val isDer = s.deviceRawChannelIndex < 0
    // The short names "AH" and "Td" match ignoring case. Any other derived channel gets a null
    // kind.
    val derKind = when {
        sn.equals("AH", ignoreCase = true) -> "ah"
        sn.equals("Td", ignoreCase = true) -> "td"
        else -> null
    }
    // getOrNull returns null for negative or out-of-range indices, so derived entries never read a
    // device channel.
    val past = deviceType.channels.getOrNull(s.deviceRawChannelIndex)
    // Derived "ah" is typed WETNESS and every other derived channel TEMPERATURE. A real channel
    // whose index is outside the device list gets NONE.
    val channelType = if (isDer) {
        if (derKind == "ah") DeviceChannel.Type.WETNESS
        else DeviceChannel.Type.TEMPERATURE
    } else {
        past?.chType ?: DeviceChannel.Type.NONE
    }
    // A blank short name falls back to the full name.
    OnlineDisplayChannel(
        dataSeriesIndex = s.dataSeriesIndex,
        rawDeviceChannelIndex = s.deviceRawChannelIndex,
        name = s.name,
        chartShortName = if (sn.isEmpty()) s.name else sn,
        unit = s.unit,
        type = channelType,
        color = s.color,
        isDerived = isDer,
        derivedKind = derKind,
    )
}

fun truncateOnlinePointsForChart(device: Device, points: List<OnlineLivePoint>): List<OnlineLivePoint> {
    // Each measure takes 2 bytes per channel, with at least one channel. For 4 channels and
    // memorySize 8000 that is 8 bytes, so the cap is 7999 / 8 = 999 points. Memory is floored to
    // two measures plus 2, so the cap is never below 2.
    val measureBytes = (2 * maxOf(1, device.type.channelsNumber)).toLong().coerceAtLeast(1L)
    val mem = device.type.memorySize.coerceAtLeast(measureBytes * 2 + 2)
    val maxMeasures = ((mem - 1) / measureBytes).toInt().coerceAtLeast(2)
    // takeLast keeps the most recent points only when the list is in time order.
    return if (points.size <= maxMeasures) points else points.takeLast(maxMeasures)
}

/**
 * Report variant: the cap arithmetic repeats truncateOnlinePointsForChart, but the arrays hold raw
 * values per device channel, and the session carries each point's own timestamp.
 */
fun buildOnlineReportDeviceData(
    device: Device,
    points: List<OnlineLivePoint>,
    pollIntervalSec: Int,
): DeviceData? {
    // At least two points are needed for a series, otherwise the result is null.
    if (points.size < 2) return null
    val devType = device.type
    val nc = devType.channels.size
    if (nc == 0) return null
    val chDev = maxOf(1, devType.channelsNumber)
    val measureBytes = (2 * chDev).toLong().coerceAtLeast(1L)
    val mem = devType.memorySize.coerceAtLeast(measureBytes * 2 + 2)
    val maxMeasures = ((mem - 1) / measureBytes).toInt().coerceAtLeast(2)
    val pts = if (points.size <= maxMeasures) points else points.takeLast(maxMeasures)
    val n = pts.size
    val timestamps = LongArray(n) { pts[it].time }
    // End byte offset of n measures: for n = 3 and 8-byte measures it is 23.
    val end = n.toLong() * measureBytes - 1
    val synthetic = SessionInfo(0, end, 0, devType, pollIntervalSec.coerceAtLeast(1), timestamps)
    val data = List(nc) { ch ->
        DoubleArray(n) { i ->
            val vals = pts[i].values
            // A point with fewer values than the device has channels yields NaN for the missing
            // ones.
            if (ch in vals.indices) vals[ch] else Double.NaN
        }
    }
    return DeviceData.onlineSnapshot(devType, synthetic, data)
}

/**
 * Chart variant: one array per display channel in display order, filled through
 * onlineChannelDisplayValue. The session is built from the start time, the poll interval and the
 * count, so point spacing is taken as uniform.
 */
fun buildOnlineDeviceData(
    device: Device,
    points: List<OnlineLivePoint>,
    pollIntervalSec: Int,
    displayChannels: List<OnlineDisplayChannel>,
    derivedCfg: DerivedHygroConfig?,
): DeviceData? {
    if (points.size < 2) return null
    val pts = truncateOnlinePointsForChart(device, points)
    val n = pts.size
    val devType = device.type
    val nc = displayChannels.size
    if (nc == 0) return null
    val data = List(nc) { ch ->
        DoubleArray(n) { i ->
            onlineChannelDisplayValue(pts[i], displayChannels[ch], devType, derivedCfg)
        }
    }
    // The point time is read as epoch milliseconds.
    val t0Sec = instantToDeviceEpochSeconds(Instant.ofEpochMilli(pts.first().time))
    val synthetic =
        syntheticSessionForOnlineChart(devType, pollIntervalSec.coerceAtLeast(1), t0Sec, n)
    return DeviceData.onlineSnapshot(devType, synthetic, data)
}

fun measureLineWidthDp(
    measurer: TextMeasurer,
    text: String,
    style: androidx.compose.ui.text.TextStyle,
    density: Density,
    horizontalPad: Dp = 16.dp,
): Dp {
    val r = measurer.measure(text, style)
    // Converts the measured pixel width to dp before the padding is added.
    val w = with(density) { r.size.width.toDp() }
    return w + horizontalPad
}

/**
 * Russian plural forms: 11–14 take "точек", a last digit of 1 takes "точка" and 2–4 take "точки".
 * So 21 gives "точка", 112 gives "точек" and 23 gives "точки".
 */
fun pointsInTableLabel(n: Int, lang: AppLanguage): String {
    if (lang == AppLanguage.EN) return if (n == 1) "$n point" else "$n points"
    val mod100 = n % 100
    val mod10 = n % 10
    val word = when {
        mod100 in 11..14 -> "точек"
        mod10 == 1 -> "точка"
        mod10 in 2..4 -> "точки"
        else -> "точек"
    }
    return "$n $word"
}

/**
 * 3725 s gives "1 h 2 min 5 s", 3605 s gives "1 h 0 min 5 s" and 65 s gives "1 min 5 s". Minutes
 * appear whenever hours do.
 */
fun formatViolationDuration(lang: AppLanguage, seconds: Long): String {
    if (seconds <= 0L) return if (lang == AppLanguage.EN) "0 s" else "0 с"
    val h = seconds / 3600L
    val m = (seconds % 3600L) / 60L
    val s = seconds % 60L
    val sb = StringBuilder()
    if (lang == AppLanguage.EN) {
        if (h > 0L) sb.append(h).append(" h ")
        if (h > 0L || m > 0L) sb.append(m).append(" min ")
        sb.append(s).append(" s")
    } else {
        if (h > 0L) sb.append(h).append(" ч ")
        if (h > 0L || m > 0L) sb.append(m).append(" мин ")
        sb.append(s).append(" с")
    }
    return sb.toString().trim()
}

fun isOnlineLivePointViolating(
    pt: OnlineLivePoint,
    uiEntries: List<Pair<Int, DeviceChannel>>,
    devType: DeviceType,
    filters: List<ChannelFilter>,
): Boolean {
    if (filters.none { it.enabled }) return false
    for (colIdx in uiEntries.indices) {
        // Filters are matched to uiEntries by column position. Columns without a filter are
        // skipped, and extra filters are never checked.
        val f = filters.getOrNull(colIdx) ?: continue
        if (!f.enabled) continue
        val rawIdx = uiEntries[colIdx].first
        // A missing value becomes NaN, which never counts as a violation.
        val raw = pt.values.getOrElse(rawIdx) { Double.NaN }
        if (channelValueViolatesFilter(raw, rawIdx, colIdx, devType, filters)) return true
    }
    return false
}

fun channelValueViolatesFilter(
    value: Double,
    rawChannelIdx: Int,
    filterIdx: Int,
    devType: DeviceType,
    filters: List<ChannelFilter>,
): Boolean {
    val f = filters.getOrNull(filterIdx) ?: return false
    if (!f.enabled) return false
    // NaN, infinite and device-NA values never violate.
    if (!value.isFinite() || isChannelNA(value, devType)) return false
    // Bounds are given in display units and are converted to raw units for this channel, so the
    // comparison happens in raw device units.
    val minRaw = f.minValue?.let { rawChannelValueFromDisplay(it, devType, rawChannelIdx) }
    val maxRaw = f.maxValue?.let { rawChannelValueFromDisplay(it, devType, rawChannelIdx) }
    // Bounds are inclusive: a value equal to min or max passes.
    minRaw?.let { if (value < it) return true }
    maxRaw?.let { if (value > it) return true }
    return false
}

/**
 * Длительность «в режиме превышения» по длительности интервалов между опросами (дельты шага),
 * а не по числу точек таблицы. Интервал, опирающийся на точку с нарушением, считается нарушением.
 */
fun computeLiveViolationDurationSec(
    points: List<OnlineLivePoint>,
    uiEntries: List<Pair<Int, DeviceChannel>>,
    devType: DeviceType,
    filters: List<ChannelFilter>,
    pollIntervalSec: Int,
): Long {
    if (filters.none { it.enabled }) return 0L
    if (points.isEmpty()) return 0L
    // Sorting makes each gap run forward in time, whatever order the input list has.
    val sorted = points.sortedBy { it.time }
    val pollMs = pollIntervalSec.coerceAtLeast(1) * 1000L
    var totalMs = 0L
    for (i in sorted.indices) {
        val pt = sorted[i]
        if (isOnlineLivePointViolating(pt, uiEntries, devType, filters)) {
            // A violating point adds the gap to the next point, clamped between 0 and 86400 poll
            // intervals. The last point adds one poll interval. With a 10 s poll, times 0, 10000
            // and 25000 ms, and the first and last points violating, the total is 10000 + 10000 =
            // 20 s.
            val dt = if (i < sorted.lastIndex) {
                (sorted[i + 1].time - sorted[i].time)
                    .coerceIn(0L, pollMs * 86400)
            } else {
                pollMs
            }
            totalMs += dt
        }
    }
    // Integer division drops leftover milliseconds.
    return (totalMs / 1000L).coerceAtLeast(0L)
}

fun buildOnlineThresholdStatusLine(
    filters: List<ChannelFilter>,
    violationPointCount: Int,
    violationDurationSec: Long,
    lang: AppLanguage,
): String? {
    // No enabled filter gives null, so no line is shown. Enabled filters without any min or max
    // give the no-bounds message. Zero violations give the clear message.
    if (filters.none { it.enabled }) return null
    val hasBounds = filters.any { it.enabled && (it.minValue != null || it.maxValue != null) }
    if (!hasBounds) return I18n.string(lang, TrKey.ONLINE_THR_NO_BOUNDS)
    if (violationPointCount == 0) return I18n.string(lang, TrKey.ONLINE_THR_CLEAR)
    val pointsPart = pointsInTableLabel(violationPointCount, lang)
    val durPart = formatViolationDuration(lang, violationDurationSec)
    return I18n.string(lang, TrKey.ONLINE_THR_VIOLATIONS, pointsPart, durPart)
}

fun countLiveViolations(
    points: List<OnlineLivePoint>,
    uiEntries: List<Pair<Int, DeviceChannel>>,
    devType: DeviceType,
    filters: List<ChannelFilter>,
): Int {
    // Counts points with the same per-point check that the duration uses, so the two figures agree
    // on which points violate.
    if (filters.none { it.enabled }) return 0
    return points.count { pt ->
        isOnlineLivePointViolating(pt, uiEntries, devType, filters)
    }
}
