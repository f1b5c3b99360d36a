/*
 * ChartsScreenMainCard picks one of three views from the ChartState: an empty prompt, a split view
 * with one chart per visible channel, or a single chart of every channel. In split mode, rows
 * share the master chartState while splitSyncWheel is on, and otherwise each row uses a
 * per-channel state obtained from chartRetained. Four LaunchedEffects keep those states aligned
 * with the master's settings, the session selection and the visible channel set. Only the top
 * chart or the single chart passes layout coordinates on, together with the chartLayoutCoords
 * holder. ChartsScreenSideCard places the settings panel in the side card.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.data.DeviceData
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar

// Card contents for the chart area (empty, split and single-chart layouts) and the settings card.
@Composable
internal fun ColumnScope.ChartsScreenMainCard(
    chartState: ChartState,
    chartData: DeviceData?,
    chartRetained: ChartNavigationRetained,
    chartSplitScrollablePref: Boolean,
    isDark: Boolean,
    chartEmptySessionsTitle: String,
    chartEmptySessionsHint: String,
    displayUnitsEpoch: State<Long>,
    chartLayoutCoords: MutableState<LayoutCoordinates?>,
) {
    // With no session selected, chartData is never read, so it may still be null here.
    if (chartState.selectedSessionIndexes.isEmpty()) {
        // The prompt is centred in the whole card, with the title above a muted hint.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    chartEmptySessionsTitle,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    chartEmptySessionsHint,
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    } else if (chartState.layoutMode == ChartState.LayoutMode.SPLIT) {
        // visibleChannels holds indexes into channelSettings rather than the settings themselves.
        // For example, channels [A visible, B hidden, C visible] give [0, 2], and each row later
        // passes setOf(index) to its chart.
        val visibleChannels = chartState.channelSettings.indices.filter { chartState.channelSettings[it].visible }
        // A split with no visible channel shows a hint instead of an empty column.
        if (visibleChannels.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    t(TrKey.CHART_NO_VISIBLE_CHANNELS),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            // The list snapshot is compared by content, so the selection effect restarts whenever
            // the selected indexes change.
            val selectedSessionsKey = chartState.selectedSessionIndexes.toList()
            // The !! throws when chartData is null, so split mode with a session selected and a
            // visible channel requires loaded data.
            val cd = chartData!!
            // Keying on the independent-state count re-runs the reference-X sync once newly
            // created per-channel states exist, as well as on a units change or a sync toggle.
            LaunchedEffect(
                displayUnitsEpochValue(displayUnitsEpoch),
                chartRetained.splitSyncWheel,
                chartRetained.independentSplitChartStates.size
            ) {
                // This effect is keyed on the epoch value rather than the State object, so it
                // re-runs whenever the display units change.
                chartRetained.syncReferenceXAcrossLoadedCharts()
            }
            // Any display setting change on the master is copied to every chart state so that
            // split rows keep matching styling.
            LaunchedEffect(
                chartState.smoothCurves,
                chartState.showCursor,
                chartState.cursorSnapToPoint,
                chartState.axisTextSizeSp,
                chartState.cursorTextSizeSp,
                chartState.xGridLines,
                chartState.yGridLines,
                chartRetained.splitSyncWheel,
                chartRetained.independentSplitChartStates.size
            ) {
                // Including splitSyncWheel and the state count in the keys also reapplies the
                // master settings to per-channel states created after the last setting change.
                chartRetained.alignAllChartStatesFromMaster(chartState)
            }
            LaunchedEffect(
                selectedSessionsKey,
                chartRetained.splitSyncWheel,
                chartRetained.independentSplitChartStates.size
            ) {
                // syncReferenceXIfSelectionChanged receives the session list itself, so it can
                // compare it with what it saw before.
                chartRetained.syncReferenceXIfSelectionChanged(selectedSessionsKey)
            }
            // Runs on each change to the visible channel set, so states for channels that are no
            // longer shown can be dropped.
            LaunchedEffect(visibleChannels, chartRetained.splitSyncWheel) {
                // splitSyncWheel is a key as well, so switching sync mode runs this again even
                // when the visible set is unchanged.
                chartRetained.dropStaleIndependentChartStatesIfSyncWheel(visibleChannels)
            }
            // This scroll state lives inside the split branch, so leaving split mode or hiding
            // every channel discards the scroll position.
            val splitScroll = rememberScrollState()
            // Scrollable rows get a fixed 500 dp height. For example, 4 channels give 2000 dp of
            // charts plus 30 dp of spacing inside the scroll.
            val rowMod = Modifier.fillMaxWidth().height(500.dp)
            // The flag is read once here and passed both to the host modifier and to every row, so
            // the host and the rows always agree on whether the cursor is shared.
            val splitSharedCursor = chartRetained.splitSyncWheel
            // The preference picks between fixed-height rows inside a vertical scroll and rows
            // that share the card's height with no scrolling.
            if (chartSplitScrollablePref) {
                Box(
                    modifier = Modifier.fillMaxSize().chartSplitSharedCursorHost(chartState,splitSharedCursor),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The 16 dp end padding keeps the charts clear of the scrollbar that overlays
                    // the right edge.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(splitScroll)
                            .padding(start = 8.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        visibleChannels.forEachIndexed { index, chIdx ->
                            val st = if (chartRetained.splitSyncWheel) {
                                chartState
                            } else {
                                chartRetained.independentChartState(chIdx, cd, chartState)
                            }
                            // Keying on splitSyncWheel as well as the channel makes toggling sync
                            // drop the row's remembered composition, so a row never keeps state
                            // built for the other mode.
                            key(chIdx, chartRetained.splitSyncWheel) {
                                Box(
                                    modifier = rowMod
                                        .background(DS.surface(isDark), Radius.cardShape)
                                        .border(1.dp, DS.border(isDark), Radius.cardShape)
                                        .padding(6.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Only the first row reports its coordinates, so the shared
                                    // layout handle always refers to the top chart.
                                    EclerkLineChart(
                                        st,
                                        Modifier.fillMaxSize(),
                                        visibleChannels = setOf(chIdx),
                                        sharedCursor = splitSharedCursor,
                                        onLayoutCoords =
                                            if (index == 0) {{ scrollableChartCoords(chartLayoutCoords, it) }} else {null}
                                    )
                                }
                            }
                        }
                    }
                    // The scrollbar is drawn after the Column in the same Box, so it overlays the
                    // right edge and follows splitScroll.
                    PlatformVerticalScrollbar(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .padding(vertical = 4.dp),
                        scrollState = splitScroll
                    )
                }
            } else {
                // Fit mode adds 8dp padding on all sides and no scroll, so every visible channel
                // must fit in the card height.
                Column(
                    modifier = Modifier.fillMaxSize().chartSplitSharedCursorHost(chartState,splitSharedCursor)
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    visibleChannels.forEachIndexed { index, chIdx ->
                        val st = if (chartRetained.splitSyncWheel) {
                            chartState
                        } else {
                            chartRetained.independentChartState(chIdx, cd, chartState)
                        }
                        key(chIdx, chartRetained.splitSyncWheel) {
                            // weight(1f) splits the available height evenly. With 3 visible
                            // channels, each row gets a third after the two 10 dp gaps.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                                    .background(DS.surface(isDark), Radius.cardShape)
                                    .border(1.dp, DS.border(isDark), Radius.cardShape)
                                    .padding(6.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Each layout hands its coordinates to its own helper,
                                // splitChartCoords here and scrollableChartCoords or
                                // singleChartCoords elsewhere, and each helper receives the same
                                // chartLayoutCoords holder.
                                EclerkLineChart(
                                    st,
                                    Modifier.fillMaxSize(),
                                    visibleChannels = setOf(chIdx),
                                    sharedCursor = splitSharedCursor,
                                    onLayoutCoords =
                                        if (index == 0) {{ splitChartCoords(chartLayoutCoords, it) }} else {null}
                                )
                            }
                        }
                    }
                }
            }
        }
    } else {
        // Single mode passes no channel filter and uses the master state directly.
        EclerkLineChart(
            chartState,
            Modifier
                .fillMaxSize()
                .padding(8.dp),
            onLayoutCoords = { singleChartCoords(chartLayoutCoords, it) }
        )
    }
}

/**
 * The side card contains only the settings panel, sized to fill the card, and edits the same
 * chartState that the main card draws.
 */
@Composable
internal fun ColumnScope.ChartsScreenSideCard(
    chartState: ChartState,
    isDark: Boolean
) {
    // isDark is passed by name because ChartSettingsPanel takes it after the defaulted modifier
    // parameter.
    ChartSettingsPanel(chartState, modifier = Modifier.fillMaxSize(), isDark = isDark)
}
