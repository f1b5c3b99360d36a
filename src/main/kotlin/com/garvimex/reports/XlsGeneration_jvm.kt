/*
 * Generates an XLS report by delegating to writeXlsReportJvm and returning its File.
 */
package com.garvimex.reports

import com.garvimex.device.data.DeviceData
import java.io.File

fun generateXlsReport(data: DeviceData, settings: ReportSettings, output: File): File =
    writeXlsReportJvm(data, settings, output)
