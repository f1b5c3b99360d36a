package com.garvimex

private suspend fun ChartNavigationRetained.copySplitDisplaySettings(chartState: ChartState) {
    // Skipped while the split wheel is synced; only independent states receive copies.
    if (!splitSyncWheel) {
        independentSplitChartStates.values.forEach { it.copySplitDisplaySettingsFrom(chartState) }
    }
}
