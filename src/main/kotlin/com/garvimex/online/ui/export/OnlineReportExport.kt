/*
 * Exports online device data as an XLSX report. It clears any earlier error, turns the dialog's
 * state values into report settings and asks for a save path on the main dispatcher. It then
 * writes the workbook on the default dispatcher. On success it opens the file, reports its name
 * and closes the dialog; a cancelled picker or a failed write leaves a message in exportError and
 * keeps the dialog open.
 */
package com.garvimex.online.ui.export

import androidx.compose.runtime.MutableState

import com.garvimex.I18n
import com.garvimex.ReportExportNaming
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportOnlineReport(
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
    // Cleared first so that an error from an earlier attempt does not stay visible after a retry.
    exportError.value = null
    val settings = buildSettings(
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
    // The suggested name is built from the "online" tag, the document name and the device, and the
    // user can change it in the dialog.
    val suggestedXlsName = ReportExportNaming.defaultReportFileName(
        kindTag = "online",
        docName = docName.value,
        device = device,
        extension = "xlsx"
    )
    // A null from the picker means the dialog was cancelled, so the function returns without
    // writing a file.
    val out = withContext(Dispatchers.Main) { pickXlsSaveFile(suggestedXlsName, appLang) } ?: run {
        exportError.value = I18n.string(appLang, TrKey.REPORT_SAVE_CANCELLED)
        return
    }
    // An exception from the write goes to onFailure, which shows its message or a localized
    // fallback when the message is null.
    runCatching {
        withContext(Dispatchers.Default) {
            writeXlsReport(reportData, settings, out)
        }
    }.onSuccess {
        // Runs only after the write has completed, so the opened file is complete; onDismiss runs
        // last.
        tryOpenExportedReport(out)
        onExported("XLS: ${out.name}")
        onDismiss()
    }.onFailure { error ->
        exportError.value = error.message ?: I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_XLS)
    }
}
