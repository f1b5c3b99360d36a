/*
 * Sends a report export to the ReportExporter writer that matches the kind. It then writes the
 * file path returned by the writer to the audit log and the application log, and returns that
 * file.
 */
package com.garvimex.reports

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.data.DeviceData
import com.garvimex.logging.AppLogger
import com.garvimex.ui.report.ReportExportKind
import java.io.File

object ReportExportController {

    internal fun export(kind: ReportExportKind, data: DeviceData, settings: ReportSettings, target: File): File {
        val out = when (kind) {
            ReportExportKind.Html -> ReportExporter.exportHtml(data, settings, target)
            ReportExportKind.Csv -> ReportExporter.exportCsv(data, settings, target)
            ReportExportKind.Xls -> ReportExporter.exportXls(data, settings, target)
            ReportExportKind.Pdf -> ReportExporter.exportPdf(data, settings, target)
        }
        // Both logs run only after the writer returns, so a failed export throws past them and is
        // never logged.
        AuditLogger.log(AuditAction.REPORT_EXPORT, "${kind.name} ${out.absolutePath}")
        AppLogger.info("Report", "Exported ${kind.name}: ${out.absolutePath}")
        return out
    }
}
