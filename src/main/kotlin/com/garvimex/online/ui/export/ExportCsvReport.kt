package com.garvimex.online.ui.export

import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings
import java.io.File

/** Экспортирует онлайн-отчёт в CSV и возвращает файл результата. */
internal fun exportCsvReport(
    reportData: DeviceData,
    s: ReportSettings,
    out: File
): File = ReportExporter.exportCsv(reportData, s, out)
