package com.garvimex

private suspend fun ChartNavigationRetained.copySelectedSessions(selectedSessionsKey: List<Int>) {
    if (!splitSyncWheel) {
        independentSplitChartStates.values.forEach { st ->
            st.selectedSessionIndexes.clear()
            st.selectedSessionIndexes.addAll(selectedSessionsKey)
        }
    }
}
