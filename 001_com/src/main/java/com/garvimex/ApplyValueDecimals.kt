package com.garvimex

import com.garvimex.common.DisplayUnitsPrefs

private suspend fun ChartNavigationRetained.applyValueDecimals() {
    val d = DisplayUnitsPrefs.valueDecimals()
    // Only independent split states get the decimals; synced mode leaves them alone.
    if (!splitSyncWheel) {
        independentSplitChartStates.values.forEach { it.axisFractionDigits = d }
    }
}
