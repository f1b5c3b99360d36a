/*
 * Implements the chart screen's session actions: opening the picker, toggling selected indexes,
 * refreshing sessions together with their data, and exporting the chart image, plus a no-data
 * body. Each action either mutates ChartNavigationRetained or calls
 * manager.instrument.getSessions. The picker's fetch is non-forced and runs only when the catalog
 * is empty, while refreshChartSessions always forces a reload. A refresh passes its resolved index
 * set to syncSelectedSessionIndexesForLoad, so the retained selection built by
 * toggleSessionSelection gets updated to that resolved set.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton

/**
 * Always leaves a string in exportResult. The caller supplies the localized prefix and failure
 * text, so this function does no lookup of its own.
 */
internal fun exportChart(
        density: Float,
        savedPrefix: String,
        saveFailedText: String,
        chartLayoutCoords: MutableState<LayoutCoordinates?>,
    exportResult: MutableState<String?>,
) {
        // Reads the coordinates at call time, so the capture uses whichever layout was placed last
        // before the call.
        val path = exportChartToImage(chartLayoutCoords.value, density, "chart")
        // A null path means the capture did not produce a file, so the failure text replaces the
        // prefixed path.
        exportResult.value = if (path != null) "$savedPrefix$path" else saveFailedText
    }
/**
 * Sets the visibility flag before any fetch starts, so the picker shows even while getSessions is
 * still pending.
 */
internal fun openSessionPicker(
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    availableSessions: State<List<SessionInfo>>,
) {
    chartRetained.showSessionPicker = true
    // The picker opens at once; a non-forced fetch runs only while no catalog is held, so
    // reopening it does not request the sessions again.
    if (availableSessions.value.isEmpty()) {
        manager.instrument.getSessions()
    }
}
/**
 * Forces a reload of the session catalog with data, limited to the resolved indexes when a
 * selection resolves.
 */
internal fun refreshChartSessions(
    chartRetained: ChartNavigationRetained,
    chartState: ChartState?,
    manager: DeviceGateway,
    availableSessions: State<List<SessionInfo>>,
    data: State<DeviceData?>,
) {
    // Fall back to the sessions reported in the device data when no catalog has been loaded yet.
    val catalogSessions = availableSessions.value.ifEmpty {
        // For example, an empty catalog together with null data gives an empty list to the
        // resolver.
        data.value?.sessions ?: emptyList()
    }
    // Resolution receives the current chart state together with the chosen session list, and a
    // null result means no index selection.
    val indexesOnGetSessions =
        chartRetained.resolveChartRefreshCatalogSelection(chartState, catalogSessions)
    // A null resolution clears the retained selection instead of keeping the previous one, so the
    // retained indexes always match what is requested below.
    chartRetained.syncSelectedSessionIndexesForLoad(indexesOnGetSessions.orEmpty())
    // Pass explicit indexes only when a selection was resolved; otherwise the request carries no
    // index selection.
    if (indexesOnGetSessions != null) {
        manager.instrument.getSessions(
            withData = true,
            selectedSessionIndexes = indexesOnGetSessions,
            forceRefresh = true,
        )
    } else {
        manager.instrument.getSessions(withData = true, forceRefresh = true)
    }
}
/**
 * Mutates the retained collection in place. idx is stored as given, with no range check against
 * the catalog.
 */
internal fun toggleSessionSelection(chartRetained: ChartNavigationRetained, idx: Int) {
    // Each call flips membership of idx, so two calls with the same index leave the selection
    // unchanged.
    if (chartRetained.selectedSessionIndexesForLoad.contains(idx)) {
        chartRetained.selectedSessionIndexesForLoad.remove(idx)
    } else {
        chartRetained.selectedSessionIndexesForLoad.add(idx)
    }
}
/**
 * Shown when there is no chart data; its button opens the same session picker.
 */
@Composable
internal fun ColumnScope.ChartsScreenNoDataBody(
    isDark: Boolean,
    chartRetained: ChartNavigationRetained,
    availableSessions: State<List<SessionInfo>>,
    manager: DeviceGateway,
) {
    // Unlike ChartsScreenEmptyBody, this Column adds no padding of its own, so its width and
    // insets come from the caller's column.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = t(TrKey.CHART_NO_DATA),
            style = MaterialTheme.typography.titleMedium,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = t(TrKey.CHART_LOAD_FROM_DEVICE_HINT),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark),
        )
        // Uses the same label key as the empty body's button, and its click follows the same path
        // through openSessionPicker.
        PrimaryButton(
            text = t(TrKey.CHART_SELECT_AND_LOAD),
            onClick = {
                openSessionPicker(
                    chartRetained = chartRetained,
                    manager = manager,
                    availableSessions = availableSessions,
                )
            },
        )
    }
}
