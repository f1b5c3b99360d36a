/*
 * Draws a report chart in Compose: a legend row of channel swatches, units and threshold bounds
 * sits above a Canvas that plots every channel against row position. Each channel gets its own Y
 * range, built from its finite display values with 10% padding. The left axis is labelled from
 * channel 0's range; with two or more channels, the right axis is labelled from channel 1's range.
 * Rows are spaced evenly by index, not by time. Every raw value passes through rawValueAt,
 * isGapValue and chartValue. Gap runs become dashed lane lines, finite runs become solid paths
 * split at session changes, and markers show threshold crossings.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvimex.TrKey
import com.garvimex.LocalAppLanguage
import com.garvimex.t
import com.garvimex.chart.PlotPoint
import com.garvimex.chart.PlotStrokeCmd
import com.garvimex.chart.buildPlotStrokeCommands
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.localeRU
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.displayChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.reports.DataRow
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.reportPdfSessionBoundaryX
import com.garvimex.reports.violatesHazard
import com.garvimex.theme.ChartChannelColors
import com.garvimex.theme.DS

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * График отчёта с легендой каналов; тема задаётся параметром [isDark].
 */
@Composable
fun ReportChartCanvas(
    rows: List<DataRow>,
    channels: List<DeviceChannel>,
    thresholds: List<HazardThreshold?>,
    deviceType: DeviceType,
    /** Индексы raw-колонок `vals` для каждого из [channels]; при отсутствии индекса берётся номер канала. */
    rawChannelIndexes: List<Int>? = channels.indices.toList(),
    accentColor: Color = DS.channelColors.first(),
    isDark: Boolean,
    smoothCurves: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The revision state is passed into every channelColorAt call, and that function reads its
    // value. This ties the legend and the canvas to channel color changes.
    val chartColorRev = ChartDisplayPrefs.colorRevision
    val textMeasurer = rememberTextMeasurer()
    // This gray is the default color. Y-axis labels replace it with their channel's color, and
    // only the time labels keep it.
    val axisLabelStyle = TextStyle(
        color = androidx.compose.ui.graphics.Color(if (isDark) 0xFFAAAAAA else 0xFF666666),
        fontSize = 9.sp,
    )

    val appLang = LocalAppLanguage.current
    Column(modifier = modifier) {
        // Легенда
        Row(
            modifier = Modifier.padding(start = 72.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // With a single channel the legend uses accentColor; otherwise the color is resolved
            // from the channel's raw index, so the legend matches the plotted line.
            channels.forEachIndexed { ci, ch ->
                val chColor = if (channels.size == 1) accentColor else channelColorAt(rawChannelIndexes, chartColorRev, ci, ch)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(12.dp, 3.dp).background(chColor, RoundedCornerShape(2.dp)))
                    Text(
                        text = "${ch.chName} (${displayChannelUnit(deviceType, rawChannelIndexes?.getOrNull(ci) ?: ci, appLang)})",
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    val thr = thresholds.getOrNull(ci)
                    // The bounds label appears only when at least one bound exists. For example,
                    // lo = 2 and hi = 8.5 give the label text followed by "↓2.0 ↑8.5". When only
                    // hi is set, a leading space is left before the arrow.
                    if (thr != null && (thr.lo != null || thr.hi != null)) {
                        val lbl = buildString {
                            append(t(TrKey.REPORT_THRESHOLD_LABEL))
                            append(" ")
                            thr.lo?.let { append("↓%.1f".format(it)) }
                            thr.hi?.let { append(" ↑%.1f".format(it)) }
                        }
                        Text(
                            text = "($lbl)",
                            color = chColor.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Paddings are in pixels. The right side widens to 64 when a second channel needs room
            // for right-axis labels.
            val padL = 64f
            val padR = if (channels.size >= 2) 64f else 20f
            val padT = 12f
            val padB = 36f
            // Clamping to 1 keeps the background rect and the value-to-pixel math valid when the
            // canvas is smaller than its padding.
            val W = (size.width - padL - padR).coerceAtLeast(1f)
            val H = (size.height - padT - padB).coerceAtLeast(1f)
            val n = rows.size
            // With fewer than two rows nothing is drawn, not even the background. This also keeps
            // n - 1 at least 1 for every index-to-X division below.
            if (n < 2) return@Canvas

            val bgColor = if (isDark) androidx.compose.ui.graphics.Color(0xFF1A1A1A) else androidx.compose.ui.graphics.Color(0xFFF8F9FA)
            val gridColor = if (isDark) androidx.compose.ui.graphics.Color(0xFF333333) else androidx.compose.ui.graphics.Color(0xFFE5E7EB)

            drawRect(
                color = bgColor,
                topLeft = Offset(padL, padT),
                size = Size(W, H),
            )

            // The range is built from values read at position ci and converted for display; gaps
            // come back as NaN and are filtered out. For example, values 10..20 give pad 1 and
            // range 9..21. A flat 5 gives pad 0.01 and range 4.99..5.01. With no finite values the
            // range is 0..1.
            val yRanges = channels.indices.map { ci ->
                val vals = rows.map { chartValue(deviceType, rawChannelIndexes, ci, rawValueAt(it, ci)) }
                    .filter { it.isFinite() }
                if (vals.isEmpty()) 0.0 to 1.0 else {
                    val lo = vals.min()
                    val hi = vals.max()
                    val pad = (hi - lo).coerceAtLeast(0.1) * 0.1
                    (lo - pad) to (hi + pad)
                }
            }

            // Левая ось Y (канал 1)
            val gridLines = 5
            val (y0lo, y0hi) = yRanges.getOrElse(0) { 0.0 to 1.0 }
            // The loop runs six steps (0..5). Frac 0 is the bottom edge and frac 1 is the top.
            // Labels interpolate linearly: range 9..21 at i = 2 gives frac 0.4 and label "13.8".
            for (i in 0..gridLines) {
                val frac = i.toFloat() / gridLines
                val y = padT + H * (1f - frac)
                drawLine(gridColor, Offset(padL, y), Offset(padL + W, y), strokeWidth = 1f)
                val v = y0lo + (y0hi - y0lo) * frac
                val labelColor = if (channels.size == 1) accentColor else channels.getOrNull(0)?.let { channelColorAt(rawChannelIndexes, chartColorRev, 0, it) } ?: Color.Gray
                val lbl = textMeasurer.measure("%.1f".format(v), axisLabelStyle.copy(color = labelColor))
                drawText(lbl, topLeft = Offset(padL - lbl.size.width - 4f, y - lbl.size.height / 2f))
            }

            // Правая ось Y (канал 2)
            if (channels.size >= 2) {
                // The right axis only adds labels at the same heights. All grid lines come from
                // the left-axis loop.
                val (y1lo, y1hi) = yRanges.getOrElse(1) { 0.0 to 1.0 }
                for (i in 0..gridLines) {
                    val frac = i.toFloat() / gridLines
                    val y = padT + H * (1f - frac)
                    val v = y1lo + (y1hi - y1lo) * frac
                    val labelColor = channels.getOrNull(1)?.let { channelColorAt(rawChannelIndexes, chartColorRev, 1, it) } ?: Color.Gray
                    val lbl = textMeasurer.measure("%.1f".format(v), axisLabelStyle.copy(color = labelColor))
                    drawText(lbl, topLeft = Offset(padL + W + 5f, y - lbl.size.height / 2f))
                }
            }

            // X-ось меток времени
            val xLabels = 6
            for (i in 0..xLabels) {
                val frac = i.toFloat() / xLabels
                val x = padL + W * frac
                // The label shows the time of the row nearest the fraction, rounded down. For
                // example, n = 100 and i = 1 give (99 / 6) = 16.5, so row 16 is used. The time is
                // formatted in the system zone.
                val idx = ((n - 1) * frac).toInt().coerceIn(0, n - 1)
                val ts = rows[idx].time
                val tFmt = DateTimeFormatter.ofPattern("dd.MM HH:mm", localeRU).withZone(ZoneId.systemDefault())
                val s = tFmt.format(ts)
                val lbl = textMeasurer.measure(s, axisLabelStyle)
                drawText(lbl, topLeft = Offset(x - lbl.size.width / 2f, padT + H + 4f))
            }

            // Оси
            val axisColor = androidx.compose.ui.graphics.Color(0xFF888888)
            drawLine(axisColor, Offset(padL, padT), Offset(padL, padT + H), strokeWidth = 1.5f)
            drawLine(axisColor, Offset(padL, padT + H), Offset(padL + W, padT + H), strokeWidth = 1.5f)

            // Границы сессий — пунктирные вертикальные линии.
            val sessionLineColor = if (isDark)
                androidx.compose.ui.graphics.Color(0xFF71717A).copy(alpha = 0.55f)
            else
                androidx.compose.ui.graphics.Color(0xFF6B7280).copy(alpha = 0.5f)
            val sessionDashEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
            // The lambda maps a row index to X with the same formula as idxToX, so each dashed
            // boundary lines up with the plotted points.
            val sessionXs = reportPdfSessionBoundaryX(rows) { idx ->
                padL + W * idx / (n - 1).coerceAtLeast(1)
            }
            for (x in sessionXs) {
                drawLine(
                    color = sessionLineColor,
                    start = Offset(x, padT),
                    end = Offset(x, padT + H),
                    strokeWidth = 1f,
                    pathEffect = sessionDashEffect,
                )
            }

            // Gap lines are shifted into one lane per channel so they stay apart when channel
            // midpoints coincide. With three channels, the offsets are -11, 0 and +11 px for ci 0,
            // 1 and 2.
            val gapLanes = channels.size.coerceAtLeast(1)
            val gapLaneStepPx = 11f

            // Линии каналов
            fun valueToY(yLo: Double, yRange: Double, v: Double): Float =
                (padT + H * (1.0 - (v - yLo) / yRange)).toFloat().coerceIn(padT, padT + H)

            for ((ci, ch) in channels.withIndex()) {
                val chColor = if (channels.size == 1) accentColor else channelColorAt(rawChannelIndexes, chartColorRev, ci, ch)
                val gapColor = reportChartGapDashColor(chColor, isDark)
                val (yLo, yHi) = yRanges.getOrElse(ci) { 0.0 to 1.0 }
                // The floor keeps valueToY from dividing by zero.
                val yRange = (yHi - yLo).coerceAtLeast(1e-9)
                val thr = thresholds.getOrNull(ci)

                // Пороговые линии
                if (thr != null) {
                    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 4f))
                    thr.lo?.let { lo ->
                        val ty = valueToY(yLo, yRange, lo)
                        drawLine(chColor.copy(alpha = 0.6f), Offset(padL, ty), Offset(padL + W, ty), strokeWidth = 1.5f, pathEffect = dashEffect)
                    }
                    thr.hi?.let { hi ->
                        val ty = valueToY(yLo, yRange, hi)
                        drawLine(chColor.copy(alpha = 0.6f), Offset(padL, ty), Offset(padL + W, ty), strokeWidth = 1.5f, pathEffect = dashEffect)
                    }
                }

                val gapDash = PathEffect.dashPathEffect(floatArrayOf(10f, 6f))
                val solidStroke = Stroke(width = 2f)
                val finiteVals = rows.map { chartValue(deviceType, rawChannelIndexes, ci, rawValueAt(it, ci)) }
                    .filter { it.isFinite() }
                // The gap lane is centered on the midpoint of the channel's finite values; values
                // 10..20 give 15. With no finite values it falls back to the range midpoint.
                val gapYData = if (finiteVals.isEmpty()) (yLo + yHi) / 2.0 else (finiteVals.min() + finiteVals.max()) / 2.0
                val gapY = valueToY(yLo, yRange, gapYData) + (ci - (gapLanes - 1) / 2f) * gapLaneStepPx

                // Each pass consumes either a whole gap run or one plotted segment. Because of
                // that, idx always advances and the loop ends at n.
                var idx = 0
                while (idx < n) {
                    val raw = rawValueAt(rows[idx], ci)
                    if (isGapValue(deviceType, raw)) {
                        val start = idx
                        // This loop extends the run over consecutive gap rows. A one-row gap gives
                        // start == end and a zero-length dashed line.
                        while (idx < n && isGapValue(deviceType, rawValueAt(rows[idx], ci))) idx++
                        val end = idx - 1
                        if (end >= start) {
                            drawLine(
                                color = gapColor,
                                start = Offset(idxToX(padL, W, n, start), gapY),
                                end = Offset(idxToX(padL, W, n, end), gapY),
                                strokeWidth = 2f,
                                pathEffect = gapDash,
                            )
                        }
                        continue
                    }

                    // The first row here is known to be a non-gap row, and the session check is
                    // skipped while the segment is empty. So each segment gets at least one point.
                    val segment = ArrayList<PlotPoint>(32)
                    while (idx < n) {
                        val vv = rawValueAt(rows[idx], ci)
                        if (isGapValue(deviceType, vv)) break
                        // A session change ends the segment without advancing idx. The next pass
                        // then starts a new path at that row, so lines never join across sessions.
                        if (segment.isNotEmpty() && sessionBreakBetween(rows, idx - 1, idx)) break
                        val displayVal = chartValue(deviceType, rawChannelIndexes, ci, vv)
                        segment.add(PlotPoint(idxToX(padL, W, n, idx), valueToY(yLo, yRange, displayVal)))
                        idx++
                    }
                    if (segment.isNotEmpty()) {
                        val linePath = Path()
                        // The segment's points are turned into move, line or cubic commands, with
                        // curve smoothing controlled by smoothCurves. Each command is replayed
                        // onto a Compose Path.
                        buildPlotStrokeCommands(segment, smoothCurves).forEach { cmd ->
                            when (cmd) {
                                is PlotStrokeCmd.MoveTo -> linePath.moveTo(cmd.x, cmd.y)
                                is PlotStrokeCmd.LineTo -> linePath.lineTo(cmd.x, cmd.y)
                                is PlotStrokeCmd.CubicTo -> linePath.cubicTo(cmd.x1, cmd.y1, cmd.x2, cmd.y2, cmd.x, cmd.y)
                            }
                        }
                        drawPath(linePath, color = chColor, style = solidStroke)
                    }
                }

                // Тревожные точки — маркеры там, где переходит через граничный порог
                if (thr != null && (thr.lo != null || thr.hi != null)) {
                    // For each non-gap row, the nearest earlier non-gap row with the same
                    // sessionNo is found by scanning backwards. A marker is drawn when
                    // violatesHazard gives different results for the two values, so crossings are
                    // marked in both directions. The first row of each session is never marked.
                    rows.forEachIndexed { idx, row ->
                        val raw = rawValueAt(row, ci)
                        if (isGapValue(deviceType, raw)) return@forEachIndexed
                        val v = chartValue(deviceType, rawChannelIndexes, ci, raw)
                        val prevIdx = (idx - 1 downTo 0).firstOrNull { i ->
                            val prev = rawValueAt(rows[i], ci)
                            !isGapValue(deviceType, prev) && rows[i].sessionNo == row.sessionNo
                        } ?: -1
                        if (prevIdx >= 0) {
                            val prev = chartValue(deviceType, rawChannelIndexes, ci, rawValueAt(rows[prevIdx], ci))
                            // The previous value is checked with isFinite. The current value v is
                            // not checked here.
                            if (prev.isFinite() && violatesHazard(thr, v) != violatesHazard(thr, prev)) {
                                val x = idxToX(padL, W, n, idx)
                                val y = valueToY(yLo, yRange, v)
                                // Each marker has three layers: a white halo of radius 7, a
                                // channel-colored ring of radius 6, and a translucent center dot
                                // of radius 3.
                                drawCircle(androidx.compose.ui.graphics.Color.White, 7f, Offset(x, y))
                                drawCircle(chColor, 6f, Offset(x, y), style = Stroke(2.5f))
                                drawCircle(chColor.copy(alpha = 0.35f), 3f, Offset(x, y))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A row with fewer values than ci + 1 yields NaN, which isGapValue treats as a gap.
 */
private fun rawValueAt(row: DataRow, ci: Int): Double =
    row.vals.getOrElse(ci) { Double.NaN }

/**
 * A value is a gap when it is NaN or when isChannelNA flags it for this device type.
 */
private fun isGapValue(deviceType: DeviceType, raw: Double): Boolean =
    raw.isNaN() || isChannelNA(raw, deviceType)

private fun chartValue(
    deviceType: DeviceType,
    rawChannelIndexes: List<Int>?,
    ci: Int,
    raw: Double,
): Double {
    // Gaps return NaN, so callers that filter with isFinite drop them from ranges and midpoints.
    if (isGapValue(deviceType, raw)) return Double.NaN
    // This uses the same fallback to the position ci as the legend's unit lookup.
    val rawIdx = rawChannelIndexes?.getOrNull(ci) ?: ci
    return displayChannelValue(raw, deviceType, rawIdx)
}

/**
 * Resolves a channel's color from its raw index, or from its position when no index is available.
 * Calls from the legend and from the canvas use the same arguments, so both get the same color.
 */
private fun channelColorAt(
    rawChannelIndexes: List<Int>?,
    chartColorRev: MutableIntState,
    idx: Int,
    ch: DeviceChannel,
): Color {
    // Чтение ревизии подписывает вызывающий код на смену цветов каналов.
    chartColorRev.intValue
    // The index fallback matches chartValue, so colors and values are keyed the same way.
    val raw = rawChannelIndexes?.getOrNull(idx) ?: idx
    return ChartChannelColors.resolveForDeviceChannel(raw, ch)
}

/**
 * Spreads indexes 0..n-1 evenly across the plot width W. For example, padL 64, W 500, n 11 and idx
 * 5 give 64 + 2500 / 10 = 314. The divisor is floored at 1, so n = 1 places index 0 at padL.
 */
internal fun idxToX(padL: Float, W: Float, n: Int, idx: Int): Float =
    padL + W * idx / (n - 1).coerceAtLeast(1)

/**
 * The result is true only for a valid earlier index whose row has a different sessionNo. Row 0 and
 * equal sessions never count as breaks.
 */
private fun sessionBreakBetween(rows: List<DataRow>, prevIdx: Int, idx: Int): Boolean =
    prevIdx >= 0 && idx > prevIdx && rows[idx].sessionNo != rows[prevIdx].sessionNo
