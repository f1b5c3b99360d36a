/*
 * When splitSyncWheel is false, each independent split chart state copies display settings from
 * the given state.
 */
package com.garvimex

internal suspend fun ChartNavigationRetained.alignAllChartStatesFromMaster(chartState: ChartState) {
    if (!splitSyncWheel) {
        independentSplitChartStates.values.forEach { it.copySplitDisplaySettingsFrom(chartState) }
    }
}
