/*
 * Turns table rows into numbers. Raw readings come from DeviceData, and derived dew point or
 * absolute humidity values are computed from the temperature and humidity channels. The file also
 * holds the table's sort-state toggling and the session picker labels. rowValueByColumn is the
 * single entry used for sorting and dispatches on the column type.
 */
package com.garvimex

import androidx.compose.runtime.Composable
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.calcDewPointC
import com.garvimex.reports.dewPointPressureHpaOrNull
import com.garvimex.ui.sessions.sessionPickerRowLabelsLoc
import com.garvimex.ui.sessions.sessionPickerSubtitleLoc

/**
 * Only the first of the two labels returned by sessionPickerRowLabelsLoc is used.
 */
@Composable
internal fun firstSessionLabel(idx: Int, s: SessionInfo) = sessionPickerRowLabelsLoc(idx, s).first

@Composable
internal fun sessionSubtitle(s: SessionInfo) = sessionPickerSubtitleLoc(s)

internal fun toggleSort(retained: DataNavigationRetained, key: String) {
    // Clicking cycles one column through ascending, descending, then no sort; clicking a different
    // column always restarts at ascending.
    retained.tableSortState = when {
        retained.tableSortState?.key != key -> DataTableSortState(key, true)
        // With key "T" sorted ascending, a second click gives descending and a third gives null,
        // which leaves the table unsorted.
        retained.tableSortState?.ascending == true -> DataTableSortState(key, false)
        else -> null
    }
}

/**
 * Returns 1 for ascending, -1 for descending, and null when this column is not the sorted one.
 */
internal fun sortDirectionFor(retained: DataNavigationRetained, key: String): Int? =
    retained.tableSortState?.takeIf { it.key == key }?.ascending?.let { if (it) 1 else -1 }

/**
 * A missing session, channel or measurement index yields null, and NaN is treated the same as a
 * missing reading.
 */
internal fun rowChannelValue(data: DeviceData, row: TableRowRef, ci: Int): Double? {
    // The lookup runs session, then that session's channel list in data.data, then the
    // measurement. Any step returning null ends the chain with null.
    return data.sessions.getOrNull(row.sessionIdx)
        ?.let { s -> data.data[s]?.getOrNull(ci) }
        ?.getOrNull(row.measureIdx)
        ?.takeIf { !it.isNaN() }
}

/**
 * kind selects the formula. "td" and "ah" are the only kinds handled, and anything else gives
 * null.
 */
internal fun rowDerivedValue(derivedCfg: DerivedHygroConfig?, data: DeviceData, row: TableRowRef, kind: String): Double? {
    val cfg = derivedCfg ?: return null
    // Both temperature and humidity must be present for the row, or no derived value is shown.
    val t = rowChannelValue(data, row, cfg.tempRawIdx) ?: return null
    val rh = rowChannelValue(data, row, cfg.rhRawIdx) ?: return null
    return when (kind) {
        "td" -> {
            // The dew point also needs a pressure; when none is available the cell stays empty.
            val p = dewPointPressureHpaOrNull(cfg) { idx -> rowDerivedValue(row, data, idx) } ?: return null
            calcDewPointC(t, rh, p).takeIf { !it.isNaN() }
        }
        "ah" -> calcAbsoluteHumidityGm3(t, rh).takeIf { !it.isNaN() }
        else -> null
    }
}

/**
 * A raw column with a null rawIdx yields null, so it sorts as a missing value.
 */
internal fun rowValueByColumn(derivedCfg: DerivedHygroConfig?, data: DeviceData, row: TableRowRef, col: DisplayColumn): Double? =
    if (col.isDerived)
        rowDerivedValue(derivedCfg, data, row, col.derivedKind ?: "")
    else
        col.rawIdx?.let { ci -> rowChannelValue(data, row, ci) }
