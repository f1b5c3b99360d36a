/*
 * Maps chart-selected session positions to catalog positions by matching equal SessionInfo values.
 */
package com.garvimex

import com.garvimex.device.data.SessionInfo

/** Индексы в [catalogSessions] для сессий, которые выбраны на графике. */
internal fun catalogIndicesFromChartSelection(
    chartState: ChartState,
    catalogSessions: List<SessionInfo>,
): Set<Int> {
    if (catalogSessions.isEmpty()) return emptySet()
    val list = chartState.data.sessions
    return chartState.selectedSessionIndexes
        .mapNotNull { local ->
            val info = list.getOrNull(local) ?: return@mapNotNull null
            catalogSessions.indexOfFirst { it == info }.takeIf { it >= 0 }
        }
        .toSet()
}
