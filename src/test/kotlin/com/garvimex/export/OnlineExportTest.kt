/*
 * Runs one short online monitoring session for the whole class, builds report data and export
 * settings from its points, then checks that the CSV, HTML, XLSX and PDF exports each carry the
 * document name, only channel 0 and only the chosen interval. The shared run is lazy, so the first
 * test that reads data, settings or rows starts the service, sets a 2 s period, records at least
 * five points, stops with switch-off and builds the triple that later tests reuse. The interval
 * runs from the second point to the last but one, so every file is expected to hold points.size -
 * 2 rows.
 */
package com.garvimex.export

import androidx.compose.runtime.mutableStateOf
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceService
import com.garvimex.hid.OnlineMonitoringStartResult
import com.garvimex.online.ui.OnlineLivePoint
import com.garvimex.online.ui.buildOnlineReportDeviceData
import com.garvimex.online.ui.export.PdfExportRunner
import com.garvimex.online.ui.export.buildSettings
import com.garvimex.online.ui.export.exportCsvFile
import com.garvimex.online.ui.export.exportHtmlReport
import com.garvimex.online.ui.export.writeXlsReport
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.reportExportChannelColumnTitle
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Online export on a monitoring run against the logger stand-in (RHT): the settings the dialog's
 * back-ends build (second channel left out, interval without the first and the last point) reach
 * each file.
 */
class OnlineExportTest {
    /**
     * Companion state outlives each test instance, so the monitoring session and the export
     * directory are shared by all four tests.
     */
    private companion object {
        const val DOC = "Протокол онлайн 7"
        /**
         * All exports land here, and the HTML export also puts its Plotly script here.
         */
        val dir: File = Files.createTempDirectory("online-export").toFile()
        val run by lazy {
            runBlocking {
                DeviceService.start()
                val m = DeviceService.manager
                // The config is needed before the period can be read or written.
                withTimeout(30_000) { while (m.device?.config == null) delay(100) }
                val cfg = m.device!!.config!!
                // Writes the config only when the period differs, and requires writeConfig to
                // return true.
                if (cfg.period != 2) {
                    cfg.period = 2
                    assertTrue(m.instrument.writeConfig())
                }
                // Must report Success before the history is awaited.
                assertEquals(OnlineMonitoringStartResult.Success, m.online.startOnlineMonitoring(1))
                // Takes the first history that has five points. Dropping the first and the last
                // still leaves three rows to check.
                val history = withTimeout(30_000) { m.online.onlineHistory.first { it.size >= 5 } }
                // Stopping and clearing here leaves no monitoring running for other tests. The
                // captured list history is already held.
                m.online.stopOnlineMonitoringSuspend(switchToOff = true)
                m.online.clearOnlineHistory()
                val dev = m.device!!
                val points = history.map { OnlineLivePoint(it.index, it.values, it.time) }
                // The !! fails the run at once if no report data could be built from the points.
                val data = buildOnlineReportDeviceData(dev, points, m.online.onlinePollIntervalSec.value)!!
                // Seconds are cut off and each bound keeps its whole second, so "from" keeps point 1
                // and "to" keeps the last but one.
                val from = formatReportIntervalInput(Instant.ofEpochMilli(points[1].time))
                val to = formatReportIntervalInput(Instant.ofEpochMilli(points[points.size - 2].time))
                // Wraps values in Compose state, the form buildSettings takes for the dialog's
                // fields.
                fun <T> s(v: T) = mutableStateOf(v)
                // listOf(true, false) is the channel choice that leaves channel 1 out. The other
                // arguments are positional, so their meaning follows buildSettings' parameter
                // order.
                val settings = buildSettings(
                    listOf(true, false), List(2) { ChannelFilter() }, true, dev, AppLanguage.RU,
                    s(DOC), s("Склад 3"), s("Организация"), s("Иванов"), s(true), s(from), s(to),
                    s(true), s(true), s(true), s(true), s(false), s(false),
                )
                // The third value is the expected row count: all points but the first and the
                // last.
                Triple(data, settings, points.size - 2)
            }
        }
    }

    /**
     * Each getter reads through the lazy run, so the first access pays for the monitoring.
     */
    private val data get() = run.first
    private val settings get() = run.second
    private val rows get() = run.third
    /**
     * The channel column header exactly as the Russian exports write it.
     */
    private fun title(i: Int) = reportExportChannelColumnTitle(data.deviceType.channels[i], i, data.deviceType, AppLanguage.RU)

    @Test
    fun csvHoldsTheIntervalRowsOfTheChosenChannel() {
        val lines = exportCsvFile(data, settings, File(dir, "o.csv")).readLines()
        // The document name line ends in ";" followed by the name.
        assertTrue(lines.any { it.endsWith("Документ;$DOC") })
        // Finds the table header. Columns after the first three are channel columns, and only
        // channel 0 is expected there.
        val head = lines.indexOfLast { it.startsWith("№;Сессия;Дата / Время") }
        assertEquals(listOf(title(0)), lines[head].split(';').drop(3))
        // Data rows run from the header to the first blank line.
        assertEquals(rows, lines.drop(head + 1).takeWhile { it.isNotBlank() }.size)
    }

    @Test
    fun htmlHasPlotlyBesideItAndOneChartPerChosenChannel() {
        val html = exportHtmlReport(data, settings, File(dir, "o.html")).readText()
        // The HTML loads its chart script from a file beside it, so the file must exist and be
        // non-empty.
        assertTrue(File(dir, "plotly-2.35.2.min.js").length() > 0)
        assertTrue(DOC in html && "${settings.timeFrom} — ${settings.timeTo}" in html)
        // One plot area per chosen channel, and only channel 0 is chosen.
        assertEquals(1, Regex("class=\"plot-area\"").findAll(html).count())
    }

    @Test
    fun xlsxDataSheetHoldsTheIntervalRowsOfTheChosenChannel() = runBlocking {
        XSSFWorkbook(writeXlsReport(data, settings, File(dir, "o.xlsx"))).use { wb ->
            val sheet = wb.first { it.getRow(0)?.getCell(1)?.stringCellValue == "Сессия" }
            val head = sheet.getRow(0).map { it.stringCellValue }
            assertEquals(listOf(title(0)), head.drop(3))
            // lastRowNum is zero-based and row 0 is the header, so it equals the number of data
            // rows.
            assertEquals(rows, sheet.lastRowNum)
            // The document name must appear in some cell of some sheet.
            assertTrue(wb.any { s -> s.any { r -> r.any { c -> c.toString() == DOC } } })
        }
    }

    @Test
    fun pdfShowsTheCyrillicDocumentAndInterval() = runBlocking {
        // The runner is invoked with the current coroutine scope and returns the written file,
        // whose path is opened for reading.
        val reader = PdfReader(PdfExportRunner(data, settings, File(dir, "o.pdf"))(this).path)
        assertTrue(reader.numberOfPages >= 1)
        val text = (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
        // The Cyrillic name and both bounds must come back out of the extracted text. The first
        // 800 characters serve as the failure message.
        assertTrue(DOC in text && settings.timeFrom in text && settings.timeTo in text, text.take(800))
        reader.close()
    }
}
