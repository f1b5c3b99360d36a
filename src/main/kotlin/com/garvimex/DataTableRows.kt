/*
 * Builds the data table's body. dataRows adds one lazy item per TableRowRef in the already sorted
 * list, and DataRow draws each one as row number, session number, timestamp and one cell per
 * display column. Cells read raw readings straight from DeviceData, or derived values through
 * rowDerivedValue. Raw cells turn red when they fall outside the threshold mapped to their
 * channel. The file also opens the session picker and forwards header clicks to toggleSort.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.HazardThreshold
import com.garvimex.theme.DS
import com.garvimex.ui.data.syncDataSessionPickerSelection

/**
 * The picker is shown even when the catalog is empty; in that case a session list request is sent
 * to the instrument right after.
 */
internal fun openSessionPicker(
    retained: DataNavigationRetained,
    data: DeviceData,
    vm: DataViewModel,
    availableSessions: State<List<SessionInfo>>,
) {
    // The picker selection is synced before the picker becomes visible, so it opens on the current
    // choice.
    syncDataSessionPickerSelection(
        retained,
        availableSessionsValue(availableSessions),
        data.sessions,
    )
    retained.showSessionPicker = true
    // Nothing loaded yet: ask the instrument for its session list
    if (availableSessionsValue(availableSessions).isEmpty()) {
        vm.deviceManager.instrument.getSessions(false)
    }
}

/**
 * This is the header click handler. The column's key is the sort key, and sortDirectionFor matches
 * on that same key to show the arrow.
 */
internal fun sortColumnToggle(
    column: DisplayColumn,
    retained: DataNavigationRetained,
) {
    toggleSort(retained, column.key)
}

/**
 * Lazy list keys must be unique, so each session/measure pair may appear only once in sorted. The
 * hyphen keeps pairs like 1/23 and 12/3 apart ("1-23" vs "12-3"), and the key follows the row
 * across re-sorting.
 */
private fun dataRowKey(
    sorted: List<TableRowRef>,
    index: Int,
): Any = sorted[index].let { "${it.sessionIdx}-${it.measureIdx}" }

/**
 * index is the row's position in sorted. It is used both to look up the row and to pick its stripe
 * color, so the stripes follow display order, not the underlying data.
 */
@Composable
private fun LazyItemScope.DataRow(
    sorted: List<TableRowRef>,
    isDark: Boolean,
    data: DeviceData,
    displayColumns: List<DisplayColumn>,
    derivedCfg: DerivedHygroConfig?,
    rawToUiIndex: Map<Int, Int>,
    chartViolationThresholds: State<List<HazardThreshold>>,
    index: Int,
) {
    val rowRef = sorted[index]
    // Even rows use the surface color and odd rows a half-transparent container, which produces
    // the striping.
    val bgColor =
        if (index % 2 == 0) DS.surface(isDark) else DS.container(isDark).copy(alpha = 0.5f)

    // A row pointing past the current sessions gives null measures, so every raw column shows a
    // dash instead of throwing.
    val session = data.sessions.getOrNull(rowRef.sessionIdx)
    // measures is the session's list of channels, each a list of readings. The measure index then
    // selects one reading inside a channel.
    val measures = session?.let { data.data[it] }
    val idx = rowRef.measureIdx

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(bgColor)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The three leading columns have weights 0.4, 0.8 and 1.6, and each value column has 1.0.
        // With two value columns a row splits into 4.8 parts, and the timestamp gets a third of
        // the width.
        Text(
            text = rowRef.rowNo.toString(),
            modifier = Modifier.weight(0.4f),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark),
        )
        Text(
            text = rowRef.sessionDisplayNo.toString(),
            modifier = Modifier.weight(0.8f),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark),
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = rowRef.ts,
            modifier = Modifier.weight(1.6f),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.Medium,
        )

        displayColumns.forEach { col ->
            val v: Double? =
                if (col.isDerived) {
                    // Derived cells use the same function as sorting, so the sort order and the
                    // shown values agree.
                    rowDerivedValue(derivedCfg, data, rowRef, col.derivedKind ?: "")
                } else {
                    // A null rawIdx becomes -1 so getOrNull yields null. A NaN reading also counts
                    // as missing and renders as a dash.
                    measures?.getOrNull(col.rawIdx ?: -1)?.getOrNull(idx)?.takeIf { !it.isNaN() }
                }

            val rawIdx = col.rawIdx
            // Thresholds are stored by UI channel position, not raw channel index, so the raw
            // index is translated first. An unmapped channel or a missing threshold leaves thr
            // null and the cell is never flagged.
            val thr = rawIdx?.let { raw -> rawToUiIndex[raw]?.let { uiIdx -> chartViolationThresholds.value.getOrNull(uiIdx) } }
            // With lo 2.0 and hi 8.0, a reading of 8.5 is flagged and a reading of 8.0 is not.
            val lo = thr?.lo
            val hi = thr?.hi
            // Bounds are exclusive: a value equal to lo or hi is not a violation. A null bound
            // leaves that side open. Derived columns are never flagged.
            val violates =
                !col.isDerived &&
                    v != null &&
                    thr != null &&
                    ((lo != null && v < lo) || (hi != null && v > hi))

            // A dash covers both a missing value and a raw column without rawIdx. Derived values
            // use display precision, and raw ones use the formatting for that device type and
            // channel.
            val formatted =
                when {
                    v == null -> "\u2014"
                    col.isDerived -> formatByDisplayPrecision(v)
                    rawIdx != null ->
                        formatChannelValue(
                            v,
                            data.deviceType,
                            rawIdx,
                        )
                    else -> "\u2014"
                }
            // Every value cell has weight 1.0, and only the text color marks a violation.
            Text(
                text = formatted,
                modifier = Modifier.weight(1.0f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                color = if (violates) DS.red600 else DS.textPrimary(isDark),
            )
        }
    }
    // Each item ends with a half-transparent divider, so the last row has one too.
    HorizontalDivider(
        color = DS.border(isDark).copy(alpha = 0.5f),
    )
}

internal fun LazyListScope.dataRows(
    sorted: List<TableRowRef>,
    isDark: Boolean,
    data: DeviceData,
    displayColumns: List<DisplayColumn>,
    derivedCfg: DerivedHygroConfig?,
    rawToUiIndex: Map<Int, Int>,
    chartViolationThresholds: State<List<HazardThreshold>>,
) {
    // The key lambda ties item state to the session and measure pair rather than to list position,
    // so state stays with its row across re-sorting.
    items(
        count = sorted.size,
        key = { index -> dataRowKey(sorted, index) },
    ) { index ->
        DataRow(
            sorted = sorted,
            isDark = isDark,
            data = data,
            displayColumns = displayColumns,
            derivedCfg = derivedCfg,
            rawToUiIndex = rawToUiIndex,
            chartViolationThresholds = chartViolationThresholds,
            index = index,
        )
    }
}
