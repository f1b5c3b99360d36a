/*
 * Validates and commits the report filter form, then exports a report built from the committed
 * filter state. The form's editable states and a parallel set of applied states are kept apart.
 * tryApplyReportFilters checks the time interval and copies the form into the applied set.
 * exportReport reads only the applied filters, plus the live header fields and section toggles.
 * Its fixed sequence is: session check through requireDataForReportExport, settings through
 * currentExportSettings, then runReportExport, status text, and storing and opening the produced
 * file. Every step writes the shared reportStatus state and replaces the previous message.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.online.ui.export.tryOpenExportedReport
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.checkSessionsForReportExport
import com.garvimex.reports.parseReportIntervalInputStrict
import com.garvimex.ui.report.ReportExportKind
import com.garvimex.ui.report.buildReportSettings
import com.garvimex.ui.report.runReportExport
import com.garvimex.ui.report.selectedRawChannelIndexes
import java.time.Instant

/**
 * Gate for exportReport. It runs the session check on the current data and the applied session
 * set, which is null after an apply with no picks, and returns the data only when the check
 * passes. On failure it writes the status text and opens the filter session picker. exportReport
 * returns at once on null, so the check's message is the last status written.
 */
private fun requireDataForReportExport(
    dataState: State<DeviceData?>,
    appliedSessionIndexes: MutableState<Set<Int>?>,
    appLang: AppLanguage,
    reportStatus: MutableState<String>,
    showReportFilterSessionPicker: MutableState<Boolean>,
): DeviceData? {
    // The check uses the applied session set, not the picker's pending selection, so it validates
    // exactly what the export will use.
    val import = checkSessionsForReportExport(readData(dataState), getAppliedSessionIndexes(appliedSessionIndexes))
    if (!import.ok) {
        // On failure the status shows the localized message, or is cleared when no message key is
        // given. The session picker is then opened, and null tells the caller to abort.
        writeReportStatus(
            reportStatus,
            import.messageKey?.let { I18n.string(appLang, it) } ?: "",
        )
        setShowReportFilterSessionPicker(showReportFilterSessionPicker, true)
        return null
    }
    // The state is read a second time for the return value. If it holds no data at this point, the
    // result is null, the same as on failure, and exportReport stops without writing any status.
    return readData(dataState)
}

/**
 * Commits the editable form into the applied state, which is what export reads. The checks run in
 * a fixed order and stop at the first failure: both bounds parse, the start is not after the end,
 * and the interval lies inside the available data range. Each failure writes its own localized
 * message and returns false before any applied setter runs. True means every applied value now
 * mirrors the form.
 */
internal fun tryApplyReportFilters(
    appLang: AppLanguage,
    reportAvailableTimeFrom: String,
    reportAvailableTimeTo: String,
    channelFilters: SnapshotStateList<ChannelFilter>,
    channelSelected: SnapshotStateList<Boolean>,
    reportFilterSessionIndexes: SnapshotStateList<Int>,
    timeFilterEnabled: MutableState<Boolean>,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    reportStatus: MutableState<String>,
    appliedChannelFilters: MutableState<List<ChannelFilter>>,
    appliedChannelSelected: MutableState<List<Boolean>>,
    appliedTimeFilterEnabled: MutableState<Boolean>,
    appliedTimeFrom: MutableState<String>,
    appliedTimeTo: MutableState<String>,
    appliedSessionIndexes: MutableState<Set<Int>?>,
): Boolean {
    // Bounds are validated only while the time filter is on. When it is off, the typed strings are
    // still copied into the applied state unchecked.
    if (readTimeFilterEnabled(timeFilterEnabled)) {
        val fromInstant = parseReportIntervalInputStrict(readTimeFrom(timeFrom))
        val toInstant = parseReportIntervalInputStrict(readTimeTo(timeTo))
        // Both fields must parse. An empty or malformed value rejects the whole apply, and no
        // applied state changes.
        if (fromInstant == null || toInstant == null) {
            writeReportStatus(reportStatus, I18n.string(appLang, TrKey.REPORT_ERR_INTERVAL_FORMAT))
            return false
        }
        // Enforce valid interval order for report filters.
        if (fromInstant > toInstant) {
            writeReportStatus(reportStatus, I18n.string(appLang, TrKey.REPORT_ERR_FROM_AFTER_TO))
            // Equal bounds pass this check, so a single-instant interval is accepted.
            return false
        }

        // The available bounds arrive as strings and go through the same strict parser as the
        // user's bounds.
        val availableFrom = parseReportIntervalInputStrict(reportAvailableTimeFrom)
        val availableTo = parseReportIntervalInputStrict(reportAvailableTimeTo)
        // The range check is skipped when either available bound fails to parse, so an unknown
        // data range never blocks applying.
        if (availableFrom != null && availableTo != null) {
            // Both comparisons are strict, so bounds equal to the available limits pass. With
            // available data 08:00–18:00, the interval 08:00–18:00 is accepted, 07:30–12:00 fails
            // on its start, and 09:00–18:30 fails on its end.
            if (fromInstant < availableFrom || toInstant > availableTo) {
                writeReportStatus(reportStatus, I18n.string(appLang, TrKey.REPORT_ERR_INTERVAL_OUT_OF_RANGE))
                return false
            }
        }
    }
    // toList() copies the editable lists, so later edits in the form don't reach the applied
    // filters until the next successful apply.
    setAppliedChannelFilters(appliedChannelFilters, channelFilters.toList())
    setAppliedChannelSelected(appliedChannelSelected, channelSelected.toList())
    setAppliedTimeFilterEnabled(appliedTimeFilterEnabled, readTimeFilterEnabled(timeFilterEnabled))
    setAppliedTimeFrom(appliedTimeFrom, readTimeFrom(timeFrom))
    setAppliedTimeTo(appliedTimeTo, readTimeTo(timeTo))

    // Duplicate indexes collapse. An empty selection is stored as null rather than as an empty
    // set.
    val indexes = reportFilterSessionIndexes.toSet()
    // For picks [2, 0, 2] the applied set is {2, 0}. For no picks it is null, the value the
    // session check and the export settings later receive.
    setAppliedSessionIndexes(
        appliedSessionIndexes,
        if (indexes.isNotEmpty()) indexes else null,
    )
    // A successful apply clears any earlier error message.
    writeReportStatus(reportStatus, "")
    return true
}

/**
 * The row cache, the computing flag and the device time are read and written straight through
 * their State values. Compose readers of these states therefore see each write.
 */
private fun getCachedRows(cachedRows: MutableState<List<DataRow>>) = cachedRows.value

private fun setCachedRows(cachedRows: MutableState<List<DataRow>>, value: List<DataRow>) {
    cachedRows.value = value
}

private fun getIsComputingRows(isComputingRows: MutableState<Boolean>) = isComputingRows.value

private fun setIsComputingRows(isComputingRows: MutableState<Boolean>, value: Boolean) {
    isComputingRows.value = value
}

private fun getDeviceTime(deviceTime: State<Instant>) = deviceTime.value

// Builds export settings from the applied filter state.
private fun currentExportSettings(
    channelRawIndexes: List<Int>,
    manager: DeviceGateway,
    appLang: AppLanguage,
    appliedChannelSelected: MutableState<List<Boolean>>,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    appliedChannelFilters: MutableState<List<ChannelFilter>>,
    appliedTimeFilterEnabled: MutableState<Boolean>,
    appliedTimeFrom: MutableState<String>,
    appliedTimeTo: MutableState<String>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
    appliedSessionIndexes: MutableState<Set<Int>?>,
    useSectionChoices: Boolean = false,
): ReportSettings {
    // When useSectionChoices is false, the four section flags below are forced to true and the
    // user's toggles are ignored. They are read only when it is true. The derived-value flags are
    // always read.
    val selCh = selectedRawChannelIndexes(getAppliedChannelSelected(appliedChannelSelected), channelRawIndexes)
    // selCh maps the applied per-channel checkboxes onto raw device channel indexes. The document,
    // object, organization and executor names are read from their live editing states, not from an
    // applied copy, so text typed after the last apply still reaches the export. The same holds
    // for the section and derived-value toggles.
    return buildReportSettings(
        docName = readDocName(docName),
        objName = readObjName(objName),
        orgName = readOrgName(orgName),
        executor = readExecutor(executor),
        appliedChannelFilters = getAppliedChannelFilters(appliedChannelFilters),
        appliedTimeFilterEnabled = getAppliedTimeFilterEnabled(appliedTimeFilterEnabled),
        appliedTimeFrom = getAppliedTimeFrom(appliedTimeFrom),
        appliedTimeTo = getAppliedTimeTo(appliedTimeTo),
        includeSummary = if (useSectionChoices) readIncludeSummary(includeSummary) else true,
        includeChart = if (useSectionChoices) readIncludeChart(includeChart) else true,
        includeTable = if (useSectionChoices) getIncludeTable(includeTable) else true,
        includeViolations = if (useSectionChoices) getIncludeViolations(includeViolations) else true,
        includeDerivedDewPoint = getIncludeDerivedDewPoint(includeDerivedDewPoint),
        includeDerivedAbsoluteHumidity = getIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidity),
        selectedChannelIndexes = selCh,
        selectedSessionIndexes = getAppliedSessionIndexes(appliedSessionIndexes),
        device = manager.device,
        appLang = appLang,
    )
}

/**
 * Runs one export of the given kind, which is passed straight to runReportExport.
 * useSectionChoices decides whether the user's section toggles are honored, as described in
 * currentExportSettings. The session check comes first, so a failing check builds no settings and
 * produces no file.
 */
internal fun exportReport(
    manager: DeviceGateway,
    appLang: AppLanguage,
    dataState: State<DeviceData?>,
    appliedSessionIndexes: MutableState<Set<Int>?>,
    reportStatus: MutableState<String>,
    showReportFilterSessionPicker: MutableState<Boolean>,
    channelRawIndexes: List<Int>,
    appliedChannelSelected: MutableState<List<Boolean>>,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    appliedChannelFilters: MutableState<List<ChannelFilter>>,
    appliedTimeFilterEnabled: MutableState<Boolean>,
    appliedTimeFrom: MutableState<String>,
    appliedTimeTo: MutableState<String>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
    lastFilePath: MutableState<String?>,
    kind: ReportExportKind,
    useSectionChoices: Boolean,
) {
    // Returns without exporting when the session check fails. The status and picker were already
    // updated by the check.
    val d = requireDataForReportExport(dataState, appliedSessionIndexes, appLang, reportStatus, showReportFilterSessionPicker)
        ?: return
    // The applied session set is read again here from the same state the check just validated.
    val settings = currentExportSettings(
        channelRawIndexes = channelRawIndexes,
        manager = manager,
        appLang = appLang,
        appliedChannelSelected = appliedChannelSelected,
        docName = docName,
        objName = objName,
        orgName = orgName,
        executor = executor,
        appliedChannelFilters = appliedChannelFilters,
        appliedTimeFilterEnabled = appliedTimeFilterEnabled,
        appliedTimeFrom = appliedTimeFrom,
        appliedTimeTo = appliedTimeTo,
        includeSummary = includeSummary,
        includeChart = includeChart,
        includeTable = includeTable,
        includeViolations = includeViolations,
        includeDerivedDewPoint = includeDerivedDewPoint,
        includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
        appliedSessionIndexes = appliedSessionIndexes,
        useSectionChoices = useSectionChoices,
    )
    // The document name is passed twice, inside settings and as its own argument. Both copies are
    // read from the same live state.
    val result = runReportExport(
        kind = kind,
        data = d,
        settings = settings,
        docName = readDocName(docName),
        device = manager.device,
        appLang = appLang,
    )
    // The status is shown whether or not a file was produced.
    writeReportStatus(reportStatus, result.status)
    // The path is stored and the file opened only when the export returned a file.
    result.file?.let { f ->
        writeLastFilePath(lastFilePath, f.absolutePath)
        // The path is written before the open attempt, so it is recorded whatever the open attempt
        // does.
        tryOpenExportedReport(f)
    }
}
