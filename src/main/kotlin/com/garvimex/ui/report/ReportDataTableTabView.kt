package com.garvimex.ui.report

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.isChannelNA
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.reportVisibleChannelPairs
import com.garvimex.reports.toRawHazardThreshold

/** Таблица: строки выбранных каналов, сортировка — [ReportDataTable]. */
@Composable
fun ReportDataTableTabView(
    data: DeviceData,
    cachedRows: List<DataRow>,
    appliedChannelFilters: List<ChannelFilter>,
    appliedChannelSelected: List<Boolean>,
    channelRawIndexes: List<Int>,
    reportTableSortState: ReportDataTableSortState?,
    onToggleSort: (String) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    val selChIdx = selectedRawChannelIndexes(appliedChannelSelected, channelRawIndexes)
    // Each pair carries a raw channel index (first) and the column's channel (second); the raw
    // index addresses both row values and channel filters.
    val selectedPairs = reportVisibleChannelPairs(data.deviceType, selChIdx)
    val tblChs = selectedPairs.map { it.second }
    val tblIdxMap = selectedPairs.map { it.first }
    val devTypeTbl = data.deviceType
    val tblThr = tblChs.mapIndexed { li, _ ->
        val gi = tblIdxMap[li]
        // getOrNull yields a null filter when the filter list is shorter than the raw index.
        toRawHazardThreshold(appliedChannelFilters.getOrNull(gi), devTypeTbl, gi)
    }
    // Значения, помеченные как NA, заменяются на NaN
    val tblMappedRows = cachedRows.map { r ->
        DataRow(
            r.sessionNo,
            r.time,
            tblIdxMap.map { gi ->
                val v = r.vals.getOrElse(gi) { Double.NaN }
                // A raw index past the end of the row's values also becomes NaN, so the sort below
                // treats NA and missing cells alike.
                if (isChannelNA(v, devTypeTbl)) Double.NaN else v
            },
        )
    }
    // Row numbers are 1-based and assigned in cachedRows order before sorting, so sorting by "no"
    // restores the original order.
    val tableRows = tblMappedRows.mapIndexed { idx, row -> ReportDataTableRow(idx + 1, row) }
    val sortedTableRows = remember(tableRows, reportTableSortState) {
        // With no sort state the rows stay in their original order.
        val s = reportTableSortState ?: return@remember tableRows
        val out = tableRows.toList()
        when {
            s.key == "no" -> if (s.ascending) out.sortedBy { it.rowNo } else out.sortedByDescending { it.rowNo }
            s.key == "time" -> if (s.ascending) out.sortedBy { it.row.time } else out.sortedByDescending { it.row.time }
            s.key.startsWith("ch:") -> {
                // The number after "ch:" indexes the mapped values, i.e. the table column
                // position, not the raw channel index; a non-numeric suffix leaves the rows
                // unsorted.
                val ci = s.key.substringAfter("ch:").toIntOrNull() ?: return@remember out
                fun cellValue(row: DataRow): Double? =
                    row.vals.getOrElse(ci) { Double.NaN }.takeUnless { it.isNaN() }
                val sorted = out.sortedWith { a, b ->
                    val va = cellValue(a.row)
                    val vb = cellValue(b.row)
                    // NaN cells compare as greater than any number, so in ascending order they go
                    // last: values 3, NaN, 1 give 1, 3, NaN.
                    when {
                        va == null && vb == null -> 0
                        va == null -> 1
                        vb == null -> -1
                        else -> va.compareTo(vb)
                    }
                }
                // Reversing the whole ascending list puts NaN cells first when descending: NaN, 3,
                // 1.
                if (s.ascending) sorted else sorted.asReversed()
            }
            else -> out
        }
    }
    // sortDirectionFor is evaluated per column key against the current sort state.
    ReportDataTable(
        rows = sortedTableRows,
        channels = tblChs,
        thresholds = tblThr,
        deviceType = devTypeTbl,
        rawChannelIndexes = tblIdxMap,
        sortDirectionFor = { key -> reportTableSortDirection(reportTableSortState, key) },
        onToggleSort = onToggleSort,
        is2PT = devTypeTbl == DeviceType.ECLERK_M_2PT,
        isDark = isDark,
        modifier = modifier,
    )
}
