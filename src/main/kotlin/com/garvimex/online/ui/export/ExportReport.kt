/*
 * Exports an online report as an HTML file at a location the user picks. It clears any earlier
 * error, builds report settings from the dialog state, suggests a file name, then shows the save
 * dialog on the main thread. If no file comes back, a localized cancellation message goes into
 * exportError and nothing is written. Otherwise the HTML export runs on Dispatchers.Default.
 * Success calls tryOpenExportedReport, reports "HTML: <name>" through onExported and then calls
 * onDismiss, while failure stores the exception message or a localized fallback in exportError.
 */
package com.garvimex.online.ui.export

import androidx.compose.runtime.MutableState
import com.garvimex.I18n
import com.garvimex.ReportExportNaming
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.pickSaveReportFile
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportReport(
    device: Device,
    appLang: AppLanguage,
    exportError: MutableState<String?>,
    channelSelected: List<Boolean>,
    channelFilters: List<ChannelFilter>,
    canShowDerivedHygro: Boolean,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
    reportData: DeviceData,
    onExported: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Cleared first so that a message from an earlier attempt does not stay on screen during or
    // after this one.
    exportError.value = null

    val reportSettings = buildSettings(
        channelSelected = channelSelected,
        channelFilters = channelFilters,
        canShowDerivedHygro = canShowDerivedHygro,
        device = device,
        appLang = appLang,
        docName = docName,
        objName = objName,
        orgName = orgName,
        executor = executor,
        timeFilterEnabled = timeFilterEnabled,
        timeFrom = timeFrom,
        timeTo = timeTo,
        includeSummary = includeSummary,
        includeChart = includeChart,
        includeTable = includeTable,
        includeViolations = includeViolations,
        includeDerivedDewPoint = includeDerivedDewPoint,
        includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
    )
    // The name is tagged "online" and built from the current document name and the device, with
    // the same "html" extension passed to the save dialog below.
    val resultSuggested = ReportExportNaming.defaultReportFileName(
        kindTag = "online",
        docName = docName.value,
        device = device,
        extension = "html"
    )
    // The save dialog is shown on the main thread.
    val out = withContext(Dispatchers.Main) {
        pickSaveReportFile(
            defaultName = resultSuggested,
            extension = "html",
            dialogTitle = I18n.string(appLang, TrKey.ONLINE_EXPORT_PICK_SAVE_HTML)
        )
    }
    // A null file is treated as a cancelled save: the message goes to exportError and onDismiss is
    // not called, so the dialog stays open.
    if (out == null) {
        exportError.value = I18n.string(appLang, TrKey.REPORT_SAVE_CANCELLED)
        return
    }
    // Any exception thrown by the export ends up in the onFailure branch and is not rethrown to
    // the caller.
    runCatching {
        withContext(Dispatchers.Default) {
            ReportExporter.exportHtml(
                data = reportData,
                settings = reportSettings,
                output = out
            )
        }
    }.fold(
        onSuccess = {
            tryOpenExportedReport(out)
            onExported("HTML: ${out.name}")
            onDismiss()
        },
        onFailure = { e -> exportError.value = e.message ?: I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_HTML) },
    )
}
