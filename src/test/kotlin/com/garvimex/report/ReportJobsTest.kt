/*
 * Builds report data for an ECLERK_M_T logger with two 4-measure sessions by passing encoded bytes
 * through DeviceData.Builder, as a GET_DATA read would, then runs the report jobs on it. These
 * jobs are applying interval and session filters, computing statistics, rendering the five report
 * tabs, exporting and reading files back, and raising the hazard latch alert. Session 1 holds 20,
 * 22, 24 and 30 °C and session 2 holds four 10 °C readings an hour later, so every expected count,
 * mean and duration can be worked by hand. Each test points StoragePaths at a fresh temporary
 * directory and deletes it afterwards.
 */
package com.garvimex.report

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.garvimex.LocalAppLanguage
import com.garvimex.I18n
import com.garvimex.StoragePaths
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.deviceops.HazardDeviceOps
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.StatisticsCalculator
import com.garvimex.reports.collectRows
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.tryApplyReportFilters
import com.garvimex.ui.report.ReportChartTabView
import com.garvimex.ui.report.ReportDataTableSortState
import com.garvimex.ui.report.ReportDataTableTabView
import com.garvimex.ui.report.ReportSessionsTable
import com.garvimex.ui.report.ReportStatisticsView
import com.garvimex.ui.report.ReportViolationsView
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.path.createTempDirectory
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The report jobs on a T logger's two sessions, parsed the way a GET_DATA read is parsed. */
class ReportJobsTest {
    /**
     * A new directory per test instance, also used as the storage root.
     */
    private val dir = createTempDirectory("report").toFile()
    private val type = DeviceType.ECLERK_M_T
    /**
     * Epoch seconds of session 1's first measure.
     */
    private val start = 1_700_000_000L
    // 4 measures of 2 bytes each per session; session 2 starts an hour later.
    private val s1 = SessionInfo(0, 7, start, type, 60)
    /**
     * Addresses 8 to 15 inclusive: 8 bytes, four 2-byte measures, 3600 s after session 1.
     */
    private val s2 = SessionInfo(8, 15, start + 3600, type, 60)
    /**
     * An adjust built from zero flags and 16 zero bytes. The tests below expect the parsed values
     * to equal the encoded ones.
     */
    private val data: DeviceData = DeviceData.Builder(DeviceAdjust.createDeviceAdjust(type, DeviceFlags(0, 0), ByteArray(16)), listOf(s1, s2))
        .apply {
            // Each session's bytes are parsed separately against its own SessionInfo.
            parseData(s1, raw(20.0, 22.0, 24.0, 30.0))
            parseData(s2, raw(10.0, 10.0, 10.0, 10.0))
        }.build()

    /** Little-endian 12-bit readings in 1/16 °C, as the logger stores them. */
    private fun raw(vararg c: Double): ByteArray =
        ByteBuffer.allocate(2 * c.size).order(ByteOrder.LITTLE_ENDIAN).apply { c.forEach { putShort((it / 0.0625).toInt().toShort()) } }.array()

    /**
     * The interval text for measure i. Index 4 is one period past the last measure, which is index
     * 3.
     */
    private fun at(s: SessionInfo, i: Int) = formatReportIntervalInput(s.dateTimeForMeasureIndex(i))

    /**
     * Sends stored and exported files into dir for the test.
     */
    @BeforeTest fun root() = StoragePaths.setTestRootOverride(dir.absolutePath)

    @AfterTest fun clean() {
        // The override is reset before the directory is deleted, so nothing is left pointing at a
        // removed path.
        StoragePaths.setTestRootOverride(null)
        dir.deleteRecursively()
    }

    @Test
    fun intervalAndSessionsChooseTheRows() {
        val lang = AppLanguage.EN
        val status = mutableStateOf("")
        val applied = mutableStateOf(List(1) { ChannelFilter() })
        val appliedSel = mutableStateOf(List(1) { true })
        val on = mutableStateOf(false)
        val from = mutableStateOf("")
        val to = mutableStateOf("")
        val sessions = mutableStateOf<Set<Int>?>(null)
        // Applies filters over the loaded range from at(s1, 0) to at(s2, 4). On success the
        // results go into status, on, from, to and sessions, and the return value says whether
        // anything was applied.
        fun apply(f: String, t: String, picked: List<Int>) = tryApplyReportFilters(
            lang, at(s1, 0), at(s2, 4), mutableStateListOf(ChannelFilter()), mutableStateListOf(true),
            mutableStateListOf(*picked.toTypedArray()), mutableStateOf(true), mutableStateOf(f), mutableStateOf(t),
            status, applied, appliedSel, on, from, to, sessions,
        )
        // Out of the loaded range, and reversed: refused with the message, nothing applied.
        assertFalse(apply(at(s1, 0), formatReportIntervalInput(s2.endDateTime.plusSeconds(60)), emptyList()))
        // "to" is one minute past the last measure of session 2, which is outside the loaded
        // range.
        assertEquals(I18n.string(lang, TrKey.REPORT_ERR_INTERVAL_OUT_OF_RANGE), status.value)
        assertFalse(apply(at(s1, 2), at(s1, 1), emptyList()))
        assertEquals(I18n.string(lang, TrKey.REPORT_ERR_FROM_AFTER_TO), status.value)
        // Neither refused call switched the time filter on.
        assertFalse(on.value)
        // Bounds are inclusive: measures 1 and 2 of session 1.
        assertTrue(apply(at(s1, 1), at(s1, 2), emptyList()))
        // A successful apply clears the status message.
        assertEquals("", status.value)
        val settings = ReportSettings(timeFilterEnabled = on.value, timeFrom = from.value, timeTo = to.value, selectedSessionIndexes = sessions.value)
        // Measures 1 and 2 of session 1 are 22 and 24.
        assertEquals(listOf(22.0, 24.0), collectRows(data, settings).map { it.vals[0] })
        // Only the second session, whole period.
        assertTrue(apply(at(s1, 0), at(s2, 4), listOf(1)))
        assertEquals(setOf(1), sessions.value)
        val rows = collectRows(data, ReportSettings(selectedSessionIndexes = sessions.value))
        assertEquals(listOf(2, 2, 2, 2), rows.map { it.sessionNo })
    }

    @Test
    fun statisticsRules() {
        // Session 1 only: 20, 22, 24, 30.
        val rows = collectRows(data, ReportSettings(selectedSessionIndexes = setOf(0)))
        // Lower limit 21 and upper limit 25: 20 falls below and 30 rises above.
        val stats = StatisticsCalculator.compute(rows, type.channels, 60, listOf(HazardThreshold(21.0, 25.0)), true)
        val cs = stats.channelStats.single()
        assertEquals(20.0, cs.min)
        assertEquals(30.0, cs.max)
        // (20 + 22 + 24 + 30) / 4 = 24.
        assertEquals(24.0, cs.mean)
        // Deviations -4, -2, 0 and 6 square to 16 + 4 + 0 + 36 = 56, and 56 / 4 = 14.
        assertEquals(sqrt(14.0), cs.stdDev, 1e-9) // population σ of 20, 22, 24, 30
        // MKT = (ΔH/R) / −ln(mean(e^(−ΔH/RT))), ΔH = 83.144 kJ/mol
        val k = 83144.0 / 8.314
        // k is about 10000.5 K. The temperatures are converted to kelvin before the exponential,
        // and the result is converted back to °C.
        val mkt = k / -ln(listOf(20.0, 22.0, 24.0, 30.0).map { exp(-k / (it + 273.15)) }.average()) - 273.15
        assertEquals(mkt, cs.mkt!!, 1e-9)
        // One reading under and one over, each charged one 60 s period, so 2 of 4 readings give 50
        // %.
        assertEquals(1 to 1, cs.violationsLo to cs.violationsHi)
        assertEquals(60L to 60L, cs.violationTimeLo to cs.violationTimeHi)
        assertEquals(50.0, cs.violationPercent, 1e-9)
        // Without a session choice both sessions give 4 + 4 = 8 rows.
        assertEquals(8, StatisticsCalculator.compute(collectRows(data, ReportSettings()), type.channels, 60).totalRows)
        // The five tabs render (the table sorted) with these rows.
        val f = listOf(ChannelFilter(true, "25", "21"))
        val all = collectRows(data, ReportSettings())
        // Renders the tabs off screen at 900 × 600. The test only requires that composing and
        // drawing do not throw.
        ImageComposeScene(900, 600) {
            CompositionLocalProvider(LocalAppLanguage provides AppLanguage.EN) {
                ReportStatisticsView(data, all, data.sessions, f, listOf(true), listOf(0), null, false, "", "", null, AppLanguage.EN, false)
                ReportChartTabView(data, all, f, listOf(true), listOf(0), AppLanguage.EN, false)
                ReportDataTableTabView(data, all, f, listOf(true), listOf(0), ReportDataTableSortState("ch:0", false), {}, false)
                ReportViolationsView(data, false, f, listOf(true), null, false, "", "", all)
                ReportSessionsTable(data, false, true, null)
            }
        }.use { it.render() }
    }

    @Test
    fun exportsReadBack() {
        val settings = ReportSettings(
            docName = "Отчёт склада", channelFilters = listOf(ChannelFilter(true, maxStr = "25")),
            includeTable = false, appLanguage = AppLanguage.RU,
        )
        // The 30.0 maximum must appear, and with includeTable false the table heading must not.
        val html = ReportExporter.exportHtml(data, settings, File(dir, "r.html")).readText()
        assertTrue("Отчёт склада" in html && "30.0" in html)
        assertFalse("Табличные данные" in html)
        // The script copied beside the HTML has to be a full file, not a few bytes.
        assertTrue(File(dir, "plotly-2.35.2.min.js").length() > 100_000)

        val csv = ReportExporter.exportCsv(data, settings.copy(includeTable = true), File(dir, "r.csv")).readLines()
        // Data rows start with a row number and session 1 or 2.
        val dataRows = csv.filter { it.matches(Regex("\\d+;[12];.*")) }
        // The row with 30.0 is the only reading above 25.
        assertEquals(8 + 1, dataRows.size) // 8 measures, then the one above 25 among the violations
        // The first data row ends with the first reading, 20.0.
        assertTrue(dataRows.first().endsWith(";20.0"))

        // The returned workbook file is opened back with POI.
        XSSFWorkbook(ReportExporter.exportXls(data, settings, File(dir, "r.xlsx"))).use { wb ->
            assertTrue(wb.numberOfSheets >= 2)
            val texts = wb.flatMap { sh -> sh.flatMap { r -> r.map { it.toString() } } }
            assertTrue(texts.any { "30" in it })
        }

        val pdf = ReportExporter.exportPdf(data, settings, File(dir, "r.pdf"))
        val reader = PdfReader(pdf.absolutePath)
        // Only the first page is read. The document name has to be on it.
        val text = PdfTextExtractor(reader).getTextFromPage(1)
        reader.close()
        assertTrue("Отчёт склада" in text, text)
    }

    @Test
    fun latchedLimitLeadsToViolationsTab() {
        // A config built from 81 zero bytes, with only the hazard fields set below.
        val cfg = DeviceConfig(ByteArray(81)).apply {
            hazardFlags = 0x04 // lower limit latched
            // The limits are encoded for this device type. 12 °C lies above session 2's 10 °C
            // readings.
            hazardLvlLo = DeviceHazardCodec.encodeHazardMainValue(type, 12.0)
            hazardLvlHi = DeviceHazardCodec.encodeHazardMainValue(type, 40.0)
        }
        val device = Device.fromEcl(type, 42, cfg, subtypeForFlags = 0x08, exidForFlags = 1)
        val hazard = HazardDeviceOps()
        // Computes the alert from the report data. Session 2's four 10 °C points fall under the
        // latched 12 °C limit.
        hazard.refreshHazardLatchAlert(device, data, AppLanguage.EN)
        val alert = assertNotNull(hazard.pendingHazardLatchAlert.value)
        // The last session's four 10 °C points are below 12 °C for 4 × 60 s.
        assertTrue(alert.triggeredLo && "4 violation points, 00:04:00" in alert.summaryText!!, alert.summaryText)
        // Requesting sets the focus flag. Consuming returns true once and clears it, so the tab
        // switch happens only once.
        hazard.requestReportViolationsTab()
        assertTrue(hazard.reportFocusViolationsTab.value)
        assertTrue(hazard.consumeReportViolationsTabFocus())
        assertFalse(hazard.reportFocusViolationsTab.value)
    }
}
