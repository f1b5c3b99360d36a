/*
 * Writes the device data to the given file as CSV under the report settings, returning the file
 * that ReportExporter.exportCsv hands back.
 */
package com.garvimex.online.ui.export

import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings
import java.io.File

internal fun exportCsvFile(
    reportData: DeviceData,
    reportSettings: ReportSettings,
    out: File,
): File {
    return ReportExporter.exportCsv(
        data = reportData,
        settings = reportSettings,
        output = out,
    )
}
