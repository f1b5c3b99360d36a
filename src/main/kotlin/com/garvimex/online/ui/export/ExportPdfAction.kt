/*
 * Runs a PDF report export from the UI. It clears the previous error, builds report settings from
 * the form states and asks the user for a save location with a suggested name. It then writes the
 * PDF on the default dispatcher. On success it opens the file, reports its name and dismisses. On
 * cancellation or failure it writes a message into the error state instead.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportPdfAction(
  private val device: Device,
  private val appLang: AppLanguage,
  private val exportError: MutableState<String?>,
  private val channelSelected: List<Boolean>,
  private val channelFilters: List<ChannelFilter>,
  private val canShowDerivedHygro: Boolean,
  private val docName: MutableState<String>,
  private val objName: MutableState<String>,
  private val orgName: MutableState<String>,
  private val executor: MutableState<String>,
  private val timeFilterEnabled: MutableState<Boolean>,
  private val timeFrom: MutableState<String>,
  private val timeTo: MutableState<String>,
  private val includeSummary: MutableState<Boolean>,
  private val includeChart: MutableState<Boolean>,
  private val includeTable: MutableState<Boolean>,
  private val includeViolations: MutableState<Boolean>,
  private val includeDerivedDewPoint: MutableState<Boolean>,
  private val includeDerivedAbsoluteHumidity: MutableState<Boolean>,
  private val reportData: DeviceData,
  private val onExported: (String) -> Unit,
  private val onDismiss: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Cleared first so that a message from an earlier attempt does not stay visible during this
    // one.
    exportError.value = null
    val settings = buildSettings(
      channelSelected, channelFilters, canShowDerivedHygro, device, appLang, docName,
      objName, orgName, executor, timeFilterEnabled, timeFrom, timeTo, includeSummary,
      includeChart, includeTable, includeViolations, includeDerivedDewPoint,
      includeDerivedAbsoluteHumidity,
    )
    // The suggested name is built from the fixed "online" tag, the current document name, the
    // device and the "pdf" extension.
    val suggested = ReportExportNaming.defaultReportFileName(
      "online", docName.value, device, "pdf",
    )
    // The save dialog runs on the main dispatcher, the export itself on the default one.
    val out = withContext(Dispatchers.Main, PickSaveAction(suggested, appLang))
    // A null file is treated as a cancelled dialog: the localized cancel text goes into the error
    // state, and nothing is exported or dismissed.
    if (out == null) {
      exportError.value = I18n.string(appLang, TrKey.REPORT_SAVE_CANCELLED)
      return
    }
    // An exception thrown during the export ends up in onFailure. If it has no message, the
    // localized PDF export error text is shown instead.
    runCatching {
      withContext(Dispatchers.Default, PdfExportRunner(reportData, settings, out))
    }.onSuccess {
      tryOpenExportedReport(out)
      onExported("PDF: " + out.name)
      onDismiss()
    }.onFailure { e -> exportError.value = e.message ?: I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_PDF) }
  }
}
