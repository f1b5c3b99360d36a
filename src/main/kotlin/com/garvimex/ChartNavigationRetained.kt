package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

/**
 * Сохраняемое состояние графика: общий [ChartState] уровня устройства и независимые
 * копии для отдельных каналов в режиме split.
 */
@Stable
class ChartNavigationRetained {
    private var storedChartState: ChartState? = null
    val independentSplitChartStates: SnapshotStateMap<Int, ChartState> = mutableStateMapOf()
    var splitSyncWheel by mutableStateOf(true)
    var chartsFilterOpen by mutableStateOf(false)
    var chartsFilterMenuY by mutableIntStateOf(0)
    var showSessionPicker by mutableStateOf(false)
    /** Индексы сессий каталога, выбранные для подгрузки в график. */
    val selectedSessionIndexesForLoad: SnapshotStateList<Int> = mutableStateListOf()

    fun obtainChartState(chartData: DeviceData, channelOverride: List<ChannelChartSettings>): ChartState {
        val s = storedChartState
        // Reuse the stored state only when the device type and channel count still match, so its
        // zoom and session choice survive a data refresh.
        if (s != null && s.data.deviceType == chartData.deviceType &&
            s.channelSettings.size == channelOverride.size
        ) {
            s.bindDeviceData(chartData)
            return s
        }
        // Split copies were built from the replaced state's channel settings, so they are dropped
        // along with it.
        independentSplitChartStates.clear()
        return ChartState(chartData, channelOverride).also { storedChartState = it }
    }

    /**
     * Независимая копия [ChartState] для канала в режиме split: выбор сессий копируется из [template]
     * только при создании, настройки отображения — при каждом вызове.
     */
    fun independentChartState(channelIndex: Int, chartData: DeviceData, template: ChartState): ChartState {
        // A copy is created once per channel. Its session selection is taken from the template
        // only here, so later template changes do not override the channel's own choice.
        val existing = independentSplitChartStates.getOrPut(channelIndex) {
            ChartState(chartData, template.channelSettings).apply {
                selectedSessionIndexes.clear()
                selectedSessionIndexes.addAll(template.selectedSessionIndexes)
                copySplitDisplaySettingsFrom(template)
            }
        }
        existing.bindDeviceData(chartData)
        // Display settings, unlike session selection, follow the template on every call.
        existing.copySplitDisplaySettingsFrom(template)
        return existing
    }

    fun clearIndependentSplitStates() {
        independentSplitChartStates.clear()
    }

    /** Сбросить диапазон Y и Time для шаблона и всех split-копий. */
    fun autoZoomSplitCharts(template: ChartState) {
        template.autoZoom()
        independentSplitChartStates.values.forEach { it.autoZoom() }
    }

    /** Заменить список сессий для подгрузки отсортированными индексами каталога. */
    fun syncSelectedSessionIndexesForLoad(catalogIndices: Collection<Int>) {
        selectedSessionIndexesForLoad.clear()
        if (catalogIndices.isNotEmpty()) {
            // Sorted so the load list is always in ascending catalog order.
            selectedSessionIndexesForLoad.addAll(catalogIndices.sorted())
        }
    }

    /**
     * Каталожные индексы для обновления графика: из выбранных в графике сессий,
     * иначе из [selectedSessionIndexesForLoad]; null, если оба набора пусты.
     */
    fun resolveChartRefreshCatalogSelection(
        chartState: ChartState?,
        catalogSessions: List<SessionInfo>,
    ): Set<Int>? {
        val fromChart = chartState?.let {
            catalogIndicesFromChartSelection(it, catalogSessions)
        }.orEmpty()
        // A chart selection wins even when the load list is also non-empty.
        if (fromChart.isNotEmpty()) {
            return fromChart
        }
        val fallback = selectedSessionIndexesForLoad.toSet()
        if (fallback.isNotEmpty()) return fallback
        return null
    }
}
