package com.garvimex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.calcDewPointC
import com.garvimex.reports.dewPointPressureHpaOrNull
import com.garvimex.theme.AppCard
import com.garvimex.theme.Dimens
import com.garvimex.ui.sessions.sessionPickerRowLabelsLoc
import com.garvimex.ui.sessions.sessionPickerSubtitleLoc

@Composable
private fun firstSessionLabel(idx: Int, s: SessionInfo) = sessionPickerRowLabelsLoc(idx, s).first

@Composable
private fun sessionSubtitle(s: SessionInfo) = sessionPickerSubtitleLoc(s)

@Composable
private fun dataContent(
    isDark: Boolean,
    retained: DataNavigationRetained,
    data: DeviceData,
    availableSessions: State<List<SessionInfo>>,
) {

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // requiredWidthIn ignores the parent's constraints, so below 800 dp the card overflows
        // rather than shrinking.
        AppCard(
            isDark = isDark,
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .requiredWidthIn(min = 800.dp)
                .widthIn(max = 1220.dp),
            padding = Dimens.innerPadding,
        ) {
            dataCardContent(isDark, retained, data, availableSessions, this)
        }
    }
}

private fun toggleSort(retained: DataNavigationRetained, key: String) {
    // Clicking cycles one column through ascending, descending, then no sort; clicking a different
    // column always restarts at ascending.
    retained.tableSortState = when {
        retained.tableSortState?.key != key -> DataTableSortState(key, true)
        retained.tableSortState?.ascending == true -> DataTableSortState(key, false)
        else -> null
    }
}

/**
 * Returns 1 for ascending, -1 for descending, and null when this column is not the sorted one.
 */
private fun sortDirectionFor(retained: DataNavigationRetained, key: String): Int? =
    retained.tableSortState?.takeIf { it.key == key }?.ascending?.let { if (it) 1 else -1 }

/**
 * A missing session, channel or measurement index yields null, and NaN is treated the same as a
 * missing reading.
 */
private fun rowChannelValue(data: DeviceData, row: TableRowRef, ci: Int): Double? {
    return data.sessions.getOrNull(row.sessionIdx)
        ?.let { s -> data.data[s]?.getOrNull(ci) }
        ?.getOrNull(row.measureIdx)
        ?.takeIf { !it.isNaN() }
}

private fun rowDerivedValue(derivedCfg: DerivedHygroConfig?, data: DeviceData, row: TableRowRef, kind: String): Double? {
    val cfg = derivedCfg ?: return null
    // Both temperature and humidity must be present for the row, or no derived value is shown.
    val t = rowChannelValue(data, row, cfg.tempRawIdx) ?: return null
    val rh = rowChannelValue(data, row, cfg.rhRawIdx) ?: return null
    return when (kind) {
        "td" -> {
            // The dew point also needs a pressure; when none is available the cell stays empty.
            val p = dewPointPressureHpaOrNull(cfg) { idx -> rowDerivedValueAt(row, data, idx) } ?: return null
            calcDewPointC(t, rh, p).takeIf { !it.isNaN() }
        }
        "ah" -> calcAbsoluteHumidityGm3(t, rh).takeIf { !it.isNaN() }
        else -> null
    }
}

private fun rowValueByColumn(derivedCfg: DerivedHygroConfig?, data: DeviceData, row: TableRowRef, col: DisplayColumn): Double? =
    if (col.isDerived)
        rowDerivedValue(derivedCfg, data, row, col.derivedKind ?: "")
    else
        col.rawIdx?.let { ci -> rowChannelValue(data, row, ci) }
