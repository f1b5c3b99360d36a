/*
 * Turns recorded device data into report files in several formats. Each public export method
 * writes to the app log and, in most cases, to the audit log, then hands the work to a builder.
 * CSV, PDF, XLSX and the two device-specific formats are built by other code, while the HTML
 * report is assembled here. To build it, the code picks the visible channels, collects the rows,
 * computes statistics and joins a metadata block, a summary table, Plotly charts, a data table and
 * a violations table into one string, with ReportSettings switching each section on or off. The
 * pages load Plotly through a relative script path, so each HTML export also copies the bundled
 * script into the output's directory. Derived dew-point and absolute-humidity columns appear only
 * when the device's channels yield a hygro configuration and the matching setting is on.
 */
package com.garvimex.reports

import com.garvimex.StoragePaths
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.displayChannelValue
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.logging.AppLogger
import com.garvimex.theme.ChartChannelColors
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.runBlocking
import norvonix.common.generated.resources.Res

/**
 * Holds no mutable state other than the lazily read script bytes. Every export call writes its
 * file synchronously before returning.
 */
object ReportExporter {
    /**
     * Relative name used in every generated page's script tag; writePlotlyBundleNextToHtml writes
     * the bundle under this same name, so the two always match.
     */
    private const val PLOTLY_JS_FILE = "plotly-2.35.2.min.js"
    /**
     * Path of the script inside the bundled resources, read once by plotlyJsBytes.
     */
    private const val PLOTLY_RESOURCE_PATH = "files/plotly-2.35.2.min.js"

    /**
     * Read on the first HTML export and reused after that. PUBLICATION mode lets several threads
     * that race on the first access each run the read, but only one result is kept. runBlocking
     * lets this non-suspending code call the suspending resource reader, and it blocks the calling
     * thread while it waits.
     */
    private val plotlyJsBytes: ByteArray by lazy(LazyThreadSafetyMode.PUBLICATION) {
        runBlocking { Res.readBytes(PLOTLY_RESOURCE_PATH) }
    }

    /**
     * A column computed from each row instead of read from a channel. valueAt gets the row and the
     * whole device data and returns NaN when it cannot produce a value. The tables print such
     * values as n/a, and derivedYAtRow turns them into chart gaps.
     */
    internal data class DerivedExportColumn(
        val code: String,
        val title: String,
        val valueAt: (DataRow, DeviceData) -> Double,
    )

    /**
     * Places the script beside the HTML file so the relative src resolves when the page is opened
     * from disk. An existing file with the same name is overwritten, and an output with no parent
     * directory gets no copy.
     */
    private fun writePlotlyBundleNextToHtml(htmlOutput: File) {
        val dir = htmlOutput.parentFile ?: return
        File(dir, PLOTLY_JS_FILE).writeBytes(plotlyJsBytes)
    }

    private fun derivedColumns(
        data: DeviceData,
        settings: ReportSettings,
    ): List<DerivedExportColumn> {
        // When the device's channels yield no temperature/humidity configuration, no derived
        // columns exist, whatever the settings say.
        val cfg = detectDerivedHygroConfigFromChannels(data.deviceType.channels) ?: return emptyList()
        // Titles are localised by the report language, so the same column can carry different
        // headers in different reports.
        val (tdTitle, ahTitle) = reportExportDerivedHygroColumnTitles(settings.appLanguage)
        // The lambdas capture cfg, so each call only needs the row and the data to find the
        // temperature and humidity raw indexes.
        val td = DerivedExportColumn("Td", tdTitle) { row, src -> derivedDewPoint(cfg, row, src) }
        val ah = DerivedExportColumn("AH", ahTitle) { row, src -> derivedAbsHumidity(cfg, row, src) }
        // Dew point is added before absolute humidity, and this order sets the order of table
        // columns and derived charts.
        return buildList {
            if (settings.includeDerivedDewPoint) add(td)
            if (settings.includeDerivedAbsoluteHumidity) add(ah)
        }
    }

    fun reportsDir(): File = StoragePaths.reportsDir()

    /**
     * Both the app-log line and the audit entry come before the file is written, so a failed write
     * still leaves an audit entry. The CSV text comes from the prepared spreadsheet model and is
     * written as UTF-8.
     */
    fun exportCsv(data: DeviceData, settings: ReportSettings = ReportSettings(), output: File): File {
        AppLogger.info("ReportExport", "CSV -> ${output.name} device=${settings.device?.name ?: "?"}")
        AuditLogger.log(AuditAction.REPORT_EXPORT, "Формат: CSV, файл: ${output.name}, прибор: ${settings.device?.name ?: "?"}")
        val prepared = prepareReportSpreadsheet(data, settings)
        output.writeText(buildSpreadsheetCsvContent(prepared), Charsets.UTF_8)
        return output
    }

    /**
     * Writes the page first and the script copy second. Kotlin's writeText defaults to UTF-8,
     * which matches the page's meta charset.
     */
    fun exportHtml(data: DeviceData, settings: ReportSettings = ReportSettings(), output: File): File {
        AppLogger.info("ReportExport", "HTML -> ${output.name} device=${settings.device?.name ?: "?"}")
        AuditLogger.log(AuditAction.REPORT_EXPORT, "Формат: HTML, файл: ${output.name}, прибор: ${settings.device?.name ?: "?"}")
        output.writeText(buildPrettyHtmlReport(data, settings))
        writePlotlyBundleNextToHtml(output)
        return output
    }

    /**
     * Takes no ReportSettings and writes no audit entry. It plots only the last session, with all
     * of its channels together on one chart.
     */
    fun exportPlotlyHtml(data: DeviceData, output: File): File {
        AppLogger.info("ReportExport", "Plotly HTML -> ${output.name}")
        // With no sessions at all, a short placeholder page is written and no script copy is made,
        // because the placeholder has no chart.
        val session = data.sessions.lastOrNull()
            ?: run { output.writeText("<html><body><h2>Нет данных</h2></body></html>"); return output }
        // The result is null when the session has no entry in the data map; that case and an empty
        // channel list both fall back to the placeholder.
        val channels = data.data[session]
        if (channels.isNullOrEmpty()) {
            output.writeText("<html><body><h2>Нет данных</h2></body></html>")
            return output
        }
        output.writeText(buildPlotlyFragment(data, session, channels))
        writePlotlyBundleNextToHtml(output)
        return output
    }

    /**
     * The audit entry is written only after generation returns, and it uses the name of the file
     * the generator returned, which need not be the output passed in.
     */
    fun exportPdf(data: DeviceData, settings: ReportSettings = ReportSettings(), output: File): File {
        AppLogger.info("ReportExport", "PDF -> ${output.name} device=${settings.device?.name ?: "?"}")
        val f = generatePdfReport(data, settings, output)
        AuditLogger.log(AuditAction.REPORT_EXPORT, "Формат: PDF, файл: ${f.name}, прибор: ${settings.device?.name ?: "?"}")
        return f
    }

    fun exportXls(data: DeviceData, settings: ReportSettings = ReportSettings(), output: File): File {
        AppLogger.info("ReportExport", "XLSX -> ${output.name} device=${settings.device?.name ?: "?"}")
        val f = generateXlsReport(data, settings, output)
        AuditLogger.log(AuditAction.REPORT_EXPORT, "Формат: XLSX, файл: ${f.name}, прибор: ${settings.device?.name ?: "?"}")
        return f
    }

    fun exportEcl(data: DeviceData, settings: ReportSettings = ReportSettings(), output: File): File {
        AppLogger.info("ReportExport", "ECL -> ${output.name} device=${settings.device?.name ?: "?"}")
        // Only the device from the settings reaches this exporter, together with an empty map; no
        // other report setting is passed.
        val f = EclExporter.export(data, settings.device, emptyMap(), output)
        AuditLogger.log(AuditAction.REPORT_EXPORT, "Формат: ECL, файл: ${f.name}, прибор: ${settings.device?.name ?: "?"}")
        return f
    }

    fun exportEclerk(data: DeviceData, settings: ReportSettings = ReportSettings(), output: File): File {
        AppLogger.info("ReportExport", "ECLERK -> ${output.name} device=${settings.device?.name ?: "?"}")
        // As with ECL, only the device from the settings is passed along, and the audit entry
        // follows a successful export.
        val f = EclerkExporter.export(data, settings.device, output)
        AuditLogger.log(AuditAction.REPORT_EXPORT, "Формат: ECLERK, файл: ${f.name}, прибор: ${settings.device?.name ?: "?"}")
        return f
    }

    /**
     * Builds the full HTML report as one string. Each section is computed into its own local value
     * first and then put into the template, and sections switched off in the settings are left out
     * of the template.
     */
    private fun buildPrettyHtmlReport(data: DeviceData, settings: ReportSettings): String {
        // Each pair is a global raw channel index with its channel. Below, li is a position in the
        // report's channel list, and chanIdxMap[li] gives back the global index that row values
        // and filters use.
        val selectedPairs   = reportVisibleChannelPairs(data.deviceType, settings.selectedChannelIndexes)
        val channels        = selectedPairs.map { it.second }
        val chanIdxMap      = selectedPairs.map { it.first }
        // Taken once, so the subtitle and the footer show the same moment.
        val generatedAt     = dateTimeString(Instant.now())
        val reportLang = settings.appLanguage

        // Заголовок колонки канала по его локальному индексу в отчёте
        fun channelColumnTitle(li: Int): String =
            reportExportChannelColumnTitle(channels[li], chanIdxMap[li], data.deviceType, reportLang)

        // Looked up again, apart from derivedColumns, only to decide whether the dew-point
        // calculation note is shown.
        val derivedCfg      = detectDerivedHygroConfigFromChannels(data.deviceType.channels)
        val derivedCols     = derivedColumns(data, settings)
        // The note appears only when dew point is requested and a hygro configuration exists,
        // which are the same conditions that produce the Td column.
        val dewPointNote    = if (settings.includeDerivedDewPoint && derivedCfg != null)
            dewPointCalculationDescription(derivedCfg, reportLang) else null

        val dev             = settings.device
        val firstSession    = data.sessions.firstOrNull()
        val lastSession     = data.sessions.lastOrNull()
        // The first session's period applies to the whole report, both for statistics and for the
        // record-period line; with no sessions it defaults to 1 second.
        val periodSec       = firstSession?.period ?: 1
        // Every section below uses this same list, so the table, the charts, the violation list
        // and the point count stay consistent.
        val rows            = collectRows(data, settings)
        // One threshold per report channel, in report order. A missing filter passes null, and the
        // conversion turns it into raw units so it can be compared with raw row values.
        val hazardThr       = channels.indices.map { li ->
            val gi = chanIdxMap[li]
            toRawHazardThreshold(settings.channelFilters.getOrNull(gi), data.deviceType, gi)
        }

        // ── Вычисляем статистику ─────────────────────────────────────────────
        val chanRows = rows.map { row ->
            DataRow(row.sessionNo, row.time, chanIdxMap.map { gi -> row.vals.getOrElse(gi){Double.NaN} })
        }
        // chanRows reorders each row into report order, so statistic column li lines up with
        // channels[li]. For example, with global indexes [0, 2] and raw values [20.1, 45.0,
        // 1013.0], the row becomes [20.1, 1013.0], and an index past the end of the row gives NaN.
        val statsResult = StatisticsCalculator.compute(
            chanRows, channels, periodSec, hazardThr, dev?.config?.hasHazard == true, dev,
        )

        // Интервал отчёта
        val intervalDesc = buildString {
            // The user's time bounds are shown only when filtering is on and both bounds are
            // non-blank. Otherwise the interval runs from the first session's start to the last
            // session's end, with a dash for a missing end.
            if (settings.timeFilterEnabled && settings.timeFrom.isNotBlank() && settings.timeTo.isNotBlank()) {
                append("${settings.timeFrom.html()} — ${settings.timeTo.html()}")
            } else {
                val s = firstSession?.startDateTime?.let { dateTimeString(it).html() } ?: "—"
                val e = lastSession?.endDateTime?.let { dateTimeString(it).html() } ?: "—"
                append("$s — $e")
            }
        }

        // Пороги
        val threshDesc = buildString {
            // This check looks at every filter, but the listing below covers only selected
            // channels. So if only unselected channels have enabled filters, the block stays empty
            // instead of showing the not-set text.
            val hasThresh = settings.channelFilters.any { it.enabled }
            if (!hasThresh) append("Не заданы")
            else channels.indices.forEach { li ->
                val gi = chanIdxMap[li]
                val f  = settings.channelFilters.getOrNull(gi) ?: return@forEach
                if (f.enabled) {
                    // A blank bound is shown as a dash, so a filter with only a lower limit reads
                    // ↓value ↑—.
                    val lo = f.minStr.ifBlank{"—"}; val hi = f.maxStr.ifBlank{"—"}
                    append("${channelColumnTitle(li).html()}: ↓${lo.html()}  ↑${hi.html()}<br>")
                }
            }
        }

        // ── Строки метаблока ─────────────────────────────────────────────────
        val deviceBlock = if (dev == null) {
            """<div class='meta-row'><i>Устройство не определено</i></div>"""
        } else buildString {
            append("<div class='meta-row'><b>Модель:</b> ${dev.typeTitle.html()}</div>")
            append("<div class='meta-row'><b>Серийный номер:</b> ${dev.serialNumber}</div>")
            append("<div class='meta-row'><b>Имя (метка):</b> ${dev.name.html()}</div>")
            append("<div class='meta-row'><b>Прошивка:</b> ${dev.firmwareVersion.html()}</div>")
        }

        // ── Графики Plotly ───────────────────────────────────────────────────
        val plotTickAxis = reportPlotlyTickAxis(rows)
        val sessionBoundaryX = reportPlotlySessionBoundaryX(rows)
        val plotScripts = StringBuilder()
        val plotDivs    = StringBuilder()
        // The template guards the chart section with the same condition, so scripts are only
        // produced when their divs are also present.
        if (settings.includeChart && rows.isNotEmpty()) {
            channels.forEachIndexed { li, ch ->
                val divId = "chart_$li"
                val gi = chanIdxMap[li]
                // The colour is looked up by global index and channel, and the same colour is used
                // for the trace and its shapes.
                val lineColor = ChartChannelColors.toPlotlyHex(ChartChannelColors.resolveForDeviceChannel(gi, ch))
                // Rows whose value counts as a gap give a null y, which breaks the line; other
                // values are converted to display units.
                val series    = buildReportPlotlySeries(rows) { idx -> yAtRow(rows, gi, data, idx) }
                // The shapes are dashed session boundaries, dotted lines at mid-range across n/a
                // stretches, and hazard lines built from the filter in display units.
                val shapesJs  = plotlyChartShapes(
                    series,
                    sessionBoundaryX,
                    reportPlotlyNaGapRanges(rows) { idx -> yAtRow(rows, gi, data, idx) },
                    plotlyGapFillY(series),
                    toDisplayHazardThreshold(settings.channelFilters.getOrNull(gi)),
                    lineColor,
                )
                // Ids chart_0, chart_1 and so on follow the report position; derived charts use
                // the chart_d_ prefix so the two kinds never share an id.
                plotDivs.append("<div class=\"chart-title\">${channelColumnTitle(li).html()}</div><div id=\"$divId\" class=\"plot-area\"></div>")
                plotScripts.append(
                    plotlyNewPlotScript(
                        divId,
                        series,
                        lineColor,
                        traceName = channelColumnTitle(li),
                        yAxisTitle = displayChannelUnit(data.deviceType, gi, reportLang),
                        tickAxis = plotTickAxis,
                        shapesJs = shapesJs,
                    )
                )
            }
            derivedCols.forEachIndexed { di, d ->
                val divId = "chart_d_$di"
                // The code is upper-cased first, so Td and TD map to the same colour id; unknown
                // codes keep their original form.
                val derivedId = when (d.code.uppercase()) {
                    "TD" -> "derived:td"
                    "AH" -> "derived:ah"
                    else -> "derived:${d.code}"
                }
                val lineColor = ChartChannelColors.toPlotlyHex(
                    ChartChannelColors.resolve(derivedId, alias = d.code.lowercase(), label = d.code)
                )
                val series = buildReportPlotlySeries(rows) { idx -> derivedYAtRow(d, rows, data, idx) }
                // Derived charts get no threshold lines, because thr is passed as null below.
                plotDivs.append("<div class=\"chart-title\">${d.title.html()}</div><div id=\"$divId\" class=\"plot-area\"></div>")
                plotScripts.append(
                    plotlyNewPlotScript(
                        divId,
                        series,
                        lineColor,
                        traceName = d.title,
                        yAxisTitle = d.title,
                        tickAxis = plotTickAxis,
                        shapesJs = plotlyChartShapes(
                            series,
                            sessionBoundaryX,
                            reportPlotlyNaGapRanges(rows) { idx -> derivedYAtRow(d, rows, data, idx) },
                            plotlyGapFillY(series),
                            thr = null,
                            lineColor = lineColor,
                        ),
                    )
                )
            }
        }

        // ── Заголовок таблицы ────────────────────────────────────────────────
        val tableHeader = buildString {
            // Three fixed columns come first, then the selected channels, then the derived
            // columns; each row below emits its cells in this same order.
            append("<th>№</th><th>Сессия</th><th>Дата / время</th>")
            channels.indices.forEach { li -> append("<th>${channelColumnTitle(li).html()}</th>") }
            derivedCols.forEach { d -> append("<th>${d.title.html()}</th>") }
        }

        // ── Строки таблицы ───────────────────────────────────────────────────
        val tableRowsHtml = buildString {
            // The number column is the 1-based position in the report, not a value carried by the
            // row.
            rows.forEachIndexed { idx, row ->
                val rowVals = chanIdxMap.map { gi -> row.vals.getOrElse(gi){Double.NaN} }
                // Only channel values count toward highlighting a row; derived values never mark
                // one.
                val hasVio = rowVals.indices.any { li -> violatesHazard(hazardThr[li], rowVals[li]) }
                // The violation background takes precedence over the striping that every
                // odd-indexed row otherwise gets.
                val bg = if (hasVio) " style=\"background:#fff7ed\"" else if (idx % 2 != 0) " style=\"background:#fafafa\"" else ""
                append("<tr$bg>")
                append("<td>${idx+1}</td><td>${row.sessionNo}</td><td>${row.time.let{dateTimeString(it)}.html()}</td>")
                rowVals.forEachIndexed { li, v ->
                    val thr = hazardThr[li]; val isVio = violatesHazard(thr, v)
                    // Formatting uses the global index, so each cell follows its channel's own
                    // precision.
                    val cellText = formatChannelValue(v, data.deviceType, chanIdxMap[li])
                    // The NaN check comes first, so a missing value shows as n/a even if the
                    // violation test would match it.
                    append(when { v.isNaN() -> "<td style='color:#9ca3af'>n/a</td>";
                            isVio -> "<td style='color:#dc2626;font-weight:600'>${cellText.html()}</td>"
                            else -> "<td>${cellText.html()}</td>" })
                }
                derivedCols.forEach { d ->
                    val v = d.valueAt(row, data)
                    // Derived values use the general display precision, not per-channel
                    // formatting.
                    append(if (v.isNaN()) "<td style='color:#9ca3af'>n/a</td>" else "<td>${formatByDisplayPrecision(v).html()}</td>")
                }
                append("</tr>")
            }
        }

        // ── Таблица нарушений ────────────────────────────────────────────────
        val violationsHtml = buildString {
            // If no threshold is configured, only an explanatory message is shown and the rows are
            // never scanned.
            if (!violationThresholdsConfigured(hazardThr)) {
                append("<p style='color:#6b7280'>${reportViolationsNoThresholdsMessage(settings.appLanguage).html()}</p>")
            } else {
                // Keeps the rows where a selected channel violates its threshold, matching
                // thresholds to values through chanIdxMap.
                val vioRows = filterReportViolationRows(rows, hazardThr, chanIdxMap)
                if (vioRows.isEmpty()) {
                    append("<p style='color:#16a34a;font-weight:600'>${reportViolationsNoneMessage(settings.appLanguage).html()}</p>")
                } else {
                    append("<p style='color:#dc2626;font-weight:600'>${reportViolationsCountLabel(vioRows.size, settings.appLanguage).html()}</p>")
                    append("<div class='table-wrap'><table><thead><tr><th>Время</th>")
                    channels.indices.forEach { li -> append("<th>${channelColumnTitle(li).html()}</th>") }
                    derivedCols.forEach { d -> append("<th>${d.title.html()}</th>") }
                    append("</tr></thead><tbody>")
                    vioRows.forEach { row ->
                        append("<tr><td>${dateTimeString(row.time).html()}</td>")
                        chanIdxMap.forEachIndexed { li, gi ->
                            val v = row.vals.getOrElse(gi){Double.NaN}
                            // Uses getOrNull, so a threshold list shorter than the channel map
                            // just gives no highlight for the extra cells.
                            val thr = hazardThr.getOrNull(li); val isVio = violatesHazard(thr, v)
                            val cellText = formatChannelValue(v, data.deviceType, gi)
                            when {
                                v.isNaN() -> append("<td style='color:#9ca3af'>n/a</td>")
                                isVio     -> append("<td style='color:#dc2626;font-weight:700'>${cellText.html()}</td>")
                                else      -> append("<td>${cellText.html()}</td>")
                            }
                        }
                        derivedCols.forEach { d ->
                            val v = d.valueAt(row, data)
                            if (v.isNaN()) append("<td style='color:#9ca3af'>n/a</td>") else append("<td>${formatByDisplayPrecision(v).html()}</td>")
                        }
                        append("</tr>")
                    }
                    append("</tbody></table></div>")
                }
            }
        }

        // Builds the whole page. The script tag in the head loads the copied Plotly file, and the
        // collected plot calls run at the end of the body, after every chart div exists. The
        // statistics are computed even when the summary section is switched off.
        return """
<!doctype html>
<html lang="ru">
<head>
  <meta charset="utf-8"/>
  <meta name="viewport" content="width=device-width,initial-scale=1"/>
  <title>${settings.docName.html()}</title>
  ${
      """
  <script src="$PLOTLY_JS_FILE"></script>
  """.trimIndent()
  }
  <style>
    @page{size:A4;margin:16mm}
    *{box-sizing:border-box}
    body{font-family:"Segoe UI",Arial,sans-serif;font-size:13px;background:#f3f4f6;color:#111827;margin:0}
    .wrap{max-width:960px;margin:0 auto;padding:24px 18px}
    .doc-title{text-align:center;font-size:22px;font-weight:700;margin-bottom:4px}
    .doc-sub{text-align:center;font-size:12px;color:#1f4799;font-style:italic;margin-bottom:16px}
    .section{background:white;border:1px solid #c8d4e8;border-radius:8px;padding:14px 16px;margin-bottom:14px}
    .section-title{font-size:13px;font-weight:700;color:#1f3f6f;text-transform:uppercase;letter-spacing:.5px;margin-bottom:10px;border-bottom:2px solid #1f3f6f;padding-bottom:5px}
    .meta{display:grid;grid-template-columns:1fr 1fr;gap:0}
    .meta-col{padding:6px 10px}
    .meta-col+.meta-col{border-left:1px solid #e5e7eb}
    .meta-row{margin-bottom:4px;font-size:12.5px}
    .meta-row b{color:#1f4799}
    .plot-area{width:100%;height:280px}
    .chart-title{font-size:12px;font-weight:600;color:#374151;margin:8px 0 2px}
    .stats-table{width:100%;border-collapse:collapse}
    .stats-table thead th{background:#1f3f6f;color:#fff;font-size:12px;font-weight:600;padding:7px 10px;text-align:left}
    .stats-table tbody td{padding:6px 10px;border-top:1px solid #eef0f4;font-size:12px}
    .stats-table tbody tr:nth-child(even){background:#f8faff}
    .vio-row{background:#fff7ed!important}
    .vio-row td:first-child{border-left:3px solid #dc2626}
    .table-wrap{overflow-x:auto;max-height:55vh;overflow-y:auto;border-radius:6px;border:1px solid #c8d4e8}
    table{width:100%;border-collapse:collapse;background:white}
    thead th{background:#1f3f6f;color:#fff;font-size:12px;font-weight:600;padding:8px 7px;position:sticky;top:0}
    tbody td{padding:6px 7px;border-top:1px solid #eef0f4;font-size:12px}
    .footer{text-align:center;color:#9ca3af;font-size:12px;margin-top:16px}
  </style>
</head>
<body><div class="wrap">

  <div class="doc-title">${settings.docName.html()}</div>
  <div class="doc-sub">Дата составления: $generatedAt</div>

  <!-- БЛОК ПРИБОРА + МЕТА -->
  <div class="section">
    <div class="section-title">Информация об измерении</div>
    <div class="meta">
      <div class="meta-col">
        $deviceBlock
      </div>
      <div class="meta-col">
        <div class="meta-row"><b>Объект контроля:</b> ${settings.objectName.html()}</div>
        <div class="meta-row"><b>Организация:</b> ${settings.organization.html()}</div>
        <div class="meta-row"><b>Исполнитель:</b> ${settings.executor.html()}</div>
        <div class="meta-row"><b>Период записи:</b> ${formatPeriod(periodSec)}</div>
        <div class="meta-row"><b>Интервал отчёта:</b> $intervalDesc</div>
        <div class="meta-row"><b>Точек в отчёте:</b> ${rows.size}</div>
        ${if (dewPointNote != null) """<div class="meta-row"><b>Расчёт Td:</b> ${dewPointNote.html()}</div>""" else ""}
        <div class="meta-row"><b>Пороги нарушений:</b><br><span style='font-size:11.5px'>$threshDesc</span></div>
      </div>
    </div>
  </div>

  ${ if (settings.includeSummary) """
  <!-- СВОДНАЯ СТАТИСТИКА (п. 9 ТЗ) -->
  <div class="section">
    <div class="section-title">Сводный отчёт статистики</div>
    <table class="stats-table">
      <thead><tr>
        <th style="width:220px">Показатель</th>
        ${channels.indices.joinToString(""){li -> "<th>${channelColumnTitle(li).html()}</th>"}}
      </tr></thead>
      <tbody>
        ${buildStatsTableRows(statsResult, data.deviceType, chanIdxMap, hazardThr)}
      </tbody>
    </table>
  </div>
  """ else "" }

  ${ if (settings.includeChart && rows.isNotEmpty()) """
  <!-- ГРАФИКИ ПО КАНАЛАМ (п. 8.2 ТЗ — раздельное отображение) -->
  <div class="section">
    <div class="section-title">Графики показаний</div>
    $plotDivs
  </div>
  """ else "" }

  ${ if (settings.includeTable) """
  <!-- ТАБЛИЦА ДАННЫХ -->
  <div class="section">
    <div class="section-title">Табличные данные</div>
    <div class="table-wrap">
      <table>
        <thead><tr>$tableHeader</tr></thead>
        <tbody>$tableRowsHtml</tbody>
      </table>
    </div>
  </div>
  """ else "" }

  ${ if (settings.includeViolations) """
  <!-- ТАБЛИЦА НАРУШЕНИЙ -->
  <div class="section">
    <div class="section-title">${reportViolationsSectionTitle(settings.appLanguage).html()}</div>
    $violationsHtml
  </div>
  """ else "" }

  <div class="footer">Eclerk 2.0 &nbsp;|&nbsp; Сформирован: $generatedAt &nbsp;|&nbsp; ${rows.size} строк</div>
</div>

<script>
${plotScripts.toString()}
</script>
</body></html>
        """.trimIndent()
    }

    /** Строки блока статистики в стиле п. 9 ТЗ */
    private fun buildStatsTableRows(
        r: ReportStatistics,
        deviceType: DeviceType,
        chanIdxMap: List<Int>,
        hazThr: List<HazardThreshold?>,
    ): String = buildString {
        // Adds a table row. A label that contains the violation fragment or a percent sign gets
        // the vio-row class, which gives it a highlighted background and a red left border.
        fun row(label: String, vals: List<String>) {
            val isVio = label.contains("арушений") || label.contains("%")
            val cls = if (isVio) " class='vio-row'" else ""
            append("<tr$cls><td><b>${label.html()}</b></td>")
            vals.forEach { v -> append("<td>${v.html()}</td>") }
            append("</tr>")
        }
        // Maps a report position back to the global index for formatting; if the map is shorter
        // than the stats list, the position itself is used instead.
        fun statVal(localIdx: Int, value: Double): String {
            val globalIdx = chanIdxMap.getOrElse(localIdx) { localIdx }
            return formatChannelValue(value, deviceType, globalIdx)
        }

        // The record period is repeated once per channel so this row has as many cells as the
        // header.
        row("Частота записи", r.channelStats.map { "${r.periodSec} с" })
        row("Кол-во значений",   r.channelStats.map { it.count.toString() })
        // A channel with no values shows n/a instead of formatting its min, max, mean or
        // deviation.
        row("Минимум",         r.channelStats.mapIndexed { i, s ->
            if (s.count == 0) "n/a" else statVal(i, s.min)
        })
        row("Максимум",        r.channelStats.mapIndexed { i, s ->
            if (s.count == 0) "n/a" else statVal(i, s.max)
        })
        row("Среднее",         r.channelStats.mapIndexed { i, s ->
            if (s.count == 0) "n/a" else statVal(i, s.mean)
        })
        row("СКО (σ)",           r.channelStats.mapIndexed { i, s ->
            if (s.count == 0) "n/a" else statVal(i, s.stdDev)
        })
        // MKT uses the general display precision. An empty channel shows n/a, while a missing MKT
        // on a non-empty channel shows a dash.
        row("MKT, °C",            r.channelStats.map {
            if (it.count == 0) "n/a" else (it.mkt?.let(::formatByDisplayPrecision) ?: "—")
        })

        // The violation rows are added only when the shared helper decides they apply to these
        // statistics and thresholds.
        if (shouldIncludeViolationSummaryRows(r, hazThr)) {
            buildViolationSummaryRows(r).forEach { (label, vals) -> row(label, vals) }
        }
    }

    /** Compact Plotly page: all channels of one session on a single chart. */
    private fun buildPlotlyFragment(data: DeviceData, session: SessionInfo, channels: List<DoubleArray>): String {
        // The first channel's length sets how many x labels there are, and every trace reuses that
        // same label list.
        val primary = channels.firstOrNull()
        val measureCount = primary?.size ?: 0
        // Each x value is the measurement's timestamp, computed from its index within the session
        // and written as a quoted, escaped string.
        val xs = (0 until measureCount).joinToString(",") { idx ->
            """"${session.dateTimeForMeasureIndex(idx).let { dateTimeString(it) }.jsonEscape()}""""
        }
        val traces = channels.mapIndexed { idx, values ->
            val chan = data.deviceType.channels.getOrNull(idx)
            val label = "${chan?.chName ?: "Канал ${idx + 1}"} (${chan?.chType?.unit.orEmpty()})".jsonEscape()
            // Locale.US keeps a dot as the decimal separator, so the numbers stay valid JavaScript
            // under any default locale.
            val ys = values.joinToString(",") { value -> "%.4f".format(Locale.US, value) }
            """{x:[$xs],y:[$ys],mode:'lines',name:'$label'}"""
        }.joinToString(",")
        return """
            <!doctype html><html lang="ru"><head><meta charset="utf-8">
            ${
                """
            <script src="$PLOTLY_JS_FILE"></script>
            """.trimIndent()
            }
            <style>html,body,#p{height:100%;margin:0;font-family:sans-serif}</style>
            </head><body><div id="p"></div>
            <script>Plotly.newPlot('p',[$traces],{margin:{l:54,r:24,t:16,b:52},hovermode:'x unified'},{responsive:true,displaylogo:false});</script>
            </body></html>
        """.trimIndent()
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Plotly.js chart helpers (HTML reports)
    // ═══════════════════════════════════════════════════════════════════════

    private fun plotlyPlotNumber(v: Double): String = "%.4f".format(Locale.US, v)

    /** Y для линий разрыва: середина диапазона значений канала. */
    private fun plotlyGapFillY(series: List<ReportPlotlyPoint>): Double {
        // Ignores null points. For example, values from 10 to 30 give 20, and a series with no
        // values gives 0.
        val finite = series.mapNotNull { it.y }
        return if (finite.isEmpty()) 0.0 else (finite.min() + finite.max()) / 2.0
    }

    /** Разрывные Y; разрывы линии обработаются через `connectgaps:false`. */
    private fun plotlyYJson(series: List<ReportPlotlyPoint>): String =
        "[" + series.joinToString(",") { p -> p.y?.let { plotlyPlotNumber(it) } ?: "null" } + "]"

    private fun plotlyChartShapes(
        series: List<ReportPlotlyPoint>,
        sessionBoundaryX: List<Double>,
        naGapRanges: List<Pair<Int, Int>>,
        gapFillY: Double,
        thr: HazardThreshold?,
        lineColor: String,
    ): String = buildString {
        // An empty series produces no shapes at all.
        if (series.isEmpty()) return@buildString
        val xMin = 0.0
        // xMax is at least 1, so threshold lines still have length when the only point is at x 0.
        val xMax = series.maxOf { it.x }.coerceAtLeast(1.0)
        val fy = plotlyPlotNumber(gapFillY)
        // Every shape ends with a comma, which a JavaScript array literal accepts, even after the
        // last element.
        sessionBoundaryX.forEach { x ->
            val xs = plotlyPlotNumber(x)
            append(
                "{type:'line',xref:'x',yref:'paper',x0:$xs,x1:$xs," +
                    "y0:0,y1:1,line:{color:'rgba(107,114,128,0.45)',width:1,dash:'dash'}},",
            )
        }
        // Gap ranges are x positions. Each becomes a dotted line at the mid-range y, drawn in the
        // trace colour so the gap reads as part of that series.
        naGapRanges.forEach { (start, end) ->
            append(
                "{type:'line',xref:'x',yref:'y',x0:$start,x1:$end," +
                    "y0:$fy,y1:$fy,line:{color:'$lineColor',width:2,dash:'dot'}},",
            )
        }
        // Lower and upper hazard lines each span the full x range and are drawn only when that
        // bound exists.
        thr?.lo?.let { lo ->
            append("{type:'line',xref:'x',yref:'y',x0:$xMin,x1:$xMax,y0:$lo,y1:$lo,line:{color:'$lineColor',width:1.5,dash:'dash'}},",)
        }
        thr?.hi?.let { hi ->
            append("{type:'line',xref:'x',yref:'y',x0:$xMin,x1:$xMax,y0:$hi,y1:$hi,line:{color:'$lineColor',width:1.5,dash:'dash'}},",)
        }
    }

    /**
     * Produces one Plotly.newPlot call. The tick values and tick texts come from the same pair, so
     * their arrays line up by position.
     */
    private fun plotlyNewPlotScript(
        divId: String,
        series: List<ReportPlotlyPoint>,
        lineColor: String,
        traceName: String,
        yAxisTitle: String,
        tickAxis: Pair<List<Double>, List<String>>,
        shapesJs: String,
    ): String {
        val xs    = "[" + series.joinToString(",") { plotlyPlotNumber(it.x) } + "]"
        val ys    = plotlyYJson(series)
        val tickV = tickAxis.first.joinToString(",") { plotlyPlotNumber(it) }
        val tickT = tickAxis.second.joinToString(",") { "'${it.jsonEscape()}'" }
        // connectgaps:false makes every null y a visible break in the line instead of a straight
        // line across it.
        val traceJs = """{x:$xs,y:$ys,mode:'lines',connectgaps:false,name:'${traceName.jsonEscape()}',line:{color:'$lineColor',width:2}}"""
        return """
Plotly.newPlot('$divId',[$traceJs],{
  margin:{l:54,r:20,t:8,b:48},
  hovermode:'x',
  xaxis:{tickmode:'array',tickvals:[$tickV],ticktext:[$tickT],tickangle:-30},
  yaxis:{title:'${yAxisTitle.jsonEscape()}'},
  shapes:[$shapesJs],
  font:{family:'Segoe UI,Arial,sans-serif',size:11}
},{responsive:true,displaylogo:false});
"""
    }

    // ── Value accessors ─────────────────────────────────────────────────────────

    private fun rawValueAt(row: DataRow, rawIdx: Int): Double =
        row.vals.getOrElse(rawIdx){Double.NaN}

    /**
     * Both temperature and humidity must be finite and not the device's n/a marker. Pressure comes
     * through the config, reading any raw index it needs from the row, and a null pressure also
     * gives NaN.
     */
    private fun derivedDewPoint(cfg: DerivedHygroConfig, row: DataRow, src: DeviceData): Double {
        val t  = row.vals.getOrElse(cfg.tempRawIdx){Double.NaN}
        val rh = row.vals.getOrElse(cfg.rhRawIdx){Double.NaN}
        if (!t.isFinite() || !rh.isFinite() || isChannelNA(t, src.deviceType) || isChannelNA(rh, src.deviceType)) return Double.NaN
        val p = dewPointPressureHpaOrNull(cfg){ rawValueAt(row, it) } ?: return Double.NaN
        return calcDewPointC(t, rh, p)
    }

    /**
     * Uses the same input checks as dew point but needs no pressure.
     */
    private fun derivedAbsHumidity(cfg: DerivedHygroConfig, row: DataRow, src: DeviceData): Double {
        val t  = row.vals.getOrElse(cfg.tempRawIdx){Double.NaN}
        val rh = row.vals.getOrElse(cfg.rhRawIdx){Double.NaN}
        if (!t.isFinite() || !rh.isFinite() || isChannelNA(t, src.deviceType) || isChannelNA(rh, src.deviceType)) return Double.NaN
        return calcAbsoluteHumidityGm3(t, rh)
    }

    /**
     * Converts a row's raw value into a chart y. A gap value gives null, and anything else is
     * turned into display units by its global index.
     */
    internal fun yAtRow(rows: List<DataRow>, gi: Int, data: DeviceData, idx: Int): Double? {
        val raw = rows[idx].vals.getOrElse(gi){Double.NaN}
        if (isReportPdfChartGapValue(raw, data.deviceType)) return null
        return displayChannelValue(raw, data.deviceType, gi)
    }

    /**
     * Both NaN and infinite derived values become null, so they break the line instead of
     * distorting the axis.
     */
    internal fun derivedYAtRow(d: DerivedExportColumn, rows: List<DataRow>, data: DeviceData, idx: Int): Double? {
        val v = d.valueAt(rows[idx], data)
        if (!v.isFinite()) return null
        return v
    }

    // ── Format helpers ───────────────────────────────────────────────────────────

    /** Text escaped for HTML content and attribute values. */
    private fun String.html(): String =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    /** Text escaped for a quoted JavaScript string literal. */
    private fun String.jsonEscape(): String =
        replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Formats seconds as hours:minutes:seconds with the hours unpadded. For example, 3725 gives
     * 1:02:05 and 90000 gives 25:00:00.
     */
    private fun formatPeriod(seconds: Int): String {
        val h = seconds / 3600; val m = (seconds % 3600) / 60; val s = seconds % 60
        return "%d:%02d:%02d".format(h, m, s)
    }
}
