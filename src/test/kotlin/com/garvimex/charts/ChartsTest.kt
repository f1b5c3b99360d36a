/*
 * Exercises the chart state that ChartNavigationRetained hands out: session selection and the
 * combined time axis, zoom and pan, split layouts, persisted panel settings, derived hygro
 * channels, LTTB downsampling and the y range. Most tests build DeviceData locally from raw RHT
 * words through DeviceData.Builder. One test goes through the connected logger and the Refresh
 * path instead. obtainChartState returns the retained state when the same sessions come back,
 * which is how a selection survives a reload.
 */
package com.garvimex.charts

import com.garvimex.ChartNavigationRetained
import com.garvimex.ChartState
import com.garvimex.PersistChartStateCollector
import com.garvimex.buildChartsChannelSettingsForCharts
import com.garvimex.buildChartsDeviceDataWithDerived
import com.garvimex.common.AppLanguage
import com.garvimex.dropStaleIndependentChartStatesIfSyncWheel
import com.garvimex.exportChart
import com.garvimex.hid.DeviceService
import com.garvimex.refreshChartSessions
import com.garvimex.hasSessionBoundaryBetween
import com.garvimex.lttbDownsample
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjustRHT
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.calcDewPointC
import com.garvimex.reports.detectDerivedHygroConfig
import androidx.compose.runtime.mutableStateOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking

class ChartsTest {
    private val type = DeviceType.ECLERK_M_RHT

    /** RHT sessions as the logger stores them (T, RH as little-endian u16 per measure), parsed by DeviceData.Builder. */
    private fun deviceData(vararg tRaws: IntArray): DeviceData {
        // Sessions are laid end to end at 4 bytes per measure: with 3 and 4 measures the address
        // ranges are 0..11 and 12..27. Their starts are 86 400 apart.
        var addr = 0L
        var start = 1_000_000L
        val sessions = tRaws.map { t ->
            SessionInfo(addr, addr + t.size * 4 - 1, start, type, 60).also { addr += t.size * 4; start += 86_400 }
        }
        // The calibration block is empty; the sensor type decides how the raw words become values.
        val builder = DeviceData.Builder(DeviceAdjustRHT(type, ByteArray(0), DeviceFlags.SensorType.SHT10_SHT11_SHT15), sessions)
        sessions.zip(tRaws).forEach { (s, t) ->
            val buf = ByteBuffer.allocate(t.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            // The RH word is 1700 for every measure, so only T varies.
            t.forEach { buf.putShort(it.toShort()).putShort(1700) }
            builder.parseData(s, buf.array())
        }
        return builder.build()
    }

    /**
     * The derived config names the T and RH channels that the AH and dew point series are computed
     * from. ah and dew switch those series on, and "AH" and "Td" are their labels.
     */
    private fun settings(ah: Boolean = false, dew: Boolean = false) = buildChartsChannelSettingsForCharts(
        type, detectDerivedHygroConfig(type.uiChannelEntries()), ah, dew, AppLanguage.EN, "AH", "Td",
    )

    /**
     * Inverts the expected conversion, raw = (°C + 40.1) / 0.01: 20 °C gives 6010 and 25 °C gives
     * 6510.
     */
    private fun tC(c: Double) = ((c + 40.1) / 0.01).roundToInt()

    @Test
    fun plotsTheChosenSessionsAndKeepsThemOnRefresh() {
        val retained = ChartNavigationRetained()
        val data = deviceData(IntArray(3) { tC(20.0) }, IntArray(4) { tC(25.0) })
        val st = retained.obtainChartState(data, settings())
        // A new state selects only the last session, index 1.
        assertEquals(listOf(1), st.selectedSessionIndexes.toList())
        st.selectAllSessions()
        // 3 + 4 points and one separator between the sessions.
        assertEquals(8, st.combinedTimes.size)
        // The separator sits at combined index 3, right after session 0's three points.
        assertContentEquals(intArrayOf(3), st.sessionBoundaryIndices)
        assertEquals(20.0, st.channels[0][0], 1e-9)
        // The separator carries NaN, so the line breaks between sessions.
        assertTrue(st.channels[0][3].isNaN())
        // Both selected sessions map back to catalog indexes 0 and 1.
        assertEquals(setOf(0, 1), retained.resolveChartRefreshCatalogSelection(st, data.sessions))
        // A reload of the same sessions keeps the state and its selection.
        assertSame(st, retained.obtainChartState(deviceData(IntArray(3) { tC(20.0) }, IntArray(4) { tC(25.0) }), settings()))
        assertEquals(listOf(0, 1), st.selectedSessionIndexes.sorted())
    }

    @Test
    fun refreshChartsTheLoggersRecordedSessions() {
        DeviceService.start()
        val m = DeviceService.manager
        // Polls every 100 ms for up to 30 s and returns the first non-null value; one last try is
        // made before failing.
        fun <T : Any> waitFor(value: () -> T?): T {
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end) value()?.let { return it } ?: Thread.sleep(100)
            return value() ?: fail("timed out")
        }
        waitFor { m.device?.config }
        // The Refresh button is enabled only while no load runs: wait until the one after connect is over.
        var idleSince = System.currentTimeMillis()
        // idleSince is reset on every poll that sees a load running. The wait therefore ends only
        // after 1.5 s with no load seen, which also catches a load that starts just after connect.
        waitFor { if (m.isLoadingState.value) idleSince = System.currentTimeMillis(); (System.currentTimeMillis() - idleSince > 1500).takeIf { it } }
        // Kept so that new data can be told from old by identity.
        val before = m.dataFlow.value
        val retained = ChartNavigationRetained()
        refreshChartSessions(retained, null, m, mutableStateOf(m.sessions.sessionInfos.value), mutableStateOf(before))
        // Waits for a different DeviceData object that has data, with no load still running.
        val data = waitFor { m.dataFlow.value?.takeIf { it !== before && it.hasData && !m.isLoadingState.value } }
        // With no derived config and AH and Td off, only the logger's own channels are plotted.
        val st = retained.obtainChartState(data, buildChartsChannelSettingsForCharts(data.deviceType, null, false, false, AppLanguage.EN, "AH", "Td"))
        // The last recorded session is plotted, every measure of it with a time.
        assertEquals(data.sessions.last(), st.session)
        assertEquals(data.sessions.last().measuresCount.toInt(), st.combinedTimes.size)
        assertTrue(st.channels[0].all { it.isFinite() })
    }

    @Test
    fun pngExportWithoutAPlacedChartReportsTheFailure() {
        val result = mutableStateOf<String?>(null)
        // With no placed chart the result is the failure text exactly as given, without the
        // "Saved: " prefix.
        exportChart(1f, "Saved: ", "failed", mutableStateOf(null), result)
        assertEquals("failed", result.value)
    }

    @Test
    fun zoomPanAutoAndSplitStates() = runBlocking {
        val retained = ChartNavigationRetained()
        // 100 points whose values cycle from 20 to 26 °C.
        val st = retained.obtainChartState(deviceData(IntArray(100) { tC(20.0 + it % 7) }), settings())
        // Halving the view around the centre gives 0.25 to 0.75.
        st.zoom(0.5f, 0.5f)
        assertEquals(0.25f, st.viewStart, 1e-6f)
        assertEquals(0.75f, st.viewEnd, 1e-6f)
        // Panning by 0.1 of the full range moves the start from 0.25 to 0.35.
        st.pan(0.1f)
        assertEquals(0.35f, st.viewStart, 1e-6f)
        // A tiny factor is held at a floor: the view can't show fewer than 2 of the 100 points,
        // which is 0.02 of the range.
        st.zoom(0.0001f, 0f)
        assertEquals(2f / 100, st.viewRange, 1e-6f)
        st.autoZoom()
        assertEquals(0f to 1f, st.viewStart to st.viewEnd)

        st.layoutMode = ChartState.LayoutMode.SPLIT
        st.smoothCurves = true
        retained.splitSyncWheel = false
        // The separate state for channel 1 takes display options such as smoothCurves from the
        // main state.
        val rh = retained.independentChartState(1, st.data, st)
        assertNotSame(st, rh)
        assertTrue(rh.smoothCurves)
        retained.independentChartState(0, st.data, st)
        // Dropping with the list [1] leaves only the state for channel 1.
        retained.dropStaleIndependentChartStatesIfSyncWheel(listOf(1))
        assertEquals(setOf(1), retained.independentSplitChartStates.keys)
    }

    @Test
    fun panelSettingsAreSavedAndRestored() = runBlocking {
        val data = deviceData(IntArray(5) { tC(20.0) })
        val st = ChartState(data, settings())
        val t = st.channelSettings[0]
        // These settings persist beyond the test, so the originals are kept and restored in
        // finally.
        val saved = listOf(t.threshMinText, t.yMaxText, t.thresholdsOn, t.color, st.showCursor, st.xGridLines)
        try {
            // The decimal comma text must read back as 18.5.
            t.threshMinText = "18,5"
            t.yMaxText = "40"
            t.thresholdsOn = true
            t.color = t.color.copy(red = 0.5f)
            st.showCursor = false
            st.xGridLines = 9
            // Emitting through the collector saves the settings; each new ChartState then loads
            // them.
            PersistChartStateCollector<Unit>(st).emit(emptyList<Any>())

            val again = ChartState(data, settings()).channelSettings[0]
            assertEquals(18.5, again.threshMin)
            assertEquals(40.0, again.yMax)
            assertTrue(again.thresholdsOn)
            assertEquals(t.color, again.color)
            val st2 = ChartState(data, settings())
            assertFalse(st2.showCursor)
            assertEquals(9, st2.xGridLines)
        } finally {
            t.threshMinText = saved[0] as String
            t.yMaxText = saved[1] as String
            t.thresholdsOn = saved[2] as Boolean
            t.color = saved[3] as androidx.compose.ui.graphics.Color
            st.showCursor = saved[4] as Boolean
            st.xGridLines = saved[5] as Int
            // Saves the restored values, so later runs start from them.
            PersistChartStateCollector<Unit>(st).emit(emptyList<Any>())
        }
    }

    @Test
    fun derivedDewPointSeriesFollowsTheRawChannels() {
        val base = deviceData(IntArray(4) { tC(20.0) })
        val cfg = detectDerivedHygroConfig(type.uiChannelEntries())
        // AH and Td are appended as channels 2 and 3 after T and RH.
        val st = ChartState(buildChartsDeviceDataWithDerived(base, cfg, true, true), settings(ah = true, dew = true))
        assertEquals(listOf("T", "RH", "AH", "Td"), st.channelSettings.map { it.plotChannelName })
        assertTrue(st.isDerivedChartChannel(3))
        // Td at index 0 must equal the dew point computed from T and RH at the same index.
        assertEquals(calcDewPointC(st.channels[0][0], st.channels[1][0]), st.channels[3][0], 1e-9)
    }

    @Test
    fun lttbKeepsAnchorsAndPeaks() {
        // A single spike at index 500.
        val v = DoubleArray(1000) { if (it == 500) 100.0 else 0.0 }
        val idx = lttbDownsample(v, 0, 999, 50)
        // 50 indexes are kept, including the first and last points and the spike.
        assertEquals(50, idx.size)
        assertEquals(0, idx.first())
        assertEquals(999, idx.last())
        assertTrue(500 in idx)
        // With 10 points and a target of 50, every point is kept.
        assertEquals(10, lttbDownsample(v, 0, 9, 50).size)
    }

    @Test
    fun sessionBoundaryIsSeenOnlyInsideTheOpenInterval() {
        val b = intArrayOf(5, 9)
        // The boundary at 5 lies strictly inside (4, 6) and so counts. In (5, 9) both boundaries
        // are endpoints, and (9, 20) has none inside.
        assertTrue(hasSessionBoundaryBetween(b, 4, 6))
        assertFalse(hasSessionBoundaryBetween(b, 5, 9))
        assertFalse(hasSessionBoundaryBetween(b, 9, 20))
    }

    @Test
    fun yRangeIsPaddedAndThresholdsWidenItWhenAsked() {
        // The first five points are 20 °C and the last five 30 °C.
        val st = ChartState(deviceData(IntArray(10) { tC(if (it < 5) 20.0 else 30.0) }), settings())
        val t = st.channelSettings[0]
        // Settings saved by an earlier run of the program must not shape the range.
        listOf(t::yMinText, t::yMaxText, t::threshMinText).forEach { it.set("") }
        t.thresholdsFitYScale = false
        // The data span is 10 and 8 % of it, 0.8, pads each side: 19.2 and 30.8.
        val (lo, hi) = st.channelYRange(0)
        assertEquals(19.2, lo, 1e-6)
        assertEquals(30.8, hi, 1e-6)
        t.threshMaxText = "50"
        t.thresholdsOn = true
        // Thresholds on but not fitting the scale: the upper limit of 50 leaves the top at 30.8.
        assertEquals(30.8, st.channelYRange(0).second, 1e-6)
        t.thresholdsFitYScale = true
        // When fitting, the top is the threshold plus 4 % of (50 − 19.2), so 50 + 1.232 = 51.232.
        assertEquals(50.0 + (50.0 - 19.2) * 0.04, st.channelYRange(0).second, 1e-6)
    }
}
