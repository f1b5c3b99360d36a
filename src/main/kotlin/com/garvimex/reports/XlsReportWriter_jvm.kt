/*
 * Builds an .xlsx report with Apache POI from device samples. writeXlsReportJvm prepares the data
 * once through prepareReportSpreadsheet, creates the cell styles once, and passes both to each
 * sheet writer. Sheets are added in a fixed order (summary, chart, data table, violations), each
 * only when its settings flag is set, and a placeholder sheet is added if none was chosen. Each
 * table sheet records the text it puts in each column in a SpreadsheetColumnWidths and sets its
 * column widths from it as its last step. The workbook is then written to the output file, closed,
 * and the same File is returned.
 */
package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.dateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFClientAnchor
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Returns the File it was given once writing is done. A file already at that path is replaced,
 * because FileOutputStream opens it without append.
 */
fun writeXlsReportJvm(data: DeviceData, settings: ReportSettings, output: File): File {
    val prepared = prepareReportSpreadsheet(data, settings)

    val wb = XSSFWorkbook()

    // Styles and fonts are created once per workbook and shared by reference across all cells and
    // sheets, rather than one per cell, so the workbook's style table stays small.
    val hStyle = wb.createCellStyle().apply {
        fillForegroundColor = IndexedColors.DARK_BLUE.index; fillPattern = FillPatternType.SOLID_FOREGROUND
        setFont(wb.createFont().apply { color = IndexedColors.WHITE.index; bold = true })
        alignment = HorizontalAlignment.CENTER; borderBottom = BorderStyle.THIN
    }
    // The format follows the app's value-decimals setting: 2 gives "0.00" and any other value
    // gives "0.0".
    val numericFormat = wb.createDataFormat().getFormat(if (DisplayUnitsPrefs.valueDecimals() == 2) "0.00" else "0.0")
    val valStyle = wb.createCellStyle().apply {
        dataFormat = numericFormat
    }
    val boldStyle = wb.createCellStyle().apply { setFont(wb.createFont().apply { bold = true }) }
    val unitVioFont = wb.createFont().apply { color = IndexedColors.RED.index }
    // Red-font variant of valStyle, used by the violations sheet for values that breach their
    // channel's hazard threshold.
    val unitVioStyle = wb.createCellStyle().apply {
        setFont(unitVioFont)
        dataFormat = numericFormat
    }

    if (settings.includeSummary) {
        // Excel limits sheet names to 31 characters
        val shName = when (settings.appLanguage) {
            AppLanguage.EN -> "Summary"
            AppLanguage.RU -> "Сводка"
        }.take(31)
        val sh = wb.createSheet(shName)
        // One width slot for the label column plus one per channel. The metadata values share
        // column 1 with the first channel's statistics, so that column ends up as wide as the
        // wider of the two.
        val metaWidths = SpreadsheetColumnWidths(1 + prepared.channels.size)
        var r = 0
        // Writes a bold label in column 0 and its value in column 1 on the next free row and
        // advances r, so the calls must run in display order.
        fun meta(k: String, v: String) {
            val row = sh.createRow(r++)
            row.createCell(0).apply { setCellValue(k); cellStyle = boldStyle }
            row.createCell(1).setCellValue(v)
            metaWidths.track(0, k)
            metaWidths.track(1, v)
        }
        meta("Документ", settings.docName)
        meta("Объект контроля", settings.objectName)
        meta("Организация", settings.organization)
        meta("Исполнитель", settings.executor)
        val dev = settings.device
        // A missing device shows a dash in each of its three rows instead of dropping them, so the
        // block always has eight rows.
        meta("Тип прибора", dev?.typeTitle ?: "—")
        meta("Серийный номер", dev?.serialNumber?.toString() ?: "—")
        meta("Имя устройства", dev?.name ?: "—")
        meta("Сформирован", dateTimeString(Instant.now()))
        // Skips one row so a blank line separates the metadata from the statistics table.
        r++
        val h = sh.createRow(r++)
        h.createCell(0).apply {
            setCellValue("Показатель")
            cellStyle = hStyle
        }
        metaWidths.track(0, "Показатель")
        prepared.channels.forEachIndexed { ci, ch ->
            val gi = prepared.channelIndexMap[ci]
            val title = reportExportChannelColumnTitle(ch, gi, data.deviceType, settings.appLanguage)
            h.createCell(ci + 1).apply {
                setCellValue(title)
                cellStyle = hStyle
            }
            metaWidths.track(ci + 1, title)
        }
        // Each statistics entry becomes one row: its name in bold in column 0 and value vi under
        // header column vi + 1.
        reportStatisticsTableRows(prepared).forEach { (name, vals) ->
            val row = sh.createRow(r++)
            row.createCell(0).apply { setCellValue(name); cellStyle = boldStyle }
            metaWidths.track(0, name)
            vals.forEachIndexed { vi, v ->
                row.createCell(vi + 1).setCellValue(v)
                metaWidths.track(vi + 1, v)
            }
        }
        applyColumnWidths(sh, metaWidths)
    }

    // With no samples the chart sheet is not created at all.
    if (settings.includeChart && prepared.rows.isNotEmpty()) {
        val shName = when (settings.appLanguage) {
            AppLanguage.EN -> "Chart"
            AppLanguage.RU -> "График"
        }.take(31)
        val sh = wb.createSheet(shName)
        // anchorRow is the next free row. For example, the first title sits at row 0, its picture
        // spans from row 1 to the top of row 15, and the next title lands at row 17.
        var anchorRow = 0
        prepared.channels.forEachIndexed { ci, ch ->
            val gi = prepared.channelIndexMap[ci]
            val thr = prepared.hazardThresholds.getOrNull(ci)
            val png = reportExportChannelChartPng(prepared.rows, ci, gi, data.deviceType, thr, settings.appLanguage)
                ?: return@forEachIndexed
            val title = reportExportChannelColumnTitle(ch, gi, data.deviceType, settings.appLanguage)
            sh.createRow(anchorRow++).createCell(0).apply { setCellValue(title); cellStyle = boldStyle }
            embedPngChart(sh, png, col1 = 0, row1 = anchorRow, col2 = 10, row2 = anchorRow + 14)
            anchorRow += 16
        }
        // anchorRow is still 0 only when every channel was skipped; the sheet then gets a message
        // instead of staying blank.
        if (anchorRow == 0) {
            sh.createRow(0).createCell(0).setCellValue(
                when (settings.appLanguage) {
                    AppLanguage.EN -> "No plottable channel data"
                    AppLanguage.RU -> "Нет данных для построения графика"
                },
            )
        }
        // POI widths are in 1/256 of a character, so 12000 is about 47 characters for the chart
        // titles in column 0.
        sh.setColumnWidth(0, 12_000)
    }

    if (settings.includeTable) {
        val shName = when (settings.appLanguage) {
            AppLanguage.EN -> "Data"
            AppLanguage.RU -> "Данные"
        }.take(31)
        writeXlsDataTableSheet(wb, prepared, settings, hStyle, valStyle, boldStyle, shName)
    }

    if (settings.includeViolations) {
        writeXlsViolationsSheet(wb, prepared, settings, hStyle, valStyle, boldStyle, unitVioStyle, settings.appLanguage)
    }

    // Guarantees the written file has at least one sheet when every section flag is off.
    if (wb.numberOfSheets == 0) {
        wb.createSheet("Отчёт").createRow(0).createCell(0).setCellValue("Нет выбранных разделов отчёта")
    }

    // use closes the stream even if write throws. The workbook is closed only after the file
    // stream has been closed.
    FileOutputStream(output).use { wb.write(it) }
    wb.close()
    return output
}

/**
 * Writes each prepared sample as one row: a 1-based row number, the session, the time text, one
 * cell per channel value and then one per derived column. Headers use the same offsets: 3 for
 * channels and 3 plus the channel count for derived columns.
 */
private fun writeXlsDataTableSheet(
    wb: XSSFWorkbook,
    prepared: ReportSpreadsheetPrepared,
    settings: ReportSettings,
    hStyle: XSSFCellStyle,
    valStyle: XSSFCellStyle,
    boldStyle: XSSFCellStyle,
    sheetName: String,
) {
    val data = prepared.data
    val sheet = wb.createSheet(sheetName)
    val colCount = 3 + prepared.channels.size + prepared.derivedColumns.size
    val metaWidths = SpreadsheetColumnWidths(colCount)
    var r = 0
    // The metadata block is repeated here only when no summary sheet carries it. The r++ leaves a
    // blank row, so a start of 0 returns 8 and the header goes on row 9.
    if (!settings.includeSummary) {
        r = sheet.trackMetaSimple(settings, metaWidths, r, boldStyle)
        r++
    }
    val hRow = sheet.createRow(r++)
    listOf("№", "Сессия", "Дата / Время").forEachIndexed { i, t ->
        hRow.createCell(i).apply {
            setCellValue(t)
            cellStyle = hStyle
        }
        metaWidths.track(i, t)
    }
    prepared.channels.forEachIndexed { i, ch ->
        val gi = prepared.channelIndexMap[i]
        val title = reportExportChannelColumnTitle(ch, gi, data.deviceType, settings.appLanguage)
        hRow.createCell(3 + i).apply {
            setCellValue(title)
            cellStyle = hStyle
        }
        metaWidths.track(3 + i, title)
    }
    prepared.derivedColumns.forEachIndexed { i, col ->
        hRow.createCell(3 + prepared.channels.size + i).apply {
            setCellValue(col.title)
            cellStyle = hStyle
        }
        metaWidths.track(3 + prepared.channels.size + i, col.title)
    }

    prepared.rows.forEachIndexed { rowIdx, sample ->
        val row = sheet.createRow(r++)
        // Written as doubles so these stay numeric cells; the first sample gets 1.
        row.createCell(0).setCellValue((rowIdx + 1).toDouble())
        metaWidths.track(0, (rowIdx + 1).toString())
        row.createCell(1).setCellValue(sample.sessionNo.toDouble())
        metaWidths.track(1, sample.sessionNo.toString())
        val dateStr = dateTimeString(sample.time)
        row.createCell(2).setCellValue(dateStr)
        metaWidths.track(2, dateStr)
        // Channel values are stored as formatted text rather than numbers, so the precision chosen
        // by formatChannelValue is what the reader sees. NaN becomes "n/a" with the default style.
        sample.vals.forEachIndexed { vi, raw ->
            val v = raw
            val c = 3 + vi
            val cell = row.createCell(c)
            if (v.isNaN()) {
                cell.setCellValue("n/a")
                metaWidths.track(c, "n/a")
            } else {
                // Falls back to the position vi when the map has no entry for it, so extra values
                // are still formatted.
                val gi = prepared.channelIndexMap.getOrElse(vi) { vi }
                val txt = formatChannelValue(v, data.deviceType, gi)
                cell.setCellValue(txt)
                cell.cellStyle = valStyle
                metaWidths.track(c, txt)
            }
        }
        prepared.derivedColumns.forEachIndexed { di, col ->
            val c = 3 + sample.vals.size + di
            val cell = row.createCell(c)
            val v = col.valueAt(sample)
            if (v.isNaN()) {
                cell.setCellValue("n/a")
                metaWidths.track(c, "n/a")
            } else {
                val txt = formatByDisplayPrecision(v)
                cell.setCellValue(txt)
                cell.cellStyle = valStyle
                metaWidths.track(c, txt)
            }
        }
    }
    applyColumnWidths(sheet, metaWidths)
}

/**
 * Lists only samples that breach a hazard threshold, numbered 1-based within that filtered list,
 * and marks each breaching channel value with the red style. When no threshold is configured, or
 * no sample breaches one, the sheet holds a single message in a widened column 0 and the method
 * returns early, with no header and no tracked widths.
 */
private fun writeXlsViolationsSheet(
    wb: XSSFWorkbook,
    prepared: ReportSpreadsheetPrepared,
    settings: ReportSettings,
    hStyle: XSSFCellStyle,
    valStyle: XSSFCellStyle,
    boldStyle: XSSFCellStyle,
    unitVioStyle: XSSFCellStyle,
    reportLang: AppLanguage,
) {
    val data = prepared.data
    val sheet = wb.createSheet(reportViolationsSectionTitle(reportLang).take(31))
    var r = 0
    if (!violationThresholdsConfigured(prepared.hazardThresholds)) {
        sheet.createRow(r++).createCell(0).setCellValue(
            reportViolationsNoThresholdsMessage(reportLang),
        )
        sheet.setColumnWidth(0, 16_000)
        return
    }
    val vioRows = filterReportViolationRows(prepared.rows, prepared.hazardThresholds)
    if (vioRows.isEmpty()) {
        sheet.createRow(r++).createCell(0).setCellValue(
            reportViolationsNoneMessage(reportLang),
        )
        sheet.setColumnWidth(0, 16_000)
        return
    }
    val colCount = 3 + prepared.channels.size + prepared.derivedColumns.size
    val metaWidths = SpreadsheetColumnWidths(colCount)
    sheet.createRow(r++).createCell(0).apply {
        setCellValue(reportViolationsCountLabel(vioRows.size, reportLang))
        cellStyle = boldStyle
    }
    metaWidths.track(0, reportViolationsCountLabel(vioRows.size, reportLang))
    // Leaves a blank row between the count line and the header.
    r++
    val hRow = sheet.createRow(r++)
    listOf("№", "Сессия", "Дата / Время").forEachIndexed { i, t ->
        hRow.createCell(i).apply {
            setCellValue(t)
            cellStyle = hStyle
        }
        metaWidths.track(i, t)
    }
    prepared.channels.forEachIndexed { i, ch ->
        val gi = prepared.channelIndexMap[i]
        val title = reportExportChannelColumnTitle(ch, gi, data.deviceType, reportLang)
        hRow.createCell(3 + i).apply {
            setCellValue(title)
            cellStyle = hStyle
        }
        metaWidths.track(3 + i, title)
    }
    prepared.derivedColumns.forEachIndexed { i, col ->
        hRow.createCell(3 + prepared.channels.size + i).apply {
            setCellValue(col.title)
            cellStyle = hStyle
        }
        metaWidths.track(3 + prepared.channels.size + i, col.title)
    }
    vioRows.forEachIndexed { rowIdx, sample ->
        val row = sheet.createRow(r++)
        // rowIdx counts filtered rows, so the number is the position in this sheet, not in the
        // full data table.
        row.createCell(0).setCellValue((rowIdx + 1).toDouble())
        row.createCell(1).setCellValue(sample.sessionNo.toDouble())
        val dateStr = dateTimeString(sample.time)
        row.createCell(2).setCellValue(dateStr)
        metaWidths.track(0, (rowIdx + 1).toString())
        metaWidths.track(1, sample.sessionNo.toString())
        metaWidths.track(2, dateStr)
        sample.vals.forEachIndexed { vi, raw ->
            val v = raw
            val c = 3 + vi
            val cell = row.createCell(c)
            // NaN cells get "n/a" and skip both width tracking and the threshold check.
            if (v.isNaN()) {
                cell.setCellValue("n/a")
                return@forEachIndexed
            }
            val gi = prepared.channelIndexMap.getOrElse(vi) { vi }
            val txt = formatChannelValue(v, data.deviceType, gi)
            cell.setCellValue(txt)
            // The threshold is looked up by position vi; a missing one reaches violatesHazard as
            // null.
            if (violatesHazard(prepared.hazardThresholds.getOrNull(vi), v)) {
                cell.cellStyle = unitVioStyle
            } else {
                cell.cellStyle = valStyle
            }
            metaWidths.track(c, txt)
        }
        // Derived values are not checked against thresholds, and their text does not feed the
        // width tracking on this sheet.
        prepared.derivedColumns.forEachIndexed { di, col ->
            val c = 3 + sample.vals.size + di
            val cell = row.createCell(c)
            val v = col.valueAt(sample)
            if (v.isNaN()) cell.setCellValue("n/a")
            else {
                val txt = formatByDisplayPrecision(v)
                cell.setCellValue(txt)
                cell.cellStyle = valStyle
            }
        }
    }
    applyColumnWidths(sheet, metaWidths)
}

/**
 * Writes the same eight label/value rows as the summary sheet's metadata, starting at startRow,
 * and returns the next free row index.
 */
private fun XSSFSheet.trackMetaSimple(
    settings: ReportSettings,
    widths: SpreadsheetColumnWidths,
    startRow: Int,
    labelStyle: XSSFCellStyle,
): Int {
    var ri = startRow
    fun row(label: String, value: String) {
        val r = createRow(ri++)
        r.createCell(0).apply { setCellValue(label); cellStyle = labelStyle }
        r.createCell(1).setCellValue(value)
        widths.track(0, label)
        widths.track(1, value)
    }
    row("Документ", settings.docName)
    row("Объект контроля", settings.objectName)
    row("Организация", settings.organization)
    row("Исполнитель", settings.executor)
    row("Тип прибора", settings.device?.typeTitle ?: "—")
    row("Серийный номер", settings.device?.serialNumber?.toString() ?: "—")
    row("Имя устройства", settings.device?.name ?: "—")
    row("Сформирован", dateTimeString(Instant.now()))
    return ri
}

/**
 * Sets a width for each column from 0 to columnCount - 1 using poiWidth; any column beyond that
 * keeps the default width.
 */
private fun applyColumnWidths(sheet: XSSFSheet, widths: SpreadsheetColumnWidths) {
    for (c in 0 until widths.columnCount) {
        sheet.setColumnWidth(c, widths.poiWidth(c))
    }
}

/**
 * Anchors the PNG from the top-left corner of cell (col1, row1) to the top-left corner of cell
 * (col2, row2), so the image is sized to that block. addPicture stores the bytes in the workbook
 * and returns the index the drawing refers to.
 */
private fun embedPngChart(sheet: XSSFSheet, png: ByteArray, col1: Int, row1: Int, col2: Int, row2: Int) {
    val drawing = sheet.createDrawingPatriarch()
    val anchor = XSSFClientAnchor().apply {
        setCol1(col1)
        setRow1(row1)
        setCol2(col2)
        setRow2(row2)
    }
    val pictureIdx = sheet.workbook.addPicture(png, Workbook.PICTURE_TYPE_PNG)
    drawing.createPicture(anchor, pictureIdx)
}
