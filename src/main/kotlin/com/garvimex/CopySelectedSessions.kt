/*
 * Replaces every independent split chart state's selected session indexes with the given list,
 * unless the split wheel is synced.
 */
package com.garvimex

internal suspend fun ChartNavigationRetained.syncReferenceXIfSelectionChanged(selectedSessionsKey: List<Int>) {
    if (!splitSyncWheel) {
        independentSplitChartStates.values.forEach { st ->
            st.selectedSessionIndexes.clear()
            // Clearing first leaves no earlier indexes behind.
            st.selectedSessionIndexes.addAll(selectedSessionsKey)
        }
    }
}
