/*
 * Drops independent split chart states whose key is absent from visibleChannels, unless
 * splitSyncWheel is true.
 */
package com.garvimex

internal suspend fun ChartNavigationRetained.dropStaleIndependentChartStatesIfSyncWheel(visibleChannels: List<Int>) {
    if (!splitSyncWheel) {
        val allowed = visibleChannels.toSet()
        independentSplitChartStates.keys.retainAll { it in allowed }
    }
}
