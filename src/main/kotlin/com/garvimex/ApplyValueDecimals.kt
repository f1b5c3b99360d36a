/*
 * Copies the value-decimals preference into each independent split chart's axisFractionDigits
 * unless splitSyncWheel is set.
 */
package com.garvimex

import com.garvimex.common.DisplayUnitsPrefs

internal suspend fun ChartNavigationRetained.syncReferenceXAcrossLoadedCharts() {
    val d = DisplayUnitsPrefs.valueDecimals()
    if (!splitSyncWheel) {
        independentSplitChartStates.values.forEach { it.axisFractionDigits = d }
    }
}
