/*
 * Exports an online device report to a spreadsheet file chosen by the user. The function clears
 * any earlier error and builds export settings from the dialog's state holders. It then asks for a
 * target file on the main dispatcher and writes the report on the default dispatcher. Cancellation
 * and failures go to the shared exportError state and leave the dialog open. Success opens the
 * file, reports its name and dismisses the dialog.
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

internal suspend fun exportOnlineReportXlsx(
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
    // Clearing the error first stops a message from an earlier attempt from showing during this
    // one.
    exportError.value = null
    val settings =
        buildSettings(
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

    // The suggested name is built from the "online" prefix, the current document name and the
    // device.
    val suggestedName = ReportExportNaming.defaultReportFileName("online", docName.value, device, "csv")
    // The file chooser has to run on the UI thread
    val out = withContext(Dispatchers.Main) {
        pickSaveReportFile(
            suggestedName,
            "xlsx",
            I18n.string(appLang, TrKey.ONLINE_EXPORT_PICK_SAVE_XLS)
        )
    }
    // A null result means no file was chosen, so nothing is written and onDismiss is not called.
    if (out == null) {
        exportError.value = I18n.string(appLang, TrKey.REPORT_SAVE_CANCELLED)
        return
    }

    // Any exception thrown while writing becomes the error message. If the exception has no
    // message, a localized fallback text is used.
    runCatching {
        withContext(Dispatchers.Default) {
            ReportExporter.exportXls(
                reportData,
                settings,
                out
            )
        }
    }.onSuccess {
        // The file is opened first, then onExported gets the file name, and the dialog is
        // dismissed last.
        tryOpenExportedReport(out)
        onExported("CSV: ${out.name}")
        onDismiss()
    }.onFailure { err ->
        exportError.value = err.message ?: I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_CSV)
    }
}
