/*
 * Tests the Data screen's jobs on sessions the connected RHT logger has recorded: the session
 * picker and its refresh, derived table columns and sorting, statistics, and the Analysis button.
 * Every test shares one DataNavigationRetained, built lazily once per JVM. It waits for the
 * connect flow, asks the view model for data, then waits until the first two sessions have
 * measurements. Tests that change the shared selection, sort or flags reset them before ending.
 */
package com.garvimex.data

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.garvimex.DataScreen
import com.garvimex.LocalAppLanguage
import com.garvimex.DataNavigationRetained
import com.garvimex.DataTableSortState
import com.garvimex.DisplayColumn
import com.garvimex.TableRowRef
import com.garvimex.applySessionSelection
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.compareRowsByColumn
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceService
import com.garvimex.reports.detectDerivedHygroConfig
import com.garvimex.rowValueByColumn
import com.garvimex.toggleSort
import com.garvimex.ui.data.buildSessionsForTable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** The Data screen's jobs on the sessions the logger stand-in (stubs/hidapi, RHT) has recorded. */
class DataScreenTest {
    companion object {
        /**
         * Polls every 50 ms; after 30 s check throws with the awaited item's name.
         */
        private fun waitFor(what: String, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!cond()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                Thread.sleep(50)
            }
        }

        /**
         * Returns the loaded data only when it has at least two sessions and the first two have
         * measurements; otherwise null.
         */
        private fun loaded(r: DataNavigationRetained) =
            r.viewModel.uiState.value.data?.takeIf { it.sessions.size >= 2 && it.sessions.take(2).all(it::hasMeasurements) }

        // Empty card's "Load": the view model asks the logger for its sessions with data.
        private val retained: DataNavigationRetained by lazy {
            DeviceService.start()
            val m = DeviceService.manager
            // The connect flow ends with the session list and the chart's violation limits read.
            waitFor("the logger") {
                // All of these must hold at once, with no load still running.
                m.device?.type == DeviceType.ECLERK_M_RHT && m.sessions.sessionInfos.value.size >= 2 &&
                    m.hazard.chartViolationThresholds.value.isNotEmpty() && !m.isLoadingState.value
            }
            DataNavigationRetained(m).also { r ->
                r.viewModel.refreshData()
                waitFor("the sessions in state.data") { loaded(r) != null }
            }
        }
        /**
         * Read on every use, so it reflects the latest load; !! fails if the data no longer
         * qualifies.
         */
        private val data: DeviceData get() = loaded(retained)!!

        /**
         * 0..measuresCount is inclusive, which gives one row more than there are measures. The
         * extra row points one past the last measure and has no values. Row and session numbers
         * shown start at 1.
         */
        private fun rows(d: DeviceData, sessionIdx: Int) = (0..d.sessions[sessionIdx].measuresCount.toInt()).map { i ->
            val t = d.sessions[sessionIdx].dateTimeForMeasureIndex(i)
            TableRowRef(i + 1, sessionIdx, sessionIdx + 1, i, dateTimeString(t), t.epochSecond)
        }
    }

    @Test
    fun pickerFiltersLoadedSessionsAndRefreshReloads() {
        val vm = retained.viewModel
        val d = data
        // The picker's "Refresh list" renews the list and leaves the loaded values in place.
        val m = DeviceService.manager
        val listBefore = m.sessions.sessionInfos.value
        // Forces a new read of the session list only.
        m.instrument.getSessions(false, forceRefresh = true)
        waitFor("the refreshed list") { m.sessions.sessionInfos.value.let { it !== listBefore && it.isNotEmpty() } && !m.isLoadingState.value }
        // The same data object is still published, so the list refresh did not reload values.
        assertSame(d, m.dataFlow.value)
        val catalog = m.sessions.sessionInfos.value
        // One of the loaded sessions picked: the table is narrowed without a reload.
        retained.selectedSessionIndexesForLoad.add(1)
        // Applying a selection of already loaded sessions narrows the table to session 1.
        applySessionSelection(retained, vm, d, mutableStateOf(catalog))
        assertEquals(listOf(d.sessions[1]), buildSessionsForTable(d.sessions, retained.selectedTableSessionIndexes).map { it.second })
        // Refresh asks again for the list and the data.
        vm.refreshSessionListAndLoadedData()
        // Waits for a new data object that again meets loaded's conditions.
        waitFor("the refreshed data") { vm.uiState.value.data !== d && loaded(retained) != null }
        // The shared selection is cleared for the other tests.
        retained.selectedSessionIndexesForLoad.clear()
        retained.selectedTableSessionIndexes.clear()
    }

    @Test
    fun tableDerivesDewPointAndHumidityAndSortsMissingValuesLast() {
        val d = data
        val cfg = detectDerivedHygroConfig(d.deviceType.uiChannelEntries())!!
        val rows = rows(d, 0)
        val past = rows.last() // one past the session's last measure
        val t = DisplayColumn("ch:${cfg.tempRawIdx}", "T", cfg.tempRawIdx)
        val td = DisplayColumn("derived:td", "Td", isDerived = true, derivedKind = "td")
        val ah = DisplayColumn("derived:ah", "AH", isDerived = true, derivedKind = "ah")
        val row = rows.first()
        val tv = rowValueByColumn(cfg, d, row, t)!!
        val tdv = rowValueByColumn(cfg, d, row, td)!!
        // The dew point must lie below T and within 30 degrees of it.
        assertTrue(tdv < tv && tdv > tv - 30, "Td $tdv at T $tv")
        assertTrue(rowValueByColumn(cfg, d, row, ah)!! in 1.0..40.0)
        // The row past the end has no derived value.
        assertNull(rowValueByColumn(cfg, d, past, td))

        for (asc in listOf(true, false)) {
            // Rows are shuffled so the sort can't lean on their input order.
            val sorted = rows.shuffled().sortedWith { a, b -> compareRowsByColumn(td, DataTableSortState(td.key, asc), cfg, d, a, b) }
            // Every row but the last has a value, and the valueless row stays last in both
            // directions.
            val values = sorted.dropLast(1).map { rowValueByColumn(cfg, d, it, td)!! }
            assertEquals(if (asc) values.sorted() else values.sortedDescending(), values)
            assertEquals(past, sorted.last())
        }

        // A header click sorts ascending, then descending, then not at all.
        toggleSort(retained, t.key)
        assertEquals(DataTableSortState(t.key, true), retained.tableSortState)
        toggleSort(retained, t.key)
        assertEquals(DataTableSortState(t.key, false), retained.tableSortState)
        toggleSort(retained, t.key)
        assertNull(retained.tableSortState)
    }

    @Test
    fun statsCountAndRangeTheTableSessions() {
        val d = data
        val s = d.sessions[1]
        // Statistics over session 1 alone.
        val stats = aggregateStatsForTableSessions(d, buildSessionsForTable(d.sessions, listOf(1)), AppLanguage.EN)!!
        assertEquals(s.measuresCount, stats.totalMeasures)
        assertEquals(dateTimeString(s.startDateTime), stats.startText)
        assertEquals("${s.period} s", stats.periodLabel)
        assertEquals(d.deviceType.uiChannelEntries().size, stats.channelRanges.size)
        // A missing reading leaves the range to the readings there are.
        val gap = d.data.getValue(s).mapIndexed { ch, v -> if (ch == 0) v.copyOf().also { it[1] = Double.NaN } else v }
        // Map + replaces the entry for s, and withDataMap gives data with that map.
        val withGap = aggregateStatsForTableSessions(d.withDataMap(d.data + (s to gap)), buildSessionsForTable(d.sessions, listOf(1)), AppLanguage.EN)!!
        // The NaN is skipped, so the range text still shows a min and a max.
        assertTrue("n/a" !in withGap.channelRanges[0].minMaxText)
    }

    @Test
    fun analysisButtonOpensTheSessionAnalysis() {
        val d = data
        val scene = ImageComposeScene(1400, 800, Density(1f)) {
            CompositionLocalProvider(LocalAppLanguage provides AppLanguage.EN) { DataScreen(retained) }
        }
        fun nodes() = scene.semanticsOwners.flatMap { o ->
            generateSequence(listOf(o.rootSemanticsNode)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten()
        }
        fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }
        // The first render lays the screen out, so the button's bounds exist.
        scene.render(0)
        val button = nodes().first { it.text() == "Analysis" }.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, button)
        scene.sendPointerEvent(PointerEventType.Release, button)
        // Rendering again at 100 ms handles the click and composes the analysis view.
        scene.render(100_000_000)
        val texts = nodes().map { it.text() }
        assertTrue("Session analysis" in texts)
        // One Measurements line per session, with its count.
        for (s in d.sessions) assertTrue("Measurements: ${s.measuresCount}" in texts, "$texts")
        scene.close()
        // Closes the analysis so later tests see the screen without it.
        retained.showSessionAnalysis = false
    }
}
