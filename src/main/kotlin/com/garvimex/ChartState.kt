package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garvimex.common.AppLanguage
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.DeviceChannel
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.theme.ChartChannelColors
import java.time.Instant

@Stable
class ChartState(
    initialData: DeviceData,
    /** Если задан: готовый список настроек каналов вместо построения по типу прибора. */
    channelSettingsOverride: List<ChannelChartSettings>? = null,
) {
    companion object {
        /**
         * Обновляет данные онлайн без пересоздания [ChartState], если число каналов не изменилось;
         * иначе создаёт новый с перенесёнными цветами каналов.
         */
        fun syncOnlineData(
            existing: ChartState?,
            newData: DeviceData,
            channelSettings: List<ChannelChartSettings>,
        ): ChartState {
            // Same channel count means the state keeps its zoom, view and display settings; only
            // the data and session selection are replaced. A different count rebuilds the state
            // and carries over the channel colours.
            if (existing != null && existing.channelSettings.size == channelSettings.size) {
                existing.replaceOnlineData(newData)
                return existing
            }
            val merged = ChartChannelColors.mergeSettingsColors(existing?.channelSettings, channelSettings)
            return ChartState(newData, merged)
        }
    }

    enum class LayoutMode { COMBINED, SPLIT }

    var data by mutableStateOf(initialData)
        private set

    /**
     * Кэш время + каналы сессий: zoom/pan/toggle каналов не пересчитывают данные при неизменном наборе сессий.
     */
    private data class CombinedSeries(
        val times: LongArray,
        val values: List<DoubleArray>,
        /** Индексы в [times] на границах сессий (разрыв линии между ними). */
        val boundaryIndices: IntArray,
        /** [series][index] — маска NA для точек серии; на границах сессий false. */
        val naFromDevice: List<BooleanArray>,
    )

    /**
     * Индексы выбранных сессий (в любом режиме layout); по умолчанию последняя сессия.
     */
    val selectedSessionIndexes = mutableStateListOf<Int>().apply {
        /**
         * Defaults to the last session. With no sessions, nothing is selected.
         */
        if (initialData.sessions.isNotEmpty()) add(initialData.sessions.size - 1)
    }

    /**
     * Recomputed only when the snapshot state read inside changes: data or selectedSessionIndexes.
     */
    private val combined: CombinedSeries by derivedStateOf { buildCombined() }

    /** Список отображаемых каналов. */
    val channelSettings: List<ChannelChartSettings> =
        channelSettingsOverride ?: run {
            val devType = initialData.deviceType
            devType.uiChannelEntries().mapIndexed { displayIndex, (dataIdx, ch) ->
                val defaultColor = ChartChannelColors.resolveForChannel(
                    dataIdx,
                    ch.chType,
                    displayIndex,
                    ch.chName,
                )
                ChannelChartSettings(
                    color = defaultColor,
                    name = ch.chName,
                    unit = displayChannelUnit(devType, dataIdx, UiLanguagePrefs.language()),
                    dataSeriesIndex = dataIdx,
                    deviceRawChannelIndex = dataIdx,
                    chartShortName = ch.chName,
                )
            }
        }

    fun replaceOnlineData(newData: DeviceData) {
        data = newData
        // Never negative, but the index is only added when sessions exist.
        val lastIdx = (newData.sessions.size - 1).coerceAtLeast(0)
        selectedSessionIndexes.clear()
        if (newData.sessions.isNotEmpty()) {
            selectedSessionIndexes.add(lastIdx)
        }
    }

    /**
     * Новый снимок [DeviceData] без полного сброса вида. Выбор сессий переносится по SessionInfo.equals
     * или по startDateTime+period; если ничего не нашлось — сессия, ближайшая по началу к последней
     * из ранее выбранных, иначе последняя сессия массива.
     */
    fun bindDeviceData(newData: DeviceData) {
        // Old sessions and selection must be captured before data is overwritten, because the old
        // indices are resolved against the old list.
        val oldSessions = data.sessions
        val oldSel = selectedSessionIndexes.toList()
        data = newData
        selectedSessionIndexes.clear()
        for (oldIdx in oldSel) {
            val s = oldSessions.getOrNull(oldIdx) ?: continue
            // Tries exact equality first, then the same startDateTime and period.
            val ni = newData.sessions.indexOfFirst { it == s }.takeIf { it >= 0 }
                ?: newData.sessions.indexOfFirst {
                    it.startDateTime == s.startDateTime && it.period == s.period
                }.takeIf { it >= 0 }
            if (ni != null) selectedSessionIndexes.add(ni)
        }
        if (selectedSessionIndexes.isEmpty() && newData.sessions.isNotEmpty()) {
            // No match: picks the new session whose start is nearest the latest previously
            // selected start (the first index wins ties). With no previous selection, picks the
            // last session.
            val preferredStart = oldSel.mapNotNull { oldSessions.getOrNull(it)?.startDateTime }.maxOrNull()
            val idx = preferredStart?.let { anchor ->
                newData.sessions.indices.minByOrNull { i ->
                    kotlin.math.abs(newData.sessions[i].startDateTime.epochSecond - anchor.epochSecond)
                } ?: newData.sessions.lastIndex
            } ?: newData.sessions.lastIndex
            selectedSessionIndexes.add(idx)
        }
    }

    /** Инверсия отметки сессии (список вкладок). */
    fun toggleSessionSelection(index: Int) {
        // Out-of-range indexes are ignored.
        if (index !in data.sessions.indices) return
        if (index in selectedSessionIndexes) {
            selectedSessionIndexes.remove(index)
        } else {
            selectedSessionIndexes.add(index)
        }
    }

    /** Оставляет отмеченной только одну сессию (сброс остальных). */
    fun selectOnlySession(index: Int) {
        selectedSessionIndexes.clear()
        if (index in data.sessions.indices) selectedSessionIndexes.add(index)
    }

    fun selectAllSessions() {
        selectedSessionIndexes.clear()
        selectedSessionIndexes.addAll(data.sessions.indices.toList())
    }

    /** «Главный» индекс по отметкам: минимальный из отмеченных. */
    var selectedSessionIndex: Int
        get() = selectedSessionIndexes.minOrNull() ?: 0
        set(value) {
            selectOnlySession(value)
        }

    /** Выбранные сессии (порядок по времени). */
    val sessions: List<SessionInfo>
        get() {
            val list = data.sessions
            // Indexes no longer present in data are dropped. Sorting by start makes the selection
            // order irrelevant.
            return selectedSessionIndexes.toList().mapNotNull { list.getOrNull(it) }.sortedBy { it.startDateTime }
        }

    /** «Первая» выбранная сессия после сортировки по времени. */
    val session: SessionInfo?
        get() = sessions.firstOrNull()

    private fun buildCombined(): CombinedSeries {
        val sel = sessions
        val chCount = channelSettings.size
        if (sel.isEmpty() || chCount == 0) {
            return CombinedSeries(
                LongArray(0),
                List(chCount) { DoubleArray(0) },
                IntArray(0),
                List(chCount) { BooleanArray(0) },
            )
        }
        var total = 0
        val perSessionSizes = IntArray(sel.size)
        sel.forEachIndexed { i, s ->
            val sz = data.data[s]?.firstOrNull()?.size ?: s.measuresCount.toInt()
            perSessionSizes[i] = sz.coerceAtLeast(0)
            total += perSessionSizes[i]
        }
        // Adds one separator slot between each pair of adjacent sessions. For example, sessions of
        // 10, 20 and 5 points give 35 + 2 = 37.
        if (sel.size > 1) total += sel.size - 1
        // With fewer than 2 points the arrays stay zero-filled (values 0.0, not NaN) and there are
        // no boundaries.
        if (total < 2) {
            return CombinedSeries(
                LongArray(total),
                List(chCount) { DoubleArray(total) },
                IntArray(0),
                List(chCount) { BooleanArray(total) },
            )
        }
        val times = LongArray(total)
        val series = List(chCount) { DoubleArray(total) }
        val naFromDevice = List(chCount) { BooleanArray(total) }
        val boundaries = ArrayList<Int>(sel.size)
        var write = 0
        sel.forEachIndexed { sIdx, info ->
            val rows = data.data[info]
            val n = perSessionSizes[sIdx]
            for (i in 0 until n) {
                // Timestamps are derived from the session for each measure index, not read from
                // the data rows.
                times[write + i] = info.dateTimeForMeasureIndex(i).toEpochMilli()
            }
            for (chIdx in 0 until chCount) {
                val seriesIdx = channelSettings[chIdx].dataSeriesIndex
                val src = rows?.getOrNull(seriesIdx)
                val dst = series[chIdx]
                if (src != null) {
                    val copyLen = minOf(src.size, n)
                    val devType = data.deviceType
                    for (i in 0 until copyLen) {
                        val v = src[i]
                        // Device NA values become NaN so the line breaks there. Points past the
                        // end of a short row are padded with NaN below.
                        dst[write + i] = if (isChannelNA(v, devType)) Double.NaN else v
                    }
                    for (i in copyLen until n) {
                        dst[write + i] = Double.NaN
                    }
                } else {
                    for (i in 0 until n) dst[write + i] = Double.NaN
                }
            }
            val devType = data.deviceType
            for (i in 0 until n) {
                val idx = write + i
                val anyFinite = (0 until chCount).any { cj -> !series[cj][idx].isNaN() }
                val allChannelsNa = chCount > 0 && (0 until chCount).all { ch -> series[ch][idx].isNaN() }
                for (chIdx in 0 until chCount) {
                    if (series[chIdx][idx].isNaN()) {
                        val seriesIdx = channelSettings[chIdx].dataSeriesIndex
                        val src = rows?.getOrNull(seriesIdx)
                        val rawDeviceNa = if (src != null && i < src.size) {
                            val rv = src[i]
                            rv.isFinite() && isChannelNA(rv, devType)
                        } else {
                            // Нет сырого значения прибора для этой точки.
                            false
                        }
                        // A point here either has some finite channel or none at all, so this sets
                        // true for every NaN point inside a session. Only separators stay false.
                        naFromDevice[chIdx][idx] =
                            rawDeviceNa || anyFinite || allChannelsNa
                    }
                }
            }
            write += n
            if (sIdx < sel.size - 1) {
                val nextStart = sel[sIdx + 1].startDateTime.toEpochMilli()
                val curEnd = info.endDateTime.toEpochMilli()
                // The separator time is the midpoint of the gap between sessions. For example, an
                // end at 1000 ms and a next start at 3000 ms give 2000 ms.
                times[write] = (curEnd + nextStart) / 2
                for (chIdx in 0 until chCount) {
                    series[chIdx][write] = Double.NaN
                    // Разделитель между сессиями: разрыв линии, не NA прибора.
                    naFromDevice[chIdx][write] = false
                }
                boundaries.add(write)
                write++
            }
        }
        return CombinedSeries(times, series, boundaries.toIntArray(), naFromDevice)
    }

    /**
     * Ленивый пересчёт при [data] или изменении множества [selectedSessionIndexes].
     */
    val channels: List<DoubleArray> get() = combined.values
    /** Маска NA по каналам (см. [CombinedSeries.naFromDevice]). */
    val channelNaFromDevice: List<BooleanArray> get() = combined.naFromDevice
    val combinedTimes: LongArray get() = combined.times
    val sessionBoundaryIndices: IntArray get() = combined.boundaryIndices
    /**
     * At least 2, so pointCount - 1 is never zero in the index and zoom maths.
     */
    val pointCount: Int get() = combinedTimes.size.coerceAtLeast(2)

    fun timeAtIndex(i: Int): Instant? {
        val t = combinedTimes
        return if (i in t.indices) Instant.ofEpochMilli(t[i]) else null
    }

    /** Полная длительность всех точек графика в секундах (не меньше 1). */
    fun visibleTotalSeconds(): Long {
        val t = combinedTimes
        if (t.size < 2) return 1
        val span = t.last() - t.first()
        // Integer division truncates. For example, 1500 ms gives 1 s, and 500 ms is raised to 1.
        return (span / 1000).coerceAtLeast(1)
    }

    /**
     * Индекс канала прибора для отображаемого канала.
     * Производные серии или отсутствующий канал → -1.
     */
    fun rawDeviceChannelIndex(displayIdx: Int): Int =
        channelSettings.getOrNull(displayIdx)?.deviceRawChannelIndex ?: -1

    /** Серия не из одной строки устройства, а производная. */
    fun isDerivedChartChannel(displayIdx: Int): Boolean = rawDeviceChannelIndex(displayIdx) < 0

    /** Единица в подписи/легенде: для производной серии — как в настройках, иначе по профилю прибора. */
    fun chartDisplayUnit(displayIdx: Int, language: AppLanguage = UiLanguagePrefs.language()): String {
        val s = channelSettings.getOrNull(displayIdx) ?: return ""
        val raw = s.deviceRawChannelIndex
        return if (raw < 0) {
            s.unit
        } else {
            // Falls back to the unit from the settings when the profile gives a blank one.
            displayChannelUnit(data.deviceType, raw, language)
                .ifBlank { s.unit }
        }
    }

    /** Число в таблице/курсоре: для производных — только точность в разрядах, без единиц прибора. */
    fun formatChartChannelValue(displayIdx: Int, value: Double): String {
        // NaN and infinities both print as "n/a".
        if (!value.isFinite()) return "n/a"
        return if (isDerivedChartChannel(displayIdx)) {
            formatByDisplayPrecision(value)
        } else {
            formatChannelValue(value, data.deviceType, rawDeviceChannelIndex(displayIdx))
        }
    }

    /** Множитель по оси Y: для канала давления — перевод из гПа в выбранную единицу, иначе 1. */
    fun plotYScale(displayIdx: Int): Double {
        if (isDerivedChartChannel(displayIdx)) return 1.0
        val raw = rawDeviceChannelIndex(displayIdx)
        val ch = data.deviceType.channels.getOrNull(raw) ?: return 1.0
        if (ch.chType != DeviceChannel.Type.PRESSURE) return 1.0
        return when (DisplayUnitsPrefs.pressureHpaUnit()) {
            PressureHpaDisplayUnit.HPA -> 1.0
            PressureHpaDisplayUnit.KPA -> 0.1
            // Factors per hPa. For example, 1013.25 hPa gives 101.325 kPa or about 760 mmHg.
            PressureHpaDisplayUnit.MMHG -> 0.75006168270417
        }
    }

    // Диапазон видимого окна как доля от [0..1]
    var viewStart by mutableStateOf(0f)
    var viewEnd   by mutableStateOf(1f)

    /**
     * This can exceed 1 when zoomed out, up to the 50 allowed by zoom.
     */
    val viewRange: Float get() = viewEnd - viewStart

    /** Запас прокрутки за край в долях окна (отключён). */
    private fun overscrollFrac(): Float = 0f

    private fun clampStart(start: Float, range: Float): Float {
        val overscroll = overscrollFrac()
        val maxTravel = 10000f
        // With overscroll at 0 the start stays in [-10000, 10001 - range]; the window is not held
        // inside the data.
        return start.coerceIn(-maxTravel - overscroll, maxTravel + (1f - range + overscroll))
    }

    /** Индексы точек в видимом окне. */
    fun viewStartIdx(): Int   = (viewStart.coerceAtLeast(0f) * (pointCount - 1)).toInt().coerceIn(0, pointCount - 1)
    fun viewEndIdx():   Int   = (viewEnd.coerceAtMost(1f)   * (pointCount - 1)).toInt().coerceIn(0, pointCount - 1)

    var cursorFrac by mutableStateOf<Float?>(null)

    // Сброс масштаба по X и Y
    fun autoZoom() { viewStart = 0f; viewEnd = 1f; yZoomByChannel.clear() }

    // Максимальный zoom-in: минимум пара точек в видимом диапазоне
    fun zoom(factor: Float, centerFrac: Float) {
        val range = viewRange
        // For example, 100 points give 0.02, so about two points stay visible.
        val minRange = 2f / pointCount.coerceAtLeast(2)
        val maxRange = 50f   // до «50 экранов» — заметный zoom-out
        val newRange = (range * factor).coerceIn(minRange, maxRange)
        // Keeps the data point under centerFrac at the same screen position. For example, start 0,
        // range 1, centre 0.5 and factor 0.5 give a window of 0.25..0.75.
        val pivot = viewStart + range * centerFrac.coerceIn(0f, 1f)
        val rawStart = pivot - newRange * centerFrac
        val newStart = clampStart(rawStart, newRange)
        viewStart = newStart
        viewEnd = newStart + newRange
    }

    var showCursor by mutableStateOf(true)
    var cursorSnapToPoint by mutableStateOf(true)

    fun pan(deltaFrac: Float) {
        val range = viewRange
        // Keeps the window width; only the start is clamped.
        val newStart = clampStart(viewStart + deltaFrac, range)
        viewStart = newStart
        viewEnd = newStart + range
    }

    // Вертикальный zoom: фактор на каждый канал (1 = авто-диапазон по видимым точкам), 0.2..30
    private val yZoomByChannel = mutableStateMapOf<Int, Float>()

    fun zoomY(factor: Float, channels: Collection<Int>) {
        channels.forEach { idx ->
            val cur = yZoomByChannel[idx] ?: 1f
            // For example, 25 × 2 is clamped to 30.
            yZoomByChannel[idx] = (cur * factor).coerceIn(0.2f, 30f)
        }
    }

    // --- Общий вид графика ---
    /** COMBINED — все каналы на одном поле; SPLIT — полоса на канал. */
    var layoutMode by mutableStateOf(LayoutMode.COMBINED)

    /** Размер подписей осей, sp. */
    var axisTextSizeSp by mutableStateOf(10f)

    /** Размер метки курсора, sp. */
    var cursorTextSizeSp by mutableStateOf(10f)

    /** Число знаков после запятой на подписях осей. */
    var axisFractionDigits by mutableStateOf(DisplayUnitsPrefs.valueDecimals())

    /** Целевое число вертикальных сеток X. */
    var xGridLines by mutableStateOf(6)

    /** Целевое число горизонтальных сеток Y. */
    var yGridLines by mutableStateOf(6)

    /** Сглаживание линии тренда. */
    var smoothCurves by mutableStateOf(false)

    /** Диапазон по Y для канала `idx` в видимом окне (с учётом zoom по Y, заданных границ и порогов). */
    fun channelYRange(idx: Int): Pair<Double, Double> {
        val s = channelSettings.getOrNull(idx) ?: return 0.0 to 1.0
        val vals = channels.getOrNull(idx) ?: return 0.0 to 1.0
        if (vals.isEmpty()) return 0.0 to 1.0
        val si = viewStartIdx()
        // End is exclusive, hence +1, and capped to the array size.
        val ei = (viewEndIdx() + 1).coerceAtMost(vals.size)
        // An empty window falls back to all values.
        val slice = if (si < ei) vals.slice(si until ei).filter { !it.isNaN() }
                    else vals.toList().filter { !it.isNaN() }
        val yScale = plotYScale(idx)
        // An all-NaN slice defaults to 0..1 before scaling.
        val visMin = (slice.minOrNull() ?: 0.0) * yScale
        val visMax = (slice.maxOrNull() ?: 1.0) * yScale
        // A flat series still gets a span of at least 0.1, padded by 8%. For example, 20..30 gives
        // 19.2..30.8, and a zoom of 2 widens that around the centre 25 to 13.4..36.6.
        val range  = (visMax - visMin).coerceAtLeast(0.1)
        val pad    = range * 0.08
        val dataMin = visMin - pad; val dataMax = visMax + pad
        val fallbackZ = yZoomByChannel[idx] ?: 1f
        val center    = (dataMin + dataMax) / 2
        val half      = (dataMax - dataMin) / 2 * fallbackZ
        // An explicit yMin or yMax replaces the auto bound, so the Y zoom does not affect that
        // side.
        val autoMin   = s.yMin ?: (center - half)
        val autoMax   = s.yMax ?: (center + half)
        var yMinOut = autoMin
        // Keeps the span positive when the explicit bounds cross or meet.
        var yMaxOut = autoMax.coerceAtLeast(yMinOut + 1e-9)
        // Thresholds can only widen the range; the result then gets another 4% padding on each
        // side.
        if (s.thresholdsOn && s.thresholdsFitYScale) {
            s.threshMin?.let { tm -> yMinOut = minOf(yMinOut, tm) }
            s.threshMax?.let { tm -> yMaxOut = maxOf(yMaxOut, tm) }
            val spanY = (yMaxOut - yMinOut).coerceAtLeast(1e-9)
            val yPad = spanY * 0.04
            yMinOut -= yPad
            yMaxOut += yPad
        }
        return yMinOut to yMaxOut
    }

    /** Снимает отметки со всех сессий. */
    fun clearSessionSelection() {
        selectedSessionIndexes.clear()
    }

    /**
     * Копирует настройки внешнего вида графика из шаблона без полной подмены [ChartState].
     */
    fun copySplitDisplaySettingsFrom(template: ChartState) {
        smoothCurves = template.smoothCurves
        showCursor = template.showCursor
        cursorSnapToPoint = template.cursorSnapToPoint
        axisTextSizeSp = template.axisTextSizeSp
        cursorTextSizeSp = template.cursorTextSizeSp
        axisFractionDigits = template.axisFractionDigits
        xGridLines = template.xGridLines
        yGridLines = template.yGridLines
    }

    // Сохранённые настройки отображения применяются после инициализации всех свойств.
    init {
        // Kept last because Kotlin runs initializers in textual order; earlier, applyTo would see
        // properties that are not yet initialized.
        ChartDisplayPrefs.applyTo(this)
    }
}
