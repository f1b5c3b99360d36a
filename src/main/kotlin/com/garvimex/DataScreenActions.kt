/*
 * Handles the Data screen's session choice and a few small table and menu callbacks, all working
 * on the shared DataNavigationRetained state. The picker collects catalog indexes in
 * selectedSessionIndexesForLoad through toggleSessionSelection. applySessionSelection then either
 * narrows the table to loaded sessions through selectedTableSessionIndexes or asks the view model
 * to reload. The analysis card and the derived-column toggles write flags into the same holder,
 * and the row helpers turn table rows into comparable Double values for sorting.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.data.compareNullableDouble
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.data.mapCatalogSelectionToLoadedIndices
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.theme.DS
import com.garvimex.ui.data.SessionAnalysisPanel

// Part of the DataScreen file: helpers that handle the session picker, the
// session analysis card and the sorting and positioning of data table rows.
// Members declared in other parts of this file and used here:
//   internal fun rowChannelValue(data: DeviceData, row: TableRowRef, ci: Int): Double?
//   internal fun rowValueByColumn(derivedCfg: DerivedHygroConfig, data: DeviceData, row: TableRowRef, col: DisplayColumn): Double?

internal fun toggleSessionSelection(retained: DataNavigationRetained, idx: Int) {
    // The membership test picks the opposite action, so each call flips exactly one session in or
    // out of the set.
    if (idx in retained.selectedSessionIndexesForLoad) {
        retained.selectedSessionIndexesForLoad.remove(idx)
    } else {
        retained.selectedSessionIndexesForLoad.add(idx)
    }
}

/**
 * There are two outcomes: the local table filter is filled, or the view model reloads. In both
 * cases the picker is hidden first.
 */
internal fun applySessionSelection(
    retained: DataNavigationRetained,
    vm: DataViewModel,
    data: DeviceData,
    availableSessions: State<List<SessionInfo>>,
) {
    // Snapshot the picks into a new set before the retained state is changed below.
    val selected = retained.selectedSessionIndexesForLoad.toSet()
    retained.showSessionPicker = false
    // Clear the old table filter first, so the reload paths never keep stale loaded indices.
    retained.selectedTableSessionIndexes.clear()
    // With nothing picked, refreshData gets null rather than an empty set.
    if (selected.isEmpty()) {
        vm.refreshData(null)
        return
    }
    val mapped = mapCatalogSelectionToLoadedIndices(
        selected,
        availableSessions.value,
        data.sessions,
    )
    // Filter the table locally only when every picked session maps to a loaded one and not all
    // loaded sessions are picked. Otherwise reload with the catalog selection.
    if (mapped.size == selected.size && mapped.size < data.sessions.size) {
        retained.selectedTableSessionIndexes.addAll(mapped)
    } else {
        // This branch also covers picking every loaded session. The reload then uses the picked
        // catalog sessions, and the table filter stays empty, which the settings panel labels as
        // all sessions.
        vm.refreshData(selected)
    }
}

@Composable
internal fun ColumnScope.SessionAnalysisContent(
    isDark: Boolean,
    retained: DataNavigationRetained,
    data: DeviceData,
    availableSessions: State<List<SessionInfo>>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = t(TrKey.DATA_SESSION_ANALYSIS),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Closing only clears showSessionAnalysis; no session selection is touched.
        TextButton(onClick = { retained.showSessionAnalysis = false }) {
            Text(t(TrKey.COMMON_CLOSE))
        }
    }
    Spacer(Modifier.height(12.dp))
    // Content taller than 760 dp scrolls inside this column instead of stretching the card.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 360.dp, max = 760.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Fall back to the loaded sessions when the catalog list is empty.
        val recentSessions = availableSessions.value.ifEmpty { data.sessions }
        SessionAnalysisPanel(
            data,
            recentSessions,
            isDark,
        )
    }
}

/**
 * This overload reads one raw channel by index. It is passed as the channel lookup for the dew
 * point pressure in the four-argument rowDerivedValue, which shares its name.
 */
internal fun rowDerivedValue(row: TableRowRef, data: DeviceData, rawIdx: Int): Double {
    // A missing channel value becomes NaN, so callers always get a non-null Double.
    return rowChannelValue(data, row, rawIdx) ?: Double.NaN
}

/**
 * This is used as a sort comparator. Both rows go through rowValueByColumn, so raw and derived
 * columns sort by the same values the rows display, with missing ones as null.
 */
internal fun compareRowsByColumn(
    col: DisplayColumn,
    sortState: DataTableSortState,
    derivedCfg: DerivedHygroConfig?,
    data: DeviceData,
    a: TableRowRef,
    b: TableRowRef,
): Int {
    val av = rowValueByColumn(derivedCfg, data, a, col)
    val bv = rowValueByColumn(derivedCfg, data, b, col)
    // Null ordering and the sort direction are both handled by compareNullableDouble.
    return compareNullableDouble(av, bv, sortState.ascending)
}

/**
 * The stored value is in pixels: the anchor's measured height plus a 4 dp gap converted with the
 * current density.
 */
internal fun onDataInfoSettingsPositioned(
    retained: DataNavigationRetained,
    density: Density,
    coords: LayoutCoordinates,
) {
    // The menu opens just below the anchor. For example, a 120 px anchor at density 2.0 gives 120
    // + 8 = 128 px.
    retained.dataInfoSettingsMenuY =
        coords.size.height + with(density) { 4.dp.roundToPx() }
}

internal fun onDerivedDewPointToggled(retained: DataNavigationRetained, value: Boolean) {
    retained.showDerivedDewPoint = value
    // Store the choice in preferences as well as in the retained screen state.
    DisplayUnitsPrefs.setDataDerivedDewPointVisible(value)
}

/**
 * This follows the same order as the dew point toggle: the screen flag first, then the absolute
 * humidity preference.
 */
internal fun onDerivedAhToggled(retained: DataNavigationRetained, value: Boolean) {
    retained.showDerivedAbsoluteHumidity = value
    DisplayUnitsPrefs.setDataDerivedAhVisible(value)
}
