/*
 * Writes the report as xlsx to out without switching dispatchers, so the caller chooses the
 * thread.
 */
package com.garvimex.online.ui.export

import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings
import java.io.File

internal suspend fun writeXlsReport(
    reportData: DeviceData,
    settings: ReportSettings,
    out: File,
): File = ReportExporter.exportXls(reportData, settings, out)
