package com.garvimex.online.ui.export

import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings

import java.io.File

/** Отчёт HTML из онлайн-данных. */
internal fun exportHtmlReport(
    reportData: DeviceData,
    settings: ReportSettings,
    out: File,
): File = ReportExporter.exportHtml(reportData, settings, out)
