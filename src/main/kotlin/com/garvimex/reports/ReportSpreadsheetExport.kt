/*
 * Turns device data and report settings into a prepared spreadsheet model, then renders that model
 * as summary statistics rows and as semicolon-separated CSV text. prepareReportSpreadsheet has to
 * run first. It narrows each row to the selected visible channels, builds optional dew point and
 * absolute humidity columns that read the full rows, and computes per-channel statistics and
 * hazard thresholds. The two other functions only read the resulting ReportSpreadsheetPrepared.
 * The CSV builder writes a fixed header block and then the sections enabled by settings flags, and
 * it reuses reportStatisticsTableRows for the summary section.
 */
package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import java.time.Instant

fun prepareReportSpreadsheet(data: DeviceData, settings: ReportSettings): ReportSpreadsheetPrepared {
    val allRows = collectRows(data, settings)
    // The first element of each pair is used as an index into a row's raw vals and into
    // channelFilters. The second element is the channel passed to statistics and to column titles.
    val visiblePairs = reportVisibleChannelPairs(data.deviceType, settings.selectedChannelIndexes)
    val channels = visiblePairs.map { it.second }
    val channelIndexMap = visiblePairs.map { it.first }
    // Each row keeps only the visible channels, in the visible order, and a raw index past the end
    // of vals gives NaN. For example, channelIndexMap [2, 0] turns vals [a, b, c] into [c, a].
    val rows = allRows.map { r ->
        DataRow(
            sessionNo = r.sessionNo,
            time = r.time,
            vals = channelIndexMap.map { idx -> r.vals.getOrElse(idx) { Double.NaN } },
        )
    }

    // Derived columns receive narrowed rows but index by raw position, so they look up the full
    // row by its (sessionNo, time) key. If two rows share a key, associateBy keeps the last one.
    val rowsByKey = allRows.associateBy { it.sessionNo to it.time }
    // When no hygrometer layout is detected, no derived columns are built, whatever the include
    // flags say.
    val hygroCfg = detectDerivedHygroConfigFromChannels(data.deviceType.channels)
    val lang = settings.appLanguage
    val (tdTitle, ahTitle) = reportExportDerivedHygroColumnTitles(lang)
    val derivedColumns = buildList {
        if (settings.includeDerivedDewPoint && hygroCfg != null) {
            add(
                ReportSpreadsheetDerivedColumn(tdTitle) { row ->
                    val r = rowsByKey[row.sessionNo to row.time] ?: row
                    // tempRawIdx and rhRawIdx are raw channel positions, which is why they are
                    // read from the full row found above.
                    val t = r.vals.getOrElse(hygroCfg.tempRawIdx) { Double.NaN }
                    val rh = r.vals.getOrElse(hygroCfg.rhRawIdx) { Double.NaN }
                    // A NaN, infinite or device-NA temperature or humidity gives NaN before any
                    // pressure lookup is attempted.
                    if (!t.isFinite() || !rh.isFinite() || isChannelNA(t, data.deviceType) || isChannelNA(rh, data.deviceType)) {
                        Double.NaN
                    } else {
                        // The pressure is read through the same full row, and a null pressure
                        // makes the dew point NaN.
                        val pHpa = dewPointPressureHpaOrNull(hygroCfg) { idx -> r.vals.getOrElse(idx) { Double.NaN } }
                        if (pHpa == null) Double.NaN else calcDewPointC(t, rh, pHpa)
                    }
                },
            )
        }
        // Dew point is added before absolute humidity, and this list order becomes the column
        // order in every CSV section.
        if (settings.includeDerivedAbsoluteHumidity && hygroCfg != null) {
            add(
                ReportSpreadsheetDerivedColumn(ahTitle) { row ->
                    val r = rowsByKey[row.sessionNo to row.time] ?: row
                    val t = r.vals.getOrElse(hygroCfg.tempRawIdx) { Double.NaN }
                    val rh = r.vals.getOrElse(hygroCfg.rhRawIdx) { Double.NaN }
                    // NaN, infinities and the device's NA values give NaN here; everything else
                    // goes to calcAbsoluteHumidityGm3.
                    if (!t.isFinite() || !rh.isFinite() || isChannelNA(t, data.deviceType) || isChannelNA(rh, data.deviceType)) Double.NaN else calcAbsoluteHumidityGm3(t, rh)
                },
            )
        }
    }

    // Only the first session's period is used, with 1 s when there are no sessions. This value
    // feeds the statistics and the recording-rate summary row.
    val periodSec = data.sessions.firstOrNull()?.period ?: 1
    // The thresholds are aligned with the visible channels, and each filter is found by raw index.
    // getOrNull passes null when channelFilters is shorter than that index.
    val hazardThresholds = channels.indices.map { ch ->
        toRawHazardThreshold(settings.channelFilters.getOrNull(channelIndexMap[ch]), data.deviceType, channelIndexMap[ch])
    }
    // Statistics cover only the narrowed rows. hasHazard is false when the device or its config is
    // absent.
    val stats = StatisticsCalculator.compute(
        rows = rows,
        channels = channels,
        periodSec = periodSec,
        hazardThresholds = hazardThresholds,
        hasHazard = settings.device?.config?.hasHazard ?: false,
        device = settings.device,
    )

    return ReportSpreadsheetPrepared(
        data = data,
        settings = settings,
        allRows = allRows,
        rows = rows,
        channels = channels,
        channelIndexMap = channelIndexMap,
        hazardThresholds = hazardThresholds,
        stats = stats,
        derivedColumns = derivedColumns,
        periodSec = periodSec,
    )
}

/**
 * Строки сводной статистики для [prepared.channels].
 * Первый элемент пары — подпись строки, второй — значения по столбцам.
 */
fun reportStatisticsTableRows(prepared: ReportSpreadsheetPrepared): List<Pair<String, List<String>>> {
    val stats = prepared.stats
    val deviceType = prepared.data.deviceType
    val channelIndexMap = prepared.channelIndexMap
    val rows = mutableListOf<Pair<String, List<String>>>()
    // The same period text is repeated once per channel column.
    rows.add("Частота записи" to stats.channelStats.map { "${prepared.periodSec} с" })
    rows.add("Кол-во точек" to stats.channelStats.map { it.count.toString() })
    // Channels with zero points show n/a instead of a formatted min, max, mean or deviation.
    rows.add(
        "Минимум" to stats.channelStats.mapIndexed { i, s ->
            if (s.count == 0) "n/a" else statValue(deviceType, channelIndexMap, i, s.min)
        },
    )
    rows.add(
        "Максимум" to stats.channelStats.mapIndexed { i, s ->
            if (s.count == 0) "n/a" else statValue(deviceType, channelIndexMap, i, s.max)
        },
    )
    rows.add(
        "Среднее" to stats.channelStats.mapIndexed { i, s ->
            if (s.count == 0) "n/a" else statValue(deviceType, channelIndexMap, i, s.mean)
        },
    )
    rows.add(
        "СКО (σ)" to stats.channelStats.mapIndexed { i, s ->
            if (s.count == 0) "n/a" else statValue(deviceType, channelIndexMap, i, s.stdDev)
        },
    )
    // MKT is formatted with plain display precision rather than the channel's format, and a null
    // MKT shows an em dash.
    rows.add("MKT, °C" to stats.channelStats.map { s -> if (s.count == 0) "n/a" else fmtOrNA(s.mkt) })
    // The violation summary rows are appended after the fixed rows only when the helper approves
    // them for these stats and thresholds.
    if (shouldIncludeViolationSummaryRows(stats, prepared.hazardThresholds)) {
        rows.addAll(buildViolationSummaryRows(stats))
    }
    return rows
}

private fun statValue(
    deviceType: DeviceType,
    channelIndexMap: List<Int>,
    localIdx: Int,
    value: Double,
): String {
    // If channelIndexMap has no entry at localIdx, the local column index itself is used as the
    // channel index for formatting.
    val channelIdx = channelIndexMap.getOrElse(localIdx) { localIdx }
    return formatChannelValue(value, deviceType, channelIdx)
}

/**
 * A null value becomes an em dash, and any other value is formatted by display precision.
 */
private fun fmtOrNA(v: Double?): String =
    v?.let { formatByDisplayPrecision(it) } ?: "—"

/**
 * CSV с разделителем `;`, с BOM в начале.
 */
fun buildSpreadsheetCsvContent(prepared: ReportSpreadsheetPrepared): String {
    val settings = prepared.settings
    val data = prepared.data
    val sep = ";"
    val lang = settings.appLanguage
    // A cell is quoted only when it contains a separator, a quote, CR or LF, and inner quotes are
    // doubled. For example, a"b becomes "a""b".
    fun escape(s: String): String {
        if (s.none { it == ';' || it == '"' || it == '\n' || it == '\r' }) return s
        return "\"" + s.replace("\"", "\"\"") + "\""
    }

    val sb = StringBuilder()
    // The byte order mark goes first so that spreadsheet programs recognize the text as UTF-8.
    sb.append('\uFEFF')

    fun line(vararg cells: String) {
        sb.append(cells.map { escape(it) }.joinToString(sep))
        sb.append('\n')
    }

    // Each section starts with a blank line. The title is appended without escaping, so it is not
    // quoted even if it contains a separator.
    fun sectionTitle(title: String) {
        sb.append('\n')
        sb.append(title).append('\n')
    }

    line("Документ", settings.docName)
    line("Объект контроля", settings.objectName)
    line("Организация", settings.organization)
    line("Исполнитель", settings.executor)
    line("Тип прибора", settings.device?.typeTitle ?: "—")
    line("Серийный номер", settings.device?.serialNumber?.toString() ?: "—")
    line("Имя устройства", settings.device?.name ?: "—")
    // The generation time is the current instant, so two exports of the same data differ in this
    // line.
    line("Сформирован", dateTimeString(Instant.now()))
    sb.append('\n')

    if (settings.includeSummary) {
        // The summary header holds a label column followed by one title per visible channel,
        // matching the value order of reportStatisticsTableRows.
        sectionTitle(I18n.string(lang, TrKey.REPORT_SECTION_SUMMARY))
        val headerRow = buildList {
            add("Показатель")
            prepared.channels.indices.forEach { ch ->
                add(
                    reportExportChannelColumnTitle(
                        prepared.channels[ch],
                        prepared.channelIndexMap[ch],
                        data.deviceType,
                        lang,
                    ),
                )
            }
        }
        line(*headerRow.toTypedArray())
        reportStatisticsTableRows(prepared).forEach { (label, vals) ->
            line(label, *vals.toTypedArray())
        }
    }

    // The chart data section is skipped when there are no rows. Only this section replaces decimal
    // points with commas, so 12.5 is written as 12,5.
    if (settings.includeChart && prepared.rows.isNotEmpty()) {
        sectionTitle(I18n.string(lang, TrKey.REPORT_EXPORT_CHART_PLOT_DATA))
        val headerRow = buildList {
            add("№")
            add("Дата / Время")
            prepared.channels.indices.forEach { ch ->
                add(
                    reportExportChannelColumnTitle(
                        prepared.channels[ch],
                        prepared.channelIndexMap[ch],
                        data.deviceType,
                        lang,
                    ),
                )
            }
            // Derived column titles follow the channel titles, and each row computes their values
            // through valueAt.
            prepared.derivedColumns.forEach { add(it.title) }
        }
        line(*headerRow.toTypedArray())
        // Row numbers start at 1 and count narrowed rows in order.
        prepared.rows.forEachIndexed { idx, row ->
            val cells = buildList {
                add((idx + 1).toString())
                add(dateTimeString(row.time))
                row.vals.forEachIndexed { ch, v ->
                    val rawIdx = prepared.channelIndexMap.getOrElse(ch) { ch }
                    add(
                        if (v.isNaN()) "n/a" else formatChannelValue(v, data.deviceType, rawIdx).replace('.', ','),
                    )
                }
                prepared.derivedColumns.forEach { col ->
                    val v = col.valueAt(row)
                    add(if (v.isNaN()) "n/a" else formatByDisplayPrecision(v).replace('.', ','))
                }
            }
            line(*cells.toTypedArray())
        }
    }

    // The data table adds a session column, and its numbers keep the formatter's decimal point.
    if (settings.includeTable) {
        sectionTitle(I18n.string(lang, TrKey.REPORT_SECTION_DATA_TABLE))
        val headerRow = buildList {
            add("№")
            add("Сессия")
            add("Дата / Время")
            prepared.channels.indices.forEach { ch ->
                add(
                    reportExportChannelColumnTitle(
                        prepared.channels[ch],
                        prepared.channelIndexMap[ch],
                        data.deviceType,
                        lang,
                    ),
                )
            }
            prepared.derivedColumns.forEach { add(it.title) }
        }
        line(*headerRow.toTypedArray())
        prepared.rows.forEachIndexed { idx, row ->
            val cells = buildList {
                add((idx + 1).toString())
                add(row.sessionNo.toString())
                add(dateTimeString(row.time))
                row.vals.forEachIndexed { ch, v ->
                    val rawIdx = prepared.channelIndexMap.getOrElse(ch) { ch }
                    add(if (v.isNaN()) "n/a" else formatChannelValue(v, data.deviceType, rawIdx))
                }
                prepared.derivedColumns.forEach { col ->
                    val v = col.valueAt(row)
                    add(if (v.isNaN()) "n/a" else formatByDisplayPrecision(v))
                }
            }
            line(*cells.toTypedArray())
        }
    }

    if (settings.includeViolations) {
        sectionTitle(reportViolationsSectionTitle(lang))
        // The section has three outcomes: a no-thresholds message, a no-violations message, or a
        // count line followed by the violating rows.
        if (!violationThresholdsConfigured(prepared.hazardThresholds)) {
            line(reportViolationsNoThresholdsMessage(lang))
        } else {
            // Only the narrowed rows are checked against the per-visible-channel thresholds.
            val rows = filterReportViolationRows(prepared.rows, prepared.hazardThresholds)
            if (rows.isEmpty()) {
                line(reportViolationsNoneMessage(lang))
            } else {
                line(reportViolationsCountLabel(rows.size, lang))
                val hdr = buildList {
                    add("№")
                    add("Сессия")
                    add("Дата / Время")
                    prepared.channels.indices.forEach { ch ->
                        add(
                            reportExportChannelColumnTitle(
                                prepared.channels[ch],
                                prepared.channelIndexMap[ch],
                                data.deviceType,
                                lang,
                            ),
                        )
                    }
                    prepared.derivedColumns.forEach { add(it.title) }
                }
                line(*hdr.toTypedArray())
                // Numbering restarts at 1 within the violations list and does not repeat the row's
                // position in the data table.
                rows.forEachIndexed { idx, row ->
                    val cells = buildList {
                        add((idx + 1).toString())
                        add(row.sessionNo.toString())
                        add(dateTimeString(row.time))
                        row.vals.forEachIndexed { ch, v ->
                            val rawIdx = prepared.channelIndexMap.getOrElse(ch) { ch }
                            add(if (v.isNaN()) "n/a" else formatChannelValue(v, data.deviceType, rawIdx))
                        }
                        prepared.derivedColumns.forEach { col ->
                            val v = col.valueAt(row)
                            add(if (v.isNaN()) "n/a" else formatByDisplayPrecision(v))
                        }
                    }
                    line(*cells.toTypedArray())
                }
            }
        }
    }

    // Every line, including the last one, ends with LF, and no CR is written.
    return sb.toString()
}
