/*
 * Handles the report screen's inputs and reads and writes its shared states. Most handlers forward
 * a value unchanged to one writer, and each writer sets exactly one MutableState. The two
 * time-bound handlers canonicalize the text before storing it. The session selection handler may
 * ask the device for sessions with data, and it then resets both the form's picks and the applied
 * session set. Device time polling is tied to the composition lifetime through a disposable
 * effect. The status, last-file and data readers are internal because the export and apply code
 * reads and writes the same states.
 */
package com.garvimex

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import com.garvimex.reports.canonicalizeReportIntervalWire
import com.garvimex.ui.report.ReportDataTableSortState

// State readers and writers for the report fields and filters, and the change handlers that the screen
// wires to its inputs, including the session selection logic.
internal fun devicePollingEffect(reportVm: ReportViewModel, scope: DisposableEffectScope): DisposableEffectResult {
    // Polling starts when the effect enters the composition. The dispose callback stops it, so
    // polling does not continue after the screen leaves.
    reportVm.startDeviceTimePolling()
    return scope.onDispose { reportVm.stopDeviceTimePolling() }
}

/**
 * Each on...Change handler below passes the new value unchanged to its writer. Only the two
 * time-bound handlers transform the value first.
 */
private fun onDocNameChange(docName: MutableState<String>, value: String) {
    writeDocName(docName = docName, value = value)
}

private fun onObjNameChange(objName: MutableState<String>, value: String) {
    writeObjName(objName = objName, value = value)
}

private fun onOrgNameChange(orgName: MutableState<String>, value: String) {
    writeOrgName(orgName = orgName, value = value)
}

private fun onExecutorChange(executor: MutableState<String>, value: String) {
    writeExecutor(executor = executor, value = value)
}

private fun onTimeFilterEnabledChange(timeFilterEnabled: MutableState<Boolean>, enabled: Boolean) {
    writeTimeFilterEnabled(timeFilterEnabled = timeFilterEnabled, enabled = enabled)
}

private fun onTimeFromChange(timeFrom: MutableState<String>, value: String) {
    // The bound is canonicalized before it is stored, so this state always holds the canonical
    // form and never the raw typed text.
    writeTimeFrom(timeFrom = timeFrom, value = canonicalizeReportIntervalWire(text = value))
}

private fun onTimeToChange(timeTo: MutableState<String>, value: String) {
    // Same canonicalization as the start bound, so both ends of the interval are stored in one
    // form.
    writeTimeTo(timeTo = timeTo, value = canonicalizeReportIntervalWire(text = value))
}

private fun onIncludeSummaryChange(includeSummary: MutableState<Boolean>, enabled: Boolean) {
    writeIncludeSummary(includeSummary = includeSummary, enabled = enabled)
}

/**
 * The chart, table, violations, derived-value and picker handlers use the set* writers, whose run
 * or show parameter is simply the new flag value.
 */
private fun onIncludeChartChange(includeChart: MutableState<Boolean>, enabled: Boolean) {
    setIncludeChart(includeChart = includeChart, run = enabled)
}

private fun onIncludeTableChange(includeTable: MutableState<Boolean>, enabled: Boolean) {
    setIncludeTable(includeTable = includeTable, run = enabled)
}

private fun onIncludeViolationsChange(includeViolations: MutableState<Boolean>, enabled: Boolean) {
    setIncludeViolations(includeViolations = includeViolations, run = enabled)
}

private fun onIncludeDerivedDewPointChange(includeDerivedDewPoint: MutableState<Boolean>, enabled: Boolean) {
    setIncludeDerivedDewPoint(includeDerivedDewPoint = includeDerivedDewPoint, run = enabled)
}

private fun onIncludeDerivedAbsoluteHumidityChange(
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
    enabled: Boolean,
) {
    setIncludeDerivedAbsoluteHumidity(
        includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
        run = enabled,
    )
}

private fun onShowSessionPickerChange(showSessionPicker: MutableState<Boolean>, enabled: Boolean) {
    setShowSessionPicker(showSessionPicker = showSessionPicker, run = enabled)
}

private fun onShowReportFilterSessionPickerChange(
    showReportFilterSessionPicker: MutableState<Boolean>,
    enabled: Boolean,
) {
    setShowReportFilterSessionPicker(showReportFilterSessionPicker = showReportFilterSessionPicker, show = enabled)
}

private fun onReportTableSortStateChange(
    reportTableSortState: MutableState<ReportDataTableSortState?>,
    state: ReportDataTableSortState,
) {
    setReportTableSortState(reportTableSortState = reportTableSortState, sortState = state)
}

/**
 * Writes the same state, in the same way, as onIncludeViolationsChange.
 */
private fun onIncludeViolationsToggle(
    includeViolations: MutableState<Boolean>,
    enabled: Boolean,
) {
    setIncludeViolations(includeViolations = includeViolations, run = enabled)
}

// Reloads sessions from the device when any picked session has no loaded data yet.
private fun onSelectedSessionsChange(
    manager: DeviceGateway,
    reportFilterSessionIndexes: SnapshotStateList<Int>,
    dataState: State<DeviceData?>,
    appliedSessionIndexes: MutableState<Set<Int>?>,
    selected: Set<Int>,
) {
    // Both reads go through readData. With no data, sessions is an empty list and data an empty
    // map.
    val loadedSessions = readData(dataState = dataState)?.sessions.orEmpty()
    val loadedData = readData(dataState = dataState)?.data.orEmpty()
    // An empty selection means every loaded session. Indexes outside the loaded list are dropped
    // by getOrNull. For example, with 3 loaded sessions and selected = {1, 5}, only sessions[1] is
    // checked.
    val pickedSessions = if (selected.isEmpty()) loadedSessions else selected.mapNotNull(loadedSessions::getOrNull)
    // A session counts as missing when it has no entry in the data map or its entry is empty. If
    // nothing is missing, the reload is skipped and the current filter and applied indexes stay as
    // they are.
    val hasMissingData = pickedSessions.any { session -> loadedData[session].isNullOrEmpty() }
    // This also returns when nothing is picked, such as when no sessions are loaded or every
    // selected index is out of range.
    if (!hasMissingData) return

    // An empty selection asks for every session with data, matching the meaning of an empty
    // selection in the check above.
    if (selected.isEmpty()) {
        manager.instrument.getSessions(withData = true)
    } else {
        // The whole selected set is passed on, including indexes that were dropped in the check
        // above. For {1, 5}, index 5 is still requested.
        manager.instrument.getSessions(withData = true, selectedSessionIndexes = selected)
    }
    // The filter picks and applied indexes are reset only after a reload has been requested. The
    // applied set goes back to null rather than an empty set.
    reportFilterSessionIndexes.clear()
    setAppliedSessionIndexes(appliedSessionIndexes = appliedSessionIndexes, indexes = null)
}

private fun readIsLoading(isLoading: State<Boolean>): Boolean {
    return isLoading.value
}

private fun readReportStatus(reportStatus: State<String>): String {
    return reportStatus.value
}

/**
 * Each caller replaces the whole message, so only the most recent status is ever shown.
 */
internal fun writeReportStatus(reportStatus: MutableState<String>, status: String) {
    reportStatus.value = status
}

private fun readLastFilePath(lastFilePath: State<String>): String {
    return lastFilePath.value
}

/**
 * This writer only ever stores a non-null path.
 */
internal fun writeLastFilePath(lastFilePath: MutableState<String?>, path: String) {
    lastFilePath.value = path
}

/**
 * Null means no device data is present. Callers turn it into empty sessions and an empty data map.
 */
internal fun readData(dataState: State<DeviceData?>): DeviceData? = dataState.value

private fun readLoadingProgress(loadingProg: State<LoadingProgress>): LoadingProgress = loadingProg.value

private fun readAvailableSessions(availableSessions: State<List<SessionInfo>>): List<SessionInfo> =
    availableSessions.value

/**
 * The internal readers below are used by the export and apply code. The private writers are
 * reached only through the on...Change handlers in this file.
 */
internal fun readDocName(docName: State<String>): String = docName.value

private fun writeDocName(docName: MutableState<String>, value: String) {
    docName.value = value
}

internal fun readObjName(objName: State<String>): String = objName.value

private fun writeObjName(objName: MutableState<String>, value: String) {
    objName.value = value
}

internal fun readOrgName(orgName: State<String>): String = orgName.value

private fun writeOrgName(orgName: MutableState<String>, value: String) {
    orgName.value = value
}

internal fun readExecutor(executor: State<String>): String = executor.value

private fun writeExecutor(executor: MutableState<String>, value: String) {
    executor.value = value
}

internal fun readTimeFilterEnabled(timeFilterEnabled: State<Boolean>): Boolean = timeFilterEnabled.value

private fun writeTimeFilterEnabled(timeFilterEnabled: MutableState<Boolean>, enabled: Boolean) {
    timeFilterEnabled.value = enabled
}

/**
 * After any edit this holds the form written by canonicalizeReportIntervalWire.
 * tryApplyReportFilters later parses it strictly.
 */
internal fun readTimeFrom(timeFrom: State<String>): String = timeFrom.value

private fun writeTimeFrom(timeFrom: MutableState<String>, value: String) {
    timeFrom.value = value
}

internal fun readTimeTo(timeTo: State<String>): String = timeTo.value

private fun writeTimeTo(timeTo: MutableState<String>, value: String) {
    timeTo.value = value
}

internal fun readIncludeSummary(includeSummary: State<Boolean>): Boolean = includeSummary.value

private fun writeIncludeSummary(includeSummary: MutableState<Boolean>, enabled: Boolean) {
    includeSummary.value = enabled
}

/**
 * The matching writer for this flag is setIncludeChart.
 */
internal fun readIncludeChart(includeChart: State<Boolean>): Boolean = includeChart.value
