/*
 * Stateless report-screen helpers: channel flags become a raw index set, and a column's sort state
 * cycles and is read back as a direction.
 */
package com.garvimex.ui.report

/**
 * Maps the selected channel flags to their raw channel indexes.
 * Returns null when every channel is selected.
 */
fun selectedRawChannelIndexes(
    selectedFlags: List<Boolean>,
    channelRawIndexes: List<Int>,
): Set<Int>? {
    val selected = selectedFlags.indices
        .filter { selectedFlags.getOrElse(it) { true } }
        .mapNotNull { channelRawIndexes.getOrNull(it) }
        .toSet()
    // Flags [true,false,true] over raw [4,7,9] give {4,9}; selecting all three gives null.
    return if (selected.size == channelRawIndexes.size) null else selected
}

fun toggleReportTableSort(
    current: ReportDataTableSortState?,
    key: String,
): ReportDataTableSortState? {
    return when {
        // The same key cycles through ascending, then descending, then cleared; a different key
        // restarts at ascending.
        current == null || current.key != key -> ReportDataTableSortState(key = key, ascending = true)
        current.ascending -> ReportDataTableSortState(key = key, ascending = false)
        else -> null
    }
}

fun reportTableSortDirection(
    state: ReportDataTableSortState?,
    key: String,
): Int? = if (state == null || state.key != key) {
    null
} else if (state.ascending) {
    1
} else {
    -1
}
