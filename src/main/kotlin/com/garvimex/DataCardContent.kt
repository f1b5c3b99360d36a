/*
 * Renders the data screen's card body inside a caller's Column: a header row of sort cells, then
 * either an empty message or a scrollable table with a counter row. Header clicks call toggleSort
 * or sortColumnToggle against retained, and sortDirectionFor reads back the direction each cell
 * shows, so the sort state lives in DataNavigationRetained. The caller passes the already-sorted
 * list. Row drawing is handed to dataRows together with the columns, the derived config, the index
 * map and the thresholds. allRows only decides which branch is shown.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.HazardThreshold
import com.garvimex.theme.DS
import com.garvimex.ui.PlatformVerticalScrollbar
import com.garvimex.ui.data.DataTableHeaderCell

// This part holds the card content of the data screen: the column header row, the empty
// message or the measurements table with its row counter, and readers for delegated state.
// Used here, declared elsewhere: toggleSort, sortDirectionFor (DataScreen.3.kt), sortColumnToggle,
// LazyListScope.dataRows (DataScreenKt.kt).

@Composable
internal fun ColumnScope.DataCardContent(
    isDark: Boolean,
    allRows: List<TableRowRef>,
    sorted: List<TableRowRef>,
    retained: DataNavigationRetained,
    displayColumns: List<DisplayColumn>,
    data: DeviceData,
    derivedCfg: DerivedHygroConfig?,
    rawToUiIndex: Map<Int, Int>,
    chartViolationThresholds: State<List<HazardThreshold>>,
) {
    // The header takes a fixed colour per theme and 14 by 10 dp of padding. Cells share the row
    // width by weight: 0.4, 0.8 and 1.6 for the fixed columns, then 1 for each display column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(if (isDark) 0xFF1E3A5F else 0xFF1F3F6F))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keyed on retained so the click lambda keeps its identity across recompositions and is
        // rebuilt only when retained changes.
        DataTableHeaderCell(
            t(TrKey.DATA_COL_NO),
            0.4f,
            sortDirection = sortDirectionFor(retained, "no"),
            onClick = remember(retained) { { toggleSort(retained, "no") } }
        )
        // The session column sorts by the key "session". The same string goes to toggleSort and
        // sortDirectionFor, so the arrow shown follows the sort that was applied.
        DataTableHeaderCell(
            t(TrKey.DATA_COL_SESSION),
            0.8f,
            sortDirection = sortDirectionFor(retained, "session"),
            onClick = remember(retained) { { toggleSort(retained, "session") } }
        )
        // The time column is the widest fixed column. For example, with 3 display columns the
        // weights total 0.4 + 0.8 + 1.6 + 3 = 5.8, so time takes 1.6 / 5.8, about 28% of the row.
        DataTableHeaderCell(
            t(TrKey.DATA_COL_TIME),
            1.6f,
            sortDirection = sortDirectionFor(retained, "time"),
            onClick = remember(retained) { { toggleSort(retained, "time") } }
        )
        // Derived columns get a different header text colour. Every display column sorts and shows
        // its direction by col.key, so two columns with the same key would share one sort state.
        displayColumns.forEach { col ->
            val headerColor =
                if (col.isDerived) Color(0xFFBFDBFE) else Color.White
            // Also keyed on col because the lambda captures it; keying on retained alone would
            // leave a stale column after the list changes.
            DataTableHeaderCell(
                col.title,
                1f,
                headerColor,
                sortDirectionFor(retained, col.key),
                remember(retained, col) { { sortColumnToggle(col, retained) } }
            )
        }
    }

    when {
        // The empty message appears only when there are no rows at all; if rows exist but sorted
        // is empty, the table and a zero counter are still shown.
        allRows.isEmpty() -> {
            // weight(1f) gives the box all the leftover card height, so the message sits centred
            // in the space the table would take.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().fillMaxHeight(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    t(TrKey.DATA_NO_MEASUREMENTS),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        else -> {
            // Remembered inside this branch, so the scroll position is dropped whenever the empty
            // message replaces the table, and the table starts at the top when rows return.
            val tableListState = rememberLazyListState()
            // weight(1f) takes the leftover height so the counter row stays at the bottom.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().background(DS.surface(isDark)),
                contentAlignment = Alignment.TopStart
            ) {
                // The list fills the weighted box and scrolls on its own, while the header row
                // above stays fixed.
                LazyColumn(modifier = Modifier.fillMaxSize(), state = tableListState) {
                    // dataRows receives sorted, so the rows are listed in the current sort order.
                    // derivedCfg, rawToUiIndex and the thresholds state pass through unchanged.
                    dataRows(
                        sorted,
                        isDark,
                        data,
                        displayColumns,
                        derivedCfg,
                        rawToUiIndex,
                        chartViolationThresholds,
                    )
                }
                // Shares tableListState with the list so the bar follows its scroll; declared
                // after the list so it draws on top at the end edge.
                PlatformVerticalScrollbar(
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    lazyListState = tableListState
                )
            }
            // Counts sorted, not allRows, so the counter matches the rows actually listed.
            val total = sorted.size
            // The counter bar sits below the table on the container colour, with 14 by 8 dp of
            // padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.container(isDark))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The arguments are first shown row, last shown row and total; all rows are shown,
                // so 250 rows give (1, 250, 250) and an empty sorted list gives (0, 0, 0).
                Text(
                    text = t(TrKey.DATA_TABLE_ROWS_SHOWN_FMT, if (total > 0) 1 else 0, total, total),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

// Readers for the screen's delegated state values.
private fun dataStateValue(stateDelegate: State<DataState>): DataState =
    stateDelegate.value

/**
 * Reading value here in composition subscribes the caller to threshold changes.
 */
private fun chartViolationThresholdsValue(
    thresholdsDelegate: State<List<HazardThreshold>>,
): List<HazardThreshold> = thresholdsDelegate.value

/**
 * Unlike its private neighbours, this reader is internal and returns the current session catalog,
 * with an empty list when none is loaded.
 */
internal fun availableSessionsValue(
    sessionsDelegate: State<List<SessionInfo>>,
): List<SessionInfo> = sessionsDelegate.value

/**
 * Returns null when no session error is recorded.
 */
private fun lastSessionErrorValue(errorDelegate: State<String?>): String? =
    errorDelegate.value
