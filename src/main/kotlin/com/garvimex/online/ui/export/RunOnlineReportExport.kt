/*
 * Exports the online device data as an HTML report: it clears the previous error, builds report
 * settings from the dialog's state holders, asks the user for a target file on the main thread,
 * then writes the report on a background dispatcher. Cancelling the file dialog stores a
 * cancellation message in exportError and ends the call. On success the file goes to
 * tryOpenExportedReport, the caller receives its name prefixed with "HTML: " and onDismiss runs.
 * On failure exportError holds the exception message, or a localized fallback when the message is
 * null.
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

/** Формирует настройки отчёта и запускает HTML-экспорт онлайн-данных в фоне, сообщает результат или ошибку. */
suspend fun runOnlineReportExport(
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
    onDismiss: () -> Unit
) {
    // Cleared first so a message from an earlier attempt does not remain while this run proceeds.
    exportError.value = null
    val s = buildSettings(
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
        includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity
    )
    // The suggested name is built from the current document name, the device and the "html"
    // extension.
    val suggested = ReportExportNaming.defaultReportFileName("online", docName.value, device, "html")
    // Диалог выбора файла показывается в главном потоке
    val out = withContext(Dispatchers.Main) {
        pickSaveReportFile(suggested, "html", I18n.string(appLang, TrKey.ONLINE_EXPORT_PICK_SAVE_HTML))
    }
    if (out == null) {
        exportError.value = I18n.string(appLang, TrKey.REPORT_SAVE_CANCELLED)
        return
    }
    // Any exception thrown by the export lands in onFailure instead of reaching the caller.
    runCatching {
        withContext(Dispatchers.Default) {
            ReportExporter.exportHtml(reportData, s, out)
        }
    }.onSuccess {
        tryOpenExportedReport(out)
        onExported("HTML: ${out.name}")
        // Dismissal happens only after a successful export, so a failed export keeps the dialog
        // and its error visible.
        onDismiss()
    }.onFailure { e ->
        exportError.value = e.message ?: I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_HTML)
    }
}
