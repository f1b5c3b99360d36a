/*
 * Exports the online report as CSV. It clears any earlier error, builds report settings from the
 * dialog's state, asks for a target file on the main thread, then writes the file on a background
 * dispatcher. On success it opens the file, reports its name and closes the dialog. On
 * cancellation or failure it leaves a message in exportError instead.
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

internal suspend fun exportReportFile(
    device: Device?,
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
    // Cleared first so that a message from an earlier attempt does not linger once this attempt
    // succeeds.
    exportError.value = null
    val settings = buildSettings(
        channelSelected,
        channelFilters,
        canShowDerivedHygro,
        device,
        appLang,
        docName,
        objName,
        orgName,
        executor,
        timeFilterEnabled,
        timeFrom,
        timeTo,
        includeSummary,
        includeChart,
        includeTable,
        includeViolations,
        includeDerivedDewPoint,
        includeDerivedAbsoluteHumidity,
    )
    val suggested = ReportExportNaming.defaultReportFileName(
        "online",
        docName.value,
        device,
        "csv",
    )
    // The save dialog runs on the main thread; a null result means the user cancelled it.
    val out = withContext(Dispatchers.Main) {
        pickSaveReportFile(suggested, "csv", I18n.string(appLang, TrKey.ONLINE_EXPORT_PICK_SAVE_CSV))
    } ?: run {
        exportError.value = I18n.string(appLang, TrKey.REPORT_SAVE_CANCELLED)
        // Returns before anything is written, and the settings built above are discarded.
        return
    }
    runCatching {
        // The write runs off the main thread, and any exception it throws reaches onFailure below.
        withContext(Dispatchers.Default) {
            ReportExporter.exportCsv(reportData, settings, out)
        }
    }.onSuccess {
        // Opening, reporting and dismissing happen only after the write finished without throwing.
        // On failure the dialog stays open and shows the exception message or a generic CSV error.
        tryOpenExportedReport(out)
        onExported("CSV: ${out.name}")
        onDismiss()
    }.onFailure { e ->
        exportError.value = e.message ?: I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_CSV)
    }
}
