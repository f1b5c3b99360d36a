/*
 * Wraps the PDF export as a suspend lambda over a coroutine scope so it can be passed to
 * withContext. The scope is unused, and the result is the file that ReportExporter.exportPdf
 * returns.
 */
package com.garvimex.online.ui.export

import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class PdfExportRunner(
  private val reportData: DeviceData,
  private val settings: ReportSettings,
  private val out: File,
) : suspend (CoroutineScope) -> File {
  override suspend fun invoke(scope: CoroutineScope): File =
    ReportExporter.exportPdf(reportData, settings, out)
}
