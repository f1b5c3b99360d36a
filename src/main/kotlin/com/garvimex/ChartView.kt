/*
 * Draws a multi-channel time-series line chart on a Compose Canvas from a ChartState: grid lines,
 * up to three Y axes, time labels, legend chips, the data paths, dashed threshold lines with
 * crossing markers, dashed runs for samples flagged in channelNaFromDevice, session separators and
 * a cursor readout. The composable first works out the visible channel list, the right padding and
 * the time format. It then installs a pointer handler, awaitChartPointerEvents, which is restarted
 * when its keys change. Finally it paints everything in one draw pass. Horizontal mapping uses the
 * normalized window viewStart/viewRange over pointCount samples, and vertical mapping uses
 * channelYRange and plotYScale for each channel. The draw order puts the background, grid and
 * labels first, then the clipped data, then the session lines, and the cursor on top.
 */
package com.garvimex

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.garvimex.chart.PlotPoint
import com.garvimex.chart.PlotStrokeCmd
import com.garvimex.chart.buildPlotStrokeCommands
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.localeRU
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil

/**
 * Colour of the dashed run drawn where a channel's gap mask is set, with a separate variant for
 * dark and light themes.
 */
private fun chartGapDashColor(isDark: Boolean): Color =
    if (isDark) Color(0xFFA1A1AA).copy(alpha = 0.92f)
    else Color(0xFF64748B).copy(alpha = 0.88f)

/**
 * Colour of the cursor's dashed vertical line: the same base colour in both themes, with only the
 * alpha differing.
 */
private fun chartCursorVLineColor(isDark: Boolean): Color =
    if (isDark) Color(0xFF94A3B8).copy(alpha = 0.50f)
    else Color(0xFF94A3B8).copy(alpha = 0.42f)

/**
 * Takes the state and an enabled flag and returns the receiver modifier itself, so chaining it
 * leaves the modifier chain as it was.
 */
fun Modifier.chartSplitSharedCursorHost(
    state: ChartState,
    enabled: Boolean = true,
): Modifier = this

/**
 * visibleChannels limits drawing to those channel indices, and null means every channel.
 * onLayoutCoords, when given, is attached through onGloballyPositioned.
 */
@Composable
fun EclerkLineChart(
    state: ChartState,
    modifier: Modifier = Modifier,
    visibleChannels: Set<Int>? = null,
    sharedCursor: Boolean = false,
    /** Получает координаты холста после размещения. */
    onLayoutCoords: ((LayoutCoordinates) -> Unit)? = null,
) {
    // With fewer than two points or no sessions the composable emits nothing, so no canvas takes
    // space and no pointer handling is installed.
    if (state.pointCount < 2 || state.sessions.isEmpty()) return

    val selectedSessions = state.selectedSessionIndexes.toList()
    // Keeps channel indices in ascending order and drops any index in the set that is outside
    // state.channels. For example, with four channels and visibleChannels {3, 1, 7} the result is
    // [1, 3]. The list is recomputed when the state, the set or the selected sessions change.
    val visChannels = remember(state, visibleChannels, selectedSessions) {
        if (visibleChannels != null) {
            state.channels.indices.filter { it in visibleChannels }
        } else {
            state.channels.indices.toList()
        }
    }
    // Every requested index lies outside the channel list, so there is nothing to draw.
    if (visChannels.isEmpty()) return

    val isDark = LocalThemeIsDark.current.value

    // Ключ для перезапуска обработки касаний при смене настроек порогов
    val thresholdInvalidationKey = state.channelSettings.joinToString("|") { s ->
        "${s.thresholdsOn};${s.thresholdsFitYScale};${s.threshMinText};${s.threshMaxText}"
    }

    // Ось Y первого видимого канала
    val ch0Idx = visChannels.first()
    // The second visible channel owns the right Y axis. This is null when only one channel is
    // visible.
    val ch1Idx = visChannels.getOrNull(1)

    val textMeasurer = rememberTextMeasurer()
    // Remembered per axis text size and theme. Per-axis colours are applied later with copy().
    val axisStyle = remember(state.axisTextSizeSp, isDark) {
        TextStyle(color = DS.chartAxisTick(isDark), fontSize = state.axisTextSizeSp.sp)
    }
    // White cursor text is drawn on chips filled with the channel colour, so it stays readable
    // whatever the channel colour is.
    val cursorValueStyle = TextStyle(color = Color.White, fontSize = state.cursorTextSizeSp.sp)

    // Для тач-свайпа
    val lastDragX = remember(state) { mutableStateOf<Float?>(null) }

    val appLang = LocalAppLanguage.current
    // Collected as state so that a change in the display-unit preferences recomposes the chart.
    // The bare read below keeps the value in use.
    val displayUnitsEpoch by DisplayUnitsPrefs.version.collectAsState(initial = 0L)
    // Чтение подписывает график на перерисовку при смене единиц отображения
    displayUnitsEpoch
    // Localized title drawn under the time axis.
    val axisTimeLabel = I18n.string(appLang, TrKey.CHART_AXIS_TIME)

    // Правый отступ под доп. ось Y третьего канала (>2 канала)
    val secondRightAxisIdx = visChannels.drop(2).firstOrNull()
    // A third visible channel gets its own labels further right, which needs the widest padding.
    val showSecondRight = secondRightAxisIdx != null
    // With three or more channels the padding is 128, with two it is 70 and with one it is 24. The
    // same value is passed to the pointer handler so hit-testing uses the same plot width as
    // drawing.
    val rightPadBase = if (showSecondRight) PAD_RIGHT_MULTI else if (ch1Idx != null) PAD_RIGHT_DUAL else PAD_RIGHT_SINGLE

    // Умная шкала времени: диапазон видимых секунд → формат
    fun smartTimeFmt(totalSec: Long): String = when {
        // Thresholds are in visible seconds. For example, 3 hours is 10 800 s, which is above 7
        // 200 and at most 172 800, so the labels use "dd HH:mm".
        totalSec <= 600L   -> "HH:mm:ss"    // ≤10 мин
        totalSec <= 7_200L -> "HH:mm"       // ≤2 ч
        totalSec <= 172_800 -> "dd HH:mm"   // ≤2 сут
        else               -> "dd.MM"       // длинные диапазоны
    }
    // The state's total seconds scaled by the visible fraction. For example, 86 400 s at viewRange
    // 0.25 gives 21 600 s. The result is at least 1.
    val visSec = (state.visibleTotalSeconds() * state.viewRange).toLong().coerceAtLeast(1)
    val timeFmt = smartTimeFmt(visSec)

    val canvasModifier = modifier
        .then(if (onLayoutCoords != null) Modifier.onGloballyPositioned(onLayoutCoords) else Modifier)
        .pointerInput(state, state.data, state.pointCount, thresholdInvalidationKey, visChannels, rightPadBase) {
            awaitPointerEventScope { awaitChartPointerEvents(rightPadBase, state, visChannels, lastDragX) }
        }

    // All geometry below is recomputed on every draw from the current canvas size.
    Canvas(modifier = canvasModifier) {
        val w = size.width
        val h = size.height
        val padL = PAD_LEFT
        val padT = PAD_TOP
        val padB = PAD_BOTTOM
        val padR = rightPadBase
        // The plot area is the canvas minus the paddings. It is clamped to at least 1 px so the
        // later divisions by plotW and plotH never see zero or negative sizes on a tiny canvas.
        val plotW = (w - padL - padR).coerceAtLeast(1f)
        val plotH = (h - padT - padB).coerceAtLeast(1f)
        // n - 1 is used as a divisor when mapping an index to a fraction, so n is held at 2 or
        // more.
        val n = state.pointCount.coerceAtLeast(2)

        // The inclusive range of sample indices in view. The loops below run startIdx..end and
        // clamp the end to each channel's length.
        val startIdx = state.viewStartIdx()
        val endIdx   = state.viewEndIdx()

        // Фон
        drawRect(DS.chartPlotFill(isDark), topLeft = Offset(padL, padT), size = Size(plotW, plotH))

        // Есть ли у канала хотя бы одно конечное значение в видимом окне
        fun channelHasFiniteYInView(chIdx: Int): Boolean {
            // Scans the view window, clamped to this channel's own length, and returns true at the
            // first non-NaN value. It returns false for a missing channel, an empty array or a
            // window that starts past the array's end.
            val vals = state.channels.getOrNull(chIdx) ?: return false
            if (vals.isEmpty()) return false
            val si = state.viewStartIdx()
            val ei = state.viewEndIdx().coerceAtMost(vals.lastIndex)
            if (si > ei) return false
            for (i in si..ei) {
                if (!vals[i].isNaN()) return true
            }
            return false
        }

        // Горизонтальные сетки + подписи осей Y (адаптивный шаг из настроек канала)
        // Считаем фактическое наличие данных в текущем окне (визе), а не только "ch1Idx != null",
        // чтобы при выборе ТОЛЬКО второго канала не рисовалась пустая левая ось.
        val leftHoldsData = channelHasFiniteYInView(ch0Idx)
        // True only when a second visible channel exists and has finite data in view.
        val rightHoldsData = ch1Idx?.let { channelHasFiniteYInView(it) } == true

        val (ch0min, ch0max) = state.channelYRange(ch0Idx)
        // Without a second channel, a placeholder 0..0 range is used, and its values are never
        // drawn.
        val (ch1min, ch1max) = ch1Idx?.let { state.channelYRange(it) } ?: (0.0 to 0.0)

        // Builds a printf pattern, for example "%.2f" when axisFractionDigits is 2.
        val yAxisFmt = "%." + state.axisFractionDigits + "f"
        // Grid positions follow the left channel when it has data, otherwise the right one, so the
        // lines match whichever axis actually shows labels. When neither has data, the left
        // channel's range is used.
        val allYTicks = when {
            leftHoldsData -> buildYAxisTicks(ch0min, ch0max, state.channelSettings.getOrNull(ch0Idx)?.yStep, state.yGridLines)
            rightHoldsData -> buildYAxisTicks(ch1min, ch1max, state.channelSettings.getOrNull(ch1Idx)?.yStep, state.yGridLines)
            else -> buildYAxisTicks(ch0min, ch0max, state.channelSettings.getOrNull(ch0Idx)?.yStep, state.yGridLines)
        }
        for (tick in allYTicks) {
            val yFrac = tick.fraction
            // Fraction 0 maps to the bottom edge and 1 to the top. For example, with padT 16,
            // plotH 200 and a fraction of 0.25, the line is at 166.
            val px = (padT + plotH * (1f - yFrac))

            drawLine(
                color = DS.chartGridMinor(isDark),
                start = Offset(padL, px),
                end = Offset(padL + plotW, px),
                strokeWidth = 1f
            )

            // Левая ось (ch0)
            if (leftHoldsData) {
                val sL = state.channelSettings.getOrNull(ch0Idx)
                // Right-aligned 5 px left of the plot, centred on its grid line and tinted with
                // the channel colour.
                val tLbl = textMeasurer.measure(String.format(yAxisFmt, tick.value), axisStyle.copy(color = sL?.color ?: DS.chartAxisTick(isDark)))
                drawText(tLbl, topLeft = Offset(padL - tLbl.size.width - 5f, px - tLbl.size.height / 2f))
            }
            // Правая ось (ch1)
            if (ch1Idx != null && rightHoldsData) {
                // When both axes are shown, the right label is ch1's value at the same height, so
                // the two scales share grid lines. For example, with a 0..50 range and a fraction
                // of 0.4 the label is 20. When only the right channel has data, the ticks already
                // come from its range, so tick.value is used.
                val actualVal1 = if (leftHoldsData) {
                    ch1min + (ch1max - ch1min) * yFrac
                } else {
                    tick.value
                }
                val s1 = state.channelSettings.getOrNull(ch1Idx)
                val tLbl1 = textMeasurer.measure(String.format(yAxisFmt, actualVal1), axisStyle.copy(color = s1?.color ?: DS.chartAxisTick(isDark)))
                drawText(tLbl1, topLeft = Offset(padL + plotW + 5f, px - tLbl1.size.height / 2f))
            }
        }

        // Вертикальные сетки + подписи оси X (время)
        for (i in 0..state.xGridLines) {
            // Draws xGridLines + 1 vertical lines, including both plot edges.
            val vFrac  = i.toFloat() / state.xGridLines
            val px     = padL + plotW * vFrac
            drawLine(
                color = DS.chartGridMinor(isDark),
                start = Offset(px, padT), end = Offset(px, padT + plotH), strokeWidth = 1f
            )
            // Умный формат времени — в зависимости от видимого диапазона
            val idxFrac = state.viewStart + state.viewRange * vFrac
            // Converts the screen fraction into a fraction of the whole series, then into an
            // index. For example, with viewStart 0.5, viewRange 0.25, vFrac 0.5 and n 1001, the
            // fraction is 0.625 and the index is 625.
            val dataIdx = (idxFrac * (n - 1)).toInt().coerceIn(0, n - 1)
            val timeInstant = state.timeAtIndex(dataIdx)
            // When the index has no timestamp, the grid line is still drawn but its label is
            // skipped.
            if (timeInstant != null) {
                val tLbl = textMeasurer.measure(fmtTime(timeInstant, timeFmt), axisStyle)
                drawText(tLbl, topLeft = Offset(px - tLbl.size.width / 2f, padT + plotH + 4f))
            }
        }

        // Обводки осей
        val axisHeavy = DS.chartAxisHeavy(isDark)
        drawLine(axisHeavy, Offset(padL, padT),         Offset(padL, padT + plotH),         strokeWidth = 2f)
        drawLine(axisHeavy, Offset(padL, padT + plotH), Offset(padL + plotW, padT + plotH), strokeWidth = 2f)
        // The right border is drawn whenever a second channel is visible, even if it holds no
        // data.
        if (ch1Idx != null) {
            drawLine(axisHeavy, Offset(padL + plotW, padT), Offset(padL + plotW, padT + plotH), strokeWidth = 2f)
        }

        // Подписи осей — имена каналов с единицами
        val ch0s = state.channelSettings.getOrNull(ch0Idx)
        // The axis title is the plot name with the display unit in parentheses, placed above the
        // top-left corner of the plot.
        if (ch0s != null && leftHoldsData) {
            val txt = ch0s.plotChannelName + " (${state.chartDisplayUnit(ch0Idx, appLang)})"
            val tLbl = textMeasurer.measure(txt, axisStyle.copy(color = ch0s.color))
            drawText(tLbl, topLeft = Offset(padL + 4f, padT - tLbl.size.height - 2f))
        }
        if (ch1Idx != null) {
            val ch1s = state.channelSettings.getOrNull(ch1Idx)
            if (ch1s != null && rightHoldsData) {
                val txt1 = ch1s.plotChannelName + " (${state.chartDisplayUnit(ch1Idx, appLang)})"
                val tLbl1 = textMeasurer.measure(txt1, axisStyle.copy(color = ch1s.color))
                // Right-aligned to the right plot edge, above the plot.
                drawText(tLbl1, topLeft = Offset(padL + plotW - tLbl1.size.width - 4f, padT - tLbl1.size.height - 2f))
            }
        }
        // Третий канал — отдельная правая ось Y (своя шкала, свой цвет)
        if (secondRightAxisIdx != null) {
            val class3AxisHasData = channelHasFiniteYInView(secondRightAxisIdx)
            val s3 = state.channelSettings.getOrNull(secondRightAxisIdx)
            // The third axis needs the channel to be visible and to have finite data in view. It
            // draws labels only, with no grid lines of its own, using its own range and step.
            if (s3 != null && s3.visible && class3AxisHasData) {
                // Подпись единицы + имени канала над третьей осью
                val secondRightAxisX = padL + plotW + 54f
                val txt = s3.plotChannelName + " (${state.chartDisplayUnit(secondRightAxisIdx, appLang)})"
                val tLbl = textMeasurer.measure(txt, axisStyle.copy(color = s3.color))
                drawText(tLbl, topLeft = Offset(secondRightAxisX, padT - tLbl.size.height - 2f))
                // Тики оси Y третьего канала
                val (ch3min, ch3max) = state.channelYRange(secondRightAxisIdx)
                val ch3Ticks = buildYAxisTicks(ch3min, ch3max, state.channelSettings.getOrNull(secondRightAxisIdx)?.yStep, state.yGridLines)
                for (tick in ch3Ticks) {
                    val py = padT + plotH * (1f - tick.fraction)
                    val lbl = textMeasurer.measure(String.format(yAxisFmt, tick.value), axisStyle.copy(color = s3.color))
                    drawText(lbl, topLeft = Offset(secondRightAxisX, py - lbl.size.height / 2f))
                }
            }
        }

        // Подпись оси X
        val xAxLbl = textMeasurer.measure(axisTimeLabel, axisStyle)
        // Placed 36 px below the plot, under the tick labels that start 4 px below it.
        drawText(xAxLbl, topLeft = Offset(padL + plotW / 2f - xAxLbl.size.width / 2f, padT + plotH + 36f))

        // Легенда каналов (невлезающие подписи пропускаются)
        var lgX = padL + 8f; val lgY = padT + 4f
        // Chips are laid out left to right from padL + 8. A chip that would cross the right plot
        // edge is skipped, but later, narrower chips may still fit after it. Unlike the axis
        // titles, the chips use s.name.
        for (chIdx in visChannels) {
            val s = state.channelSettings.getOrNull(chIdx) ?: continue
            if (!s.visible) continue
            val unit = state.chartDisplayUnit(chIdx, appLang)
            val lbl = s.name + " (" + unit + ")"
            val lblSize = textMeasurer.measure(lbl, axisStyle.copy(color = Color.White))
            val chipW = lblSize.size.width + 10f
            if (lgX + chipW > padL + plotW) continue   // не влезло → пропускаем
            drawRect(s.color.copy(alpha = 0.88f), topLeft = Offset(lgX, lgY),
                size = Size(chipW, lblSize.size.height + 4f))
            drawText(lblSize, topLeft = Offset(lgX + 5f, lgY + 2f))
            // Moves right past the chip plus a 6 px spacing.
            lgX += chipW + 6f
        }

        // === ДАННЫЕ каналов (clip по области графика) ===
        // Штрих пропусков каждого канала рисуется в своей полосе по Y вокруг центра видимых значений канала.
        clipRect(padL, padT, padL + plotW, padT + plotH) {
            // The count of visible channels, used to centre the gap-dash lanes around the middle
            // lane.
            val visibleCount = visChannels.size.coerceAtLeast(1)
            // Vertical distance between neighbouring channels' gap-dash lanes.
            val gapLanePx = 11f

            // Scales the raw value, maps it into the range and clamps the result to the plot. For
            // example, with yMin 0, yRange 100, value 25, padT 16 and plotH 200, the result is
            // 166.
            fun valueToY(yScale: Double, yMin: Double, yRange: Double, value: Double): Float =
                (padT + plotH * (1.0 - (value * yScale - yMin) / yRange)).toFloat().coerceIn(padT, padT + plotH)

            // Turns an index into a fraction of the whole series, then a position in the window.
            // Indices outside the view land beyond the plot edges, where the enclosing clipRect
            // hides them.
            fun idxToX(i: Int): Float {
                val g = i.toFloat() / (n - 1)
                val xFrac = (g - state.viewStart) / state.viewRange
                return padL + plotW * xFrac
            }

            // Returns the midpoint between the smallest and largest scaled finite values in the
            // view, so the gap dashes sit at the channel's visual centre. With no finite value in
            // view it uses the middle of the axis range.
            fun gapDataY(values: DoubleArray, end: Int, yScale: Double, yMin: Double, yMax: Double): Double {
                val finiteInView = ArrayList<Double>(32)
                for (i in startIdx..end) {
                    val v = values[i]
                    if (!v.isNaN()) finiteInView.add(v * yScale)
                }
                return if (finiteInView.isEmpty()) {
                    (yMin + yMax) / 2.0
                } else {
                    (finiteInView.minOrNull()!! + finiteInView.maxOrNull()!!) / 2.0
                }
            }

            // Converts screen offsets to PlotPoint, asks buildPlotStrokeCommands for straight or
            // smoothed commands, and replays them onto the path. An empty segment adds nothing.
            fun appendStrokeSegment(path: Path, seg: MutableList<Offset>, smooth: Boolean) {
                if (seg.isEmpty()) return
                for (cmd in buildPlotStrokeCommands(seg.map { PlotPoint(it.x, it.y) }, smooth)) {
                    when (cmd) {
                        is PlotStrokeCmd.MoveTo -> path.moveTo(cmd.x, cmd.y)
                        is PlotStrokeCmd.LineTo -> path.lineTo(cmd.x, cmd.y)
                        is PlotStrokeCmd.CubicTo -> path.cubicTo(cmd.x1, cmd.y1, cmd.x2, cmd.y2, cmd.x, cmd.y)
                    }
                }
            }

            // Null and NaN never count as violations. Otherwise the scaled value is compared with
            // each threshold that is set.
            fun isYViolated(thMin: Double?, yScale: Double, thMax: Double?, v: Double?): Boolean {
                if (v == null || v.isNaN()) return false
                if (thMin != null && (v * yScale) < thMin) return true
                return thMax != null && (v * yScale) > thMax
            }

            // Draws a dashed horizontal line at a threshold given in plotted units, which is why
            // valueToY gets a scale of 1.0.
            fun drawThresholdLine(
                yMin: Double,
                yMax: Double,
                yMinPx: Float,
                yMaxPx: Float,
                gap: PathEffect,
                settings: ChannelChartSettings,
                yScale: Double,
                yRange: Double,
                threshold: Double,
            ) {
                // Thresholds outside the channel's Y range are not drawn.
                if (threshold < yMin || threshold > yMax) return
                val thY = valueToY(1.0, yMin, yRange, threshold)
                // A line mapping exactly onto the top or bottom edge is not drawn either.
                if (thY <= yMinPx || thY >= yMaxPx) return
                drawLine(
                    color = settings.color.copy(alpha = 0.75f),
                    start = Offset(padL, thY),
                    end = Offset(padL + plotW, thY),
                    strokeWidth = 1.5f,
                    pathEffect = gap
                )
            }

            // The lane is the channel's position among the visible channels. For each channel the
            // order is gap dashes, threshold lines, the data path, then the crossing markers.
            for ((lane, chIdx) in visChannels.withIndex()) {
                val vals = state.channels.getOrNull(chIdx) ?: continue
                val s = state.channelSettings.getOrNull(chIdx) ?: continue
                if (!s.visible || vals.isEmpty()) continue
                // A channel array may be shorter than pointCount, so the end index is clamped to
                // its last element.
                val end = endIdx.coerceAtMost(vals.size - 1)
                val (yMin, yMax) = state.channelYRange(chIdx)
                val yRange = yMax - yMin
                val yScale = state.plotYScale(chIdx)
                // A per-index flag array: where it is true, a dashed run is drawn instead of the
                // data.
                val gapMask = state.channelNaFromDevice.getOrNull(chIdx)
                val gap = PathEffect.dashPathEffect(floatArrayOf(10f, 6f))
                // Offsets each channel's gap dashes by lane. For example, with three channels,
                // lanes 0, 1 and 2 are shifted by -11, 0 and +11 px, so the runs of different
                // channels stay apart.
                val yGapOfChannel = valueToY(1.0, yMin, yRange, gapDataY(vals, end, yScale, yMin, yMax)) +
                    (lane - (visibleCount - 1) / 2f) * gapLanePx

                // Run-length scan: a run opens at the first flagged index and is drawn up to idx -
                // 1 when an unflagged index closes it.
                if (gapMask != null) {
                    var gapStart = -1
                    for (idx in startIdx..end) {
                        val isGap = gapMask[idx]
                        if (isGap) {
                            if (gapStart < 0) gapStart = idx
                        } else if (gapStart >= 0) {
                            drawLine(
                                color = chartGapDashColor(isDark),
                                start = Offset(idxToX(gapStart), yGapOfChannel),
                                end = Offset(idxToX(idx - 1), yGapOfChannel),
                                strokeWidth = 2f,
                                pathEffect = gap
                            )
                            gapStart = -1
                        }
                    }
                    // A run still open at the window end is drawn up to end.
                    if (gapStart >= 0) {
                        drawLine(
                            color = chartGapDashColor(isDark),
                            start = Offset(idxToX(gapStart), yGapOfChannel),
                            end = Offset(idxToX(end), yGapOfChannel),
                            strokeWidth = 2f,
                            pathEffect = gap
                        )
                    }
                }

                // Threshold lines are drawn before the data path, so the curve passes over them.
                if (s.thresholdsOn) {
                    val gap = PathEffect.dashPathEffect(floatArrayOf(10f, 5f))
                    val yMinPx = padT
                    val yMaxPx = padT + plotH
                    s.threshMin?.let { drawThresholdLine(yMin, yMax, yMinPx, yMaxPx, gap, s, yScale, yRange, it) }
                    s.threshMax?.let { drawThresholdLine(yMin, yMax, yMinPx, yMaxPx, gap, s, yScale, yRange, it) }
                }

                // Даунсэмплинг для больших окон:
                // LTTB (Largest Triangle Three Buckets) сохраняет визуально важные точки (пики, впадины).
                // Бюджет точек = 2 × plotW, но не меньше 200.
                val totalVisible = endIdx - startIdx
                // The point budget is twice the plot width in pixels, with a floor of 200. For
                // example, a 600 px plot allows 1200 points, and a 50 px plot gets 200.
                val maxBuf = (plotW * 2f).toInt().coerceAtLeast(200)
                // Downsampling starts only when the view holds more indices than the budget.
                val useLttb = totalVisible > maxBuf

                // Строим массив индексов точек для отрисовки с учётом NaN-разрывов
                val idxList: IntArray = if (useLttb && end > startIdx) {
                    // Разбиваем на NaN-разграниченные блоки, применяем LTTB к каждому
                    val result = ArrayList<Int>(maxBuf + 16)
                    // The start of the current block of finite values, or -1 while no block is
                    // open.
                    var blockStart = -1
                    val budget = maxBuf.coerceAtLeast(2)

                    // Вычисляем бюджет точек пропорционально длине блока так, чтобы суммарно было ~budget точек
                    fun flushBlock(bs: Int, be: Int) {
                        if (be < bs) return
                        val bLen = be - bs + 1
                        // Each block gets a share of the budget in proportion to its length, with
                        // a minimum of 2. For example, a budget of 1200 over a 10 000-index window
                        // gives a 2 500-index block 300 points. The product is computed in Long so
                        // budget × length cannot overflow Int.
                        val bBudget = (budget.toLong() * bLen / (end - startIdx + 1)).toInt().coerceAtLeast(2)
                        // Blocks that already fit their share are kept whole.
                        if (bLen <= bBudget) {
                            for (i in bs..be) result.add(i)
                        } else {
                            // The indices returned by lttbDownsample for this block are appended
                            // in the order they come.
                            val sampled = lttbDownsample(vals, bs, be, bBudget)
                            for (idx in sampled) result.add(idx)
                        }
                    }

                    // A block opens at the first finite value. It closes at a NaN, without that
                    // NaN, or at the window's last index, including it, so the result holds finite
                    // indices only.
                    for (i in startIdx..end) {
                        val isNaN = vals[i].isNaN()
                        if (!isNaN && blockStart < 0) blockStart = i
                        val isLast = (i == end)
                        if ((isNaN || isLast) && blockStart >= 0) {
                            val blockEnd = if (isNaN) i - 1 else i
                            if (blockEnd >= blockStart) flushBlock(blockStart, blockEnd)
                            blockStart = -1
                        }
                    }
                    result.toIntArray()
                } else {
                    // Without downsampling every index in view is kept, NaNs included, and those
                    // NaNs split the path below.
                    IntArray(end - startIdx + 1) { startIdx + it }
                }

                val basePath = Path()
                val seg = mutableListOf<Offset>()
                val sessionBoundaries = state.sessionBoundaryIndices
                var hasPrevPoint = false
                var prevIndex = -1

                // Builds one path from separate segments. A NaN ends the current segment and
                // clears the previous-point state.
                for (idx in idxList) {
                    val v = vals[idx]
                    if (v.isNaN()) {
                        appendStrokeSegment(basePath, seg, state.smoothCurves)
                        seg.clear()
                        hasPrevPoint = false
                        prevIndex = -1
                    } else {
                        // A session boundary between the previous drawn index and this one also
                        // ends the segment, so lines never join samples from different sessions.
                        if (hasPrevPoint && hasSessionBoundaryBetween(sessionBoundaries, prevIndex, idx)) {
                            appendStrokeSegment(basePath, seg, state.smoothCurves)
                            seg.clear()
                        }
                        val x = idxToX(idx)
                        val y = valueToY(yScale, yMin, yRange, v)
                        seg.add(Offset(x, y))
                        hasPrevPoint = true
                        prevIndex = idx
                    }
                }
                // Flushes the last segment, which has no NaN after it.
                appendStrokeSegment(basePath, seg, state.smoothCurves)
                // The whole channel is stroked as one path with rounded caps.
                drawPath(
                    path  = basePath,
                    color = s.color,
                    style = Stroke(width = 2f, cap = StrokeCap.Round)
                )

                // Marks each finite sample whose violation state differs from the nearest earlier
                // finite sample, even one before the view start. For example, with a maximum of 50
                // and values 40, NaN, 60, the 60 is compared with 40 and gets a marker. A first
                // finite sample with nothing before it is compared with itself and gets none.
                if (s.thresholdsOn && (s.threshMin != null || s.threshMax != null)) {
                    val yCalcEnd = endIdx.coerceAtMost(vals.size - 1)
                    for (idx in startIdx..yCalcEnd) {
                        val v = vals[idx]
                        if (v.isNaN()) continue
                        val violated = isYViolated(s.threshMin, yScale, s.threshMax, v)
                        var prev = idx - 1
                        while (prev >= 0 && vals[prev].isNaN()) prev--
                        val prevViolated = if (prev >= 0) isYViolated(s.threshMin, yScale, s.threshMax, vals[prev]) else violated
                        if (violated == prevViolated) continue
                        val x = idxToX(idx)
                        val y = valueToY(yScale, yMin, yRange, v)
                        // A white halo, a ring in the channel colour and a translucent centre make
                        // the crossing point stand out over the line.
                        drawCircle(Color.White, 7f, Offset(x, y))
                        drawCircle(s.color, 6f, Offset(x, y), style = Stroke(2.5f))
                        drawCircle(s.color.copy(alpha = 0.3f), 3f, Offset(x, y))
                    }
                }
            }
        }

        // === Линии-разделители сессий (вертикальные пунктирные) ===
        val boundaries = state.sessionBoundaryIndices
        // Session separators are drawn after the data, so they appear over the curves.
        if (boundaries.isNotEmpty()) {
            clipRect(padL, padT, padL + plotW, padT + plotH) {
                val gap = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                for (bIdx in boundaries) {
                    val frac = bIdx.toFloat() / (n - 1)
                    val rel = (frac - state.viewStart) / state.viewRange
                    // Boundaries outside the visible window are skipped.
                    if (rel < 0f || rel > 1f) continue
                    val x = padL + plotW * rel
                    drawLine(
                        color = DS.chartSessionBoundary(isDark),
                        start = Offset(x, padT),
                        end   = Offset(x, padT + plotH),
                        strokeWidth = 1f,
                        pathEffect = gap
                    )
                }
            }
        }

        // === Курсор: вертикальная пунктирная линия, время и значения каналов
        val rawCf = state.cursorFrac
        // cursorFrac is a fraction of the plot width, and it is drawn only when showCursor is set.
        if (rawCf != null && state.showCursor) {
            // Converts the screen fraction to a fraction of the whole series, clamped to 0..1, the
            // same way the X labels do.
            val viewedFrac = (state.viewStart + state.viewRange * rawCf).coerceIn(0f, 1f)
            val dataIdx = (viewedFrac * (n - 1)).toInt().coerceIn(0, n - 1)
            // With snapping, the line is moved onto the exact sample position. Otherwise it stays
            // where the pointer is.
            val cx = if (state.cursorSnapToPoint) {
                padL + plotW * (((dataIdx.toFloat() / (n - 1)) - state.viewStart) / state.viewRange)
            } else padL + plotW * rawCf

            drawLine(
                color = chartCursorVLineColor(isDark),
                start = Offset(cx, padT), end = Offset(cx, padT + plotH),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 7f)),
            )

            // Without a timestamp the draw pass ends here: the line is kept, but the time and
            // value labels are not drawn.
            val timeInstant = state.timeAtIndex(dataIdx) ?: return@Canvas
            val timeStr = fmtTime(timeInstant, "dd.MM HH:mm:ss")
            val timeTxt = textMeasurer.measure(timeStr, axisStyle.copy(color = DS.chartCursorTime(isDark)))
            // Centred under the cursor and clamped so it never leaves the plot's horizontal
            // bounds.
            val timeX = (cx - timeTxt.size.width / 2f).coerceAtMost(padL + plotW - timeTxt.size.width).coerceAtLeast(padL)
            drawText(timeTxt, topLeft = Offset(timeX, padT + plotH + 32f))

            // Точки и значения по каналам
            var labelY = padT + 4f
            // In the left 65% of the plot, labels go to the right of the cursor. Further right
            // they flip to its left, stacking downward from the top.
            val labelLeft = cx < padL + plotW * 0.65f
            val naLbl = "n/a"
            for (chIdx in visChannels) {
                val vals = state.channels.getOrNull(chIdx) ?: continue
                val s = state.channelSettings.getOrNull(chIdx) ?: continue
                // Hidden channels, and channels too short to have a value at this index, get no
                // label.
                if (!s.visible || dataIdx >= vals.size) continue
                val v = vals[dataIdx]

                // A NaN sample shows "n/a" with no unit, and no dot is drawn for it.
                val lblTxt = if (v.isNaN()) {
                    "${s.plotChannelName}: $naLbl"
                } else {
                    val vFmt = state.formatChartChannelValue(chIdx, v)
                    val unit = state.chartDisplayUnit(chIdx, appLang)
                    "${s.plotChannelName}: $vFmt $unit"
                }
                val lt = textMeasurer.measure(lblTxt, cursorValueStyle)
                // Clamped so the chip stays inside the plot, 4 px from each side.
                val bx = (if (labelLeft) cx + 6f else cx - lt.size.width - 8f)
                    .coerceAtMost(padL + plotW - lt.size.width - 4f).coerceAtLeast(padL + 4f)
                drawRect(s.color.copy(alpha = 0.88f), topLeft = Offset(bx - 3f, labelY - 2f),
                    size = Size(lt.size.width + 6f, lt.size.height + 4f))
                drawText(lt, topLeft = Offset(bx, labelY))
                // The next label starts 6 px below this one.
                labelY += lt.size.height + 6f

                if (!v.isNaN()) {
                    val (yMn, yMxTemp) = state.channelYRange(chIdx)
                    val yRngTemp = yMxTemp - yMn
                    val yScl = state.plotYScale(chIdx)
                    // The same value-to-pixel mapping as valueToY, repeated here because that
                    // helper exists only inside the data clipRect.
                    val vPlot = (padT + plotH * (1.0 - (v * yScl - yMn) / yRngTemp)).toFloat()
                        .coerceIn(padT, padT + plotH)
                    drawCircle(s.color, 5f, Offset(cx, vPlot))
                    drawCircle(Color.White, 2.5f, Offset(cx, vPlot))
                }
            }
        }
    }
}

// ── Умные подписи времени ───────────────────────────────────────────────────
private fun fmtTime(instant: Instant, pattern: String): String =
    DateTimeFormatter.ofPattern(pattern, localeRU).withZone(ZoneId.systemDefault()).format(instant)

/** Тики оси Y: по шагу канала, если он задан и конечен, иначе равномерно на [fallbackCount] интервалов. */
private fun buildYAxisTicks(min: Double, max: Double, step: Double?, fallbackCount: Int): List<YTick> {
    // The span is kept above zero so a flat channel does not divide by zero.
    val span = (max - min).coerceAtLeast(1e-9)
    val safeStep = step?.takeIf { it.isFinite() && it > 0.0 }
    // With no usable step, the function returns fallbackCount + 1 evenly spaced ticks, including
    // both ends. For example, 0..10 with 5 gives 0, 2, 4, 6, 8, 10.
    if (safeStep == null) {
        return (0..fallbackCount).map { i ->
            val frac = i.toFloat() / fallbackCount
            YTick(min + span * frac, frac)
        }
    }
    val ticks = mutableListOf<YTick>()
    // Starts at the first multiple of the step at or above min. For example, min 3.2, max 9 and
    // step 2 give 4, 6, 8 and 10, because the loop accepts up to max + step/2. The 10 is clamped
    // to fraction 1.
    var v = ceil(min / safeStep) * safeStep
    // Caps the loop at 200 ticks when the step is tiny compared with the range.
    var guard = 0
    while (v <= max + safeStep * 0.5 && guard < 200) {
        val frac = ((v - min) / span).toFloat().coerceIn(0f, 1f)
        ticks.add(YTick(v, frac))
        v += safeStep
        guard++
    }
    // If the step yields no tick at all, the two range ends are used.
    return if (ticks.isEmpty()) listOf(YTick(min, 0f), YTick(max, 1f)) else ticks
}

// ── Константы ───────────────────────────────────────────────────────────────
private const val PAD_LEFT         = 68f
private const val PAD_TOP          = 16f
/**
 * Holds the X tick labels at +4, the cursor time at +32 and the axis title at +36 below the plot.
 */
private const val PAD_BOTTOM       = 54f
private const val PAD_RIGHT_SINGLE = 24f
/**
 * Leaves room for the second axis labels, drawn 5 px right of the plot.
 */
private const val PAD_RIGHT_DUAL   = 70f
/** Левая (0) + правая (1) + крайняя правая (2) ось — шире отступ, чтобы третья ось не налезала на вторую */
private const val PAD_RIGHT_MULTI  = 128f
