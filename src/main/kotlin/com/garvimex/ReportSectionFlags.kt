/*
 * Reads and writes the report's section flags, the applied filter states, the picker visibility
 * and the table sort state. Two operations fill the editable form from device data.
 * applyChannelFiltersFromDevice overwrites the channel filters from the device config and then
 * syncs the violation thresholds. syncIntervalToReportSessions sets the time bounds from the
 * session start and end times. Both write the editable form only, so their values reach an export
 * only after tryApplyReportFilters commits them.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.ui.report.ReportDataTableSortState
import kotlin.Pair

/**
 * The value passed as run is stored as is.
 */
internal fun setIncludeChart(includeChart: MutableState<Boolean>, run: Boolean) {
    includeChart.value = run
}

internal fun getIncludeTable(includeTable: MutableState<Boolean>): Boolean {
    return includeTable.value
}
internal fun setIncludeTable(includeTable: MutableState<Boolean>, run: Boolean) {
    includeTable.value = run
}

internal fun getIncludeViolations(includeViolations: MutableState<Boolean>): Boolean {
    return includeViolations.value
}
internal fun setIncludeViolations(includeViolations: MutableState<Boolean>, run: Boolean) {
    includeViolations.value = run
}

internal fun getIncludeDerivedDewPoint(includeDerivedDewPoint: MutableState<Boolean>): Boolean {
    return includeDerivedDewPoint.value
}
internal fun setIncludeDerivedDewPoint(includeDerivedDewPoint: MutableState<Boolean>, run: Boolean) {
    includeDerivedDewPoint.value = run
}

internal fun getIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidity: MutableState<Boolean>): Boolean {
    return includeDerivedAbsoluteHumidity.value
}
internal fun setIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidity: MutableState<Boolean>, run: Boolean) {
    includeDerivedAbsoluteHumidity.value = run
}

/**
 * The applied getters and setters hold the committed copy written by tryApplyReportFilters. The
 * setters store the list reference they receive, and that caller passes toList() copies.
 */
internal fun getAppliedChannelFilters(appliedChannelFilters: MutableState<List<ChannelFilter>>): List<ChannelFilter> {
    return appliedChannelFilters.value
}
internal fun setAppliedChannelFilters(appliedChannelFilters: MutableState<List<ChannelFilter>>, filters: List<ChannelFilter>) {
    appliedChannelFilters.value = filters
}

internal fun getAppliedChannelSelected(appliedChannelSelected: MutableState<List<Boolean>>): List<Boolean> {
    return appliedChannelSelected.value
}
internal fun setAppliedChannelSelected(appliedChannelSelected: MutableState<List<Boolean>>, selection: List<Boolean>) {
    appliedChannelSelected.value = selection
}

internal fun getAppliedTimeFilterEnabled(appliedTimeFilterEnabled: MutableState<Boolean>): Boolean {
    return appliedTimeFilterEnabled.value
}
internal fun setAppliedTimeFilterEnabled(appliedTimeFilterEnabled: MutableState<Boolean>, enabled: Boolean) {
    appliedTimeFilterEnabled.value = enabled
}

internal fun getAppliedTimeFrom(appliedTimeFrom: MutableState<String>): String {
    return appliedTimeFrom.value
}
internal fun setAppliedTimeFrom(appliedTimeFrom: MutableState<String>, value: String) {
    appliedTimeFrom.value = value
}

internal fun getAppliedTimeTo(appliedTimeTo: MutableState<String>): String {
    return appliedTimeTo.value
}
internal fun setAppliedTimeTo(appliedTimeTo: MutableState<String>, value: String) {
    appliedTimeTo.value = value
}

/**
 * Null is a distinct value here. tryApplyReportFilters and onSelectedSessionsChange store null,
 * not an empty set, when no sessions are picked. The getter passes it unchanged to the session
 * check and to the export settings.
 */
internal fun getAppliedSessionIndexes(appliedSessionIndexes: MutableState<Set<Int>?>): Set<Int>? {
    return appliedSessionIndexes.value
}
internal fun setAppliedSessionIndexes(appliedSessionIndexes: MutableState<Set<Int>?>, indexes: Set<Int>?) {
    appliedSessionIndexes.value = indexes
}

private fun getShowSessionPicker(showSessionPicker: MutableState<Boolean>): Boolean {
    return showSessionPicker.value
}
internal fun setShowSessionPicker(showSessionPicker: MutableState<Boolean>, run: Boolean) {
    showSessionPicker.value = run
}

private fun getShowReportFilterSessionPicker(showReportFilterSessionPicker: MutableState<Boolean>): Boolean {
    return showReportFilterSessionPicker.value
}
internal fun setShowReportFilterSessionPicker(showReportFilterSessionPicker: MutableState<Boolean>, show: Boolean) {
    showReportFilterSessionPicker.value = show
}

private fun getReportTableSortState(reportTableSortState: MutableState<ReportDataTableSortState?>): ReportDataTableSortState? {
    return reportTableSortState.value
}
/**
 * Accepts null, although onReportTableSortStateChange always passes a non-null state.
 */
internal fun setReportTableSortState(reportTableSortState: MutableState<ReportDataTableSortState?>, sortState: ReportDataTableSortState?) {
    reportTableSortState.value = sortState
}

/**
 * Overwrites each existing channel filter in place with the device's settings. The list keeps its
 * size, so extra filters from the device are dropped.
 */
internal fun applyChannelFiltersFromDevice(
    manager: DeviceGateway,
    reportUiEntries: List<Pair<Int, DeviceChannel>>,
    channelFilters: SnapshotStateList<ChannelFilter>
) {
    // With no device, or with no report entries, the filters are left untouched.
    val dev = manager.device ?: return
    // Without support for the legacy hazard exid, the filters stay as they are and the violation
    // thresholds are not synced either.
    if (!dev.supportsLegacyHazardExid() || reportUiEntries.isEmpty()) return
    // The codec receives the device config, the device type and the report entries. Its result is
    // read by position below.
    val fromDevice = DeviceHazardCodec.toChannelFilters(dev.config, dev.type, reportUiEntries)
    val count = channelFilters.size
    // With 4 filters in the list and 2 from the device, slots 0 and 1 take the device values and
    // slots 2 and 3 reset to the default. With 6 from the device, entries 4 and 5 are ignored.
    for (i in 0 until count) {
        // If the device yields fewer filters than the list holds, the remaining slots reset to a
        // default ChannelFilter rather than keeping their old values.
        channelFilters[i] = fromDevice.getOrElse(i) { ChannelFilter() }
    }
    // Runs only after the filters were replaced, so the thresholds follow the same device config.
    manager.hazard.syncViolationThresholdsFromDeviceConfig()
}

/**
 * Sets the time filter to span the picked sessions. When none are picked, it spans all sessions.
 */
internal fun syncIntervalToReportSessions(
    reportFilterSessionIndexes: SnapshotStateList<Int>,
    dataState: State<DeviceData?>,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>
) {
    val dev = dataState.value
    val all = dev?.sessions ?: emptyList()
    // With three sessions and picks [0, 7], chosen holds only session 0.
    val chosen = if (reportFilterSessionIndexes.isEmpty()) {
        all
    } else {
        // Indexes outside the session list are skipped rather than failing.
        reportFilterSessionIndexes.mapNotNull { idx -> all.getOrNull(idx) }
    }
    // If every picked index was out of range, the span falls back to all sessions instead of going
    // blank.
    val scope = if (chosen.isEmpty()) all else chosen
    // The start and end are chosen separately: the earliest start and the latest end. For example,
    // sessions 1–5 and 3–4 give 1–5. With no sessions at all, both fields become empty strings.
    timeFrom.value = scope.minByOrNull { it.startDateTime }?.startDateTime?.let {
        // Formatted with formatReportIntervalInput and written to the editable bounds, not the
        // applied ones.
        formatReportIntervalInput(it)
    }.orEmpty()
    // Nothing here checks that the earliest start precedes the latest end. That order is checked
    // only when the filter is applied.
    timeTo.value = scope.maxByOrNull { it.endDateTime }?.endDateTime?.let {
        formatReportIntervalInput(it)
    }.orEmpty()
}
