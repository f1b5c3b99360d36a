package com.garvimex.chart

import com.garvimex.ChartState

/**
 * Строит список индексов каналов для отображения на графике по выбору в каталоге.
 *
 * Канал попадает в список, если выбран его индекс отображения, dataSeriesIndex
 * или (при неотрицательном значении) deviceRawChannelIndex.
 *
 * Пустой [selectedCatalogIndices] или отсутствие настроек каналов в [state] дают пустой список.
 */
fun resolveChartChannelIndices(
    state: ChartState,
    selectedCatalogIndices: Set<Int>
): List<Int> {
    val settings = state.channelSettings
    if (settings.isEmpty() || selectedCatalogIndices.isEmpty()) return emptyList()

    // With only one channel, any non-empty selection shows it, even when no selected index
    // matches.
    if (settings.size == 1 && selectedCatalogIndices.isNotEmpty()) {
        return listOf(0)
    }

    return settings.indices.filter { displayIndex ->
        val cs = settings[displayIndex]
        selectedCatalogIndices.contains(displayIndex) ||
            selectedCatalogIndices.contains(cs.dataSeriesIndex) ||
            (cs.deviceRawChannelIndex >= 0 && selectedCatalogIndices.contains(cs.deviceRawChannelIndex))
    }
}
