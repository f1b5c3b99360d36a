/*
 * Supplies the session picker's row text and thin getters and setters over the chart screen's
 * Compose state holders. The picker helpers delegate to the localized label functions. The
 * accessors read or write value, or intValue, so reads in composition subscribe the caller and
 * writes invalidate those readers. setChartLayoutCoords is the one setter exposed internally, and
 * the placement handlers use it. A restart helper re-invokes ChartsScreen with only chartRetained.
 */
package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import com.garvimex.ui.sessions.sessionPickerRowLabelsLoc
import com.garvimex.ui.sessions.sessionPickerSubtitleLoc

// Row title for the session picker: the first of the localized row labels.
@Composable
internal fun ChartsScreenPickerRow(idx: Int, s: SessionInfo): String {
    return sessionPickerRowLabelsLoc(idx, s).first
}

/**
 * Returns the subtitle line for a picker row. Unlike ChartsScreenPickerRow, it needs only the
 * session and no index.
 */
@Composable
internal fun ChartsScreenPickerSession(s: SessionInfo): String {
    return sessionPickerSubtitleLoc(s)
}

// Accessors for the chart screen's state holders.
internal fun chartsScreenIsLoading(isLoadingState: State<Boolean>): Boolean =
    isLoadingState.value

/**
 * Called during composition, each of these reads subscribes the calling scope, so it recomposes
 * when that holder's value changes.
 */
private fun loadingProg(loadingProgState: State<LoadingProgress>): LoadingProgress =
    loadingProgState.value

/**
 * Returns the current session catalog. An empty list is what openSessionPicker takes to mean that
 * no catalog is held, which triggers a fetch.
 */
internal fun chartsScreenAvailableSessions(availableSessionsState: State<List<SessionInfo>>): List<SessionInfo> =
    availableSessionsState.value

/**
 * Returns null while no device data is held, so callers must handle the absent case.
 */
internal fun chartsScreenData(dataState: State<DeviceData?>): DeviceData? =
    dataState.value

/**
 * Reading this counter in composition subscribes the caller, so every change to the value
 * recomposes it.
 */
internal fun displayUnitsEpochValue(displayUnitsEpochState: State<Long>): Long =
    displayUnitsEpochState.value

/**
 * intValue reads the primitive int directly, so no Integer is boxed on each read.
 */
private fun chartColorRev(chartColorRevState: MutableIntState): Int =
    chartColorRevState.intValue

/**
 * Returns the stored layout mode, which only setChartLayoutModePrev replaces.
 */
private fun chartLayoutModePrev(chartLayoutModePrevState: MutableState<ChartState.LayoutMode>): ChartState.LayoutMode =
    chartLayoutModePrevState.value

/**
 * Writing a new mode invalidates every scope that read chartLayoutModePrev.
 */
private fun setChartLayoutModePrev(
    chartLayoutModePrevState: MutableState<ChartState.LayoutMode>,
    mode: ChartState.LayoutMode
) {
    chartLayoutModePrevState.value = mode
}

/**
 * Returns null until a placement handler stores coordinates, or after null has been written.
 */
private fun chartLayoutCoords(chartLayoutCoordsState: MutableState<LayoutCoordinates?>): LayoutCoordinates? =
    chartLayoutCoordsState.value

/**
 * Null is accepted here, so readers of chartLayoutCoords must handle absent coordinates.
 */
internal fun setChartLayoutCoords(
    chartLayoutCoordsState: MutableState<LayoutCoordinates?>,
    coordinates: LayoutCoordinates?
) {
    chartLayoutCoordsState.value = coordinates
}

/**
 * A null value means no export message is held. exportChart writes either the saved path with its
 * prefix or the failure text.
 */
private fun exportResult(exportResultState: MutableState<String?>): String? =
    exportResultState.value

/**
 * Passing null clears the stored result.
 */
private fun setExportResult(exportResultState: MutableState<String?>, s: String?) {
    exportResultState.value = s
}

// Re-invokes the screen when its recompose scope restarts.
@Composable
private fun chartsScreenRestart(chartRetained: ChartNavigationRetained) {
    // Only chartRetained is passed, so any other ChartsScreen parameter takes its default on
    // restart.
    ChartsScreen(chartRetained = chartRetained)
}
