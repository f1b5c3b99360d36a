/*
 * Exports the online report as an XLSX workbook. It clears any earlier error, builds report
 * settings from the dialog's current form state, and asks for a destination file on the main
 * dispatcher. It then writes the workbook on a background dispatcher. On success it opens the
 * file, reports "XLS: <name>" and dismisses the dialog; on cancellation or a write failure it
 * leaves a message in exportError.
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

internal suspend fun exportXlsReport(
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
    // Cleared first so an error from an earlier attempt is not shown while this one runs.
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
    val suggestedFileName = ReportExportNaming.defaultReportFileName(
        kindTag = "online",
        docName = docName.value,
        device = device,
        extension = "xlsx"
    )
    // The picker runs on Dispatchers.Main; a null result means no file was chosen, so the function
    // stores the cancelled message and returns without writing anything.
    val out = withContext(Dispatchers.Main) {
        pickXlsSaveFile(
            suggested = suggestedFileName,
            appLang = appLang
        )
    } ?: run {
        exportError.value = I18n.string(appLang, TrKey.REPORT_SAVE_CANCELLED)
        return
    }
    // Any exception from writing becomes the error text, using its own message when present and
    // the generic XLS error otherwise.
    runCatching {
        withContext(Dispatchers.Default) {
            writeXlsReport(reportData = reportData, settings = settings, out = out)
        }
    }.onSuccess {
        // The success steps run only after writeXlsReport returns without throwing.
        tryOpenExportedReport(out)
        onExported("XLS: ${out.name}")
        onDismiss()
    }.onFailure { th ->
        exportError.value = th.message ?: I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_XLS)
    }
}
