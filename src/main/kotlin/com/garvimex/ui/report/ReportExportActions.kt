/*
 * Turns the report form's values into a ReportSettings and runs one export in the chosen format,
 * asking the user for a save location first. buildReportSettings comes before runReportExport: the
 * caller builds the settings once, then passes them with the same data, document name, device and
 * language. Every path out of runReportExport gives a ReportExportOutcome whose file is set only
 * on success. Cancelling the save dialog gives the cancelled status with a null file.
 */
package com.garvimex.ui.report

import com.garvimex.I18n
import com.garvimex.ReportExportNaming
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.pickSaveReportFile
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings
import java.io.File

/**
 * Maps each argument onto the matching ReportSettings field, renaming where the names differ:
 * objName becomes objectName, and the applied* time values become timeFilterEnabled, timeFrom and
 * timeTo. The four section flags default to true, while both derived-value flags must be passed
 * explicitly.
 */
internal fun buildReportSettings(
    docName: String,
    objName: String,
    orgName: String,
    executor: String,
    appliedChannelFilters: List<ChannelFilter>,
    appliedTimeFilterEnabled: Boolean,
    appliedTimeFrom: String,
    appliedTimeTo: String,
    includeSummary: Boolean = true,
    includeChart: Boolean = true,
    includeTable: Boolean = true,
    includeViolations: Boolean = true,
    includeDerivedDewPoint: Boolean,
    includeDerivedAbsoluteHumidity: Boolean,
    selectedChannelIndexes: Set<Int>?,
    selectedSessionIndexes: Set<Int>?,
    device: Device?,
    appLang: AppLanguage,
): ReportSettings = ReportSettings(
    docName = docName,
    objectName = objName,
    organization = orgName,
    executor = executor,
    timeFilterEnabled = appliedTimeFilterEnabled,
    timeFrom = appliedTimeFrom,
    timeTo = appliedTimeTo,
    channelFilters = appliedChannelFilters,
    includeSummary = includeSummary,
    includeChart = includeChart,
    includeTable = includeTable,
    includeViolations = includeViolations,
    selectedChannelIndexes = selectedChannelIndexes,
    includeDerivedDewPoint = includeDerivedDewPoint,
    includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
    selectedSessionIndexes = selectedSessionIndexes,
    device = device,
    appLanguage = appLang,
)

/**
 * Picks the save location for [kind], exports [data] with [settings], and returns the status message.
 * The PDF/XLS steps stay inside try/catch; their failures are reported in the status message.
 */
internal fun runReportExport(
    kind: ReportExportKind,
    data: DeviceData,
    settings: ReportSettings,
    docName: String,
    device: Device?,
    appLang: AppLanguage,
): ReportExportOutcome {
    // Resolved up front so every branch can return the same cancellation status when the picker
    // yields null.
    val cancelled = I18n.string(appLang, TrKey.REPORT_SAVE_CANCELLED)
    return when (kind) {
        // The HTML and CSV branches have no try/catch, so an exception from the picker or the
        // exporter propagates to the caller instead of becoming a status message.
        ReportExportKind.Html -> {
            val out = pickSaveReportFile(
                ReportExportNaming.defaultReportFileName("html", docName, device, "html"),
                "html",
                I18n.string(appLang, TrKey.REPORT_PICK_SAVE_HTML),
            ) ?: return ReportExportOutcome(cancelled, null)
            val f = ReportExporter.exportHtml(data, settings, out)
            ReportExportOutcome(I18n.string(appLang, TrKey.REPORT_EXPORT_DONE_HTML), f)
        }

        ReportExportKind.Csv -> {
            val out = pickSaveReportFile(
                ReportExportNaming.defaultReportFileName("csv", docName, device, "csv"),
                "csv",
                I18n.string(appLang, TrKey.REPORT_PICK_SAVE_CSV),
            ) ?: return ReportExportOutcome(cancelled, null)
            val f = ReportExporter.exportCsv(data, settings, out)
            ReportExportOutcome(I18n.string(appLang, TrKey.REPORT_EXPORT_DONE_CSV), f)
        }

        // The elvis return leaves the function directly, so a cancelled PDF save never reaches the
        // catch block.
        ReportExportKind.Pdf -> try {
            val out = pickSaveReportFile(
                ReportExportNaming.defaultReportFileName("pdf", docName, device, "pdf"),
                "pdf",
                I18n.string(appLang, TrKey.REPORT_PICK_SAVE_PDF),
            ) ?: return ReportExportOutcome(cancelled, null)
            val f = ReportExporter.exportPdf(data, settings, out)
            ReportExportOutcome(I18n.string(appLang, TrKey.REPORT_EXPORT_DONE_PDF), f)
        } catch (e: Exception) {
            // A null exception message becomes an empty string, so the format key still receives
            // exactly one argument.
            ReportExportOutcome(
                I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_PDF_FMT, e.message.orEmpty()),
                null,
            )
        }

        // The XLS kind passes "xlsx" to both the default-name helper and the file picker.
        ReportExportKind.Xls -> try {
            val out = pickSaveReportFile(
                ReportExportNaming.defaultReportFileName("xlsx", docName, device, "xlsx"),
                "xlsx",
                I18n.string(appLang, TrKey.REPORT_PICK_SAVE_XLS),
            ) ?: return ReportExportOutcome(cancelled, null)
            val f = ReportExporter.exportXls(data, settings, out)
            ReportExportOutcome(I18n.string(appLang, TrKey.REPORT_EXPORT_DONE_XLS), f)
        } catch (e: Exception) {
            ReportExportOutcome(
                I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_XLS_FMT, e.message.orEmpty()),
                null,
            )
        }
    }
}
