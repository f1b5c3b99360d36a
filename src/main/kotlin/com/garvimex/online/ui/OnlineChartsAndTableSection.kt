/*
 * Shows the online monitoring area as a row with a live chart card, a live table card, or both,
 * all fed from one list of polled points. Chart data is rebuilt only when a point signature or a
 * display option changes. A side effect then keeps either one shared ChartState (combined mode or
 * synced split mode) or a map of per-channel ChartStates (unsynced split) in step with that data.
 * Other effects push persisted colors, axis decimals and threshold filter text into whichever
 * chart states currently exist.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.ChannelChartSettings
import com.garvimex.ChartState
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.Device
import com.garvimex.device.DeviceType
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.theme.ChartChannelColors

@Composable
fun OnlineChartsAndTableSection(
    hideCharts: Boolean,
    hideTable: Boolean,
    isDark: Boolean,
    device: Device,
    pollInterval: Int,
    recordIntervalSec: Int,
    livePoints: List<OnlineLivePoint>,
    chartMode: OnlineChartMode,
    splitSyncWheel: Boolean,
    splitScrollable: Boolean,
    onlineDisplayChannels: List<OnlineDisplayChannel>,
    channelColorSettings: List<ChannelChartSettings>,
    derivedHygroConfig: DerivedHygroConfig?,
    showDerivedAh: Boolean,
    showDerivedDewPoint: Boolean,
    visibleChartChannelIndices: List<Int>,
    onlineChannelFilters: List<ChannelFilter>,
    uiEntriesSize: Int,
    onlineFilterSig: String,
    devType: DeviceType,
    appLang: AppLanguage,
    valuePrecision: Int,
    chartColorRev: Int,
    displayUnitsEpoch: Long,
    modifier: Modifier = Modifier,
) {
    // With both parts hidden nothing is composed, so no state below is remembered.
    if (hideCharts && hideTable) return

    // The cache key is built from the size and the two end times, e.g. 120 points from t0 to t119
    // give "120:t0:t119". Appending or trimming points changes it, but a change that keeps the
    // size and both end times does not rebuild the chart data.
    val onlineDataSig = remember(livePoints.size, livePoints.firstOrNull()?.time, livePoints.lastOrNull()?.time) {
        "${livePoints.size}:${livePoints.firstOrNull()?.time}:${livePoints.lastOrNull()?.time}"
    }
    // The result may be null, and every later use handles that case.
    val onlineChartData = remember(
        onlineDataSig, device, recordIntervalSec, onlineDisplayChannels,
        derivedHygroConfig, showDerivedAh, showDerivedDewPoint,
    ) {
        // Points are one logger record apart (repeated polls of one record are dropped), so the
        // chart's time axis steps by the record interval, not the poll interval.
        buildOnlineDeviceData(device, livePoints, recordIntervalSec, onlineDisplayChannels, derivedHygroConfig)
    }

    // A new serial number or poll interval resets this to null, so the next sync starts a fresh
    // state instead of updating the old one.
    var sharedOnlineChart by remember(device.serialNumber, pollInterval) { mutableStateOf<ChartState?>(null) }
    // Keyed by visible channel index and used only in unsynced split mode.
    val splitChartByCh = remember { mutableStateMapOf<Int, ChartState>() }

    // Reapply persisted channel colors to the settings and to every chart state.
    SideEffect {
        // Runs after every recomposition, so colors changed elsewhere reach states created since
        // the last pass.
        ChartChannelColors.applyPersistedColors(channelColorSettings)
        sharedOnlineChart?.let { ChartChannelColors.applyPersistedColors(it.channelSettings) }
        splitChartByCh.values.forEach { chart -> ChartChannelColors.applyPersistedColors(chart.channelSettings) }
    }

    // Also runs on first composition; later it runs only when the display-units epoch changes.
    LaunchedEffect(displayUnitsEpoch) {
        val d = DisplayUnitsPrefs.valueDecimals()
        sharedOnlineChart?.axisFractionDigits = d
        splitChartByCh.values.forEach { it.axisFractionDigits = d }
    }

    LaunchedEffect(chartMode) {
        // The sync effect below also clears the map in combined and synced split modes.
        if (chartMode != OnlineChartMode.SPLIT) splitChartByCh.clear()
    }

    // Push current online threshold filter state into chart channel settings on every relevant change.
    LaunchedEffect(onlineFilterSig, sharedOnlineChart, splitChartByCh.entries.sortedBy { it.key }.joinToString { "${it.key}:${it.value.hashCode()}" }, uiEntriesSize) {
        fun applyThresh(st: com.garvimex.ChartState?) {
            st ?: return
            // Channels beyond the shortest of the three lists keep their current threshold
            // settings.
            val n = minOf(st.channelSettings.size, onlineChannelFilters.size, uiEntriesSize)
            for (idx in 0 until n) {
                val cs = st.channelSettings[idx]
                val f = onlineChannelFilters[idx]
                // Thresholds are on only for an enabled filter with at least one bound. For
                // example, enabled with min 5 and no max gives thresholdsOn true, min text from
                // minStr and an empty max text; a disabled filter clears both texts.
                val hasBounds = f.minValue != null || f.maxValue != null
                cs.thresholdsOn = f.enabled && hasBounds
                cs.threshMinText = if (f.enabled && f.minValue != null) f.minStr else ""
                cs.threshMaxText = if (f.enabled && f.maxValue != null) f.maxStr else ""
            }
        }
        applyThresh(sharedOnlineChart)
        splitChartByCh.values.forEach { applyThresh(it) }
    }

    // Keep the shared or per-channel chart states in sync with the latest online data for the current mode.
    SideEffect {
        // Without chart data, all chart states are dropped.
        val full = onlineChartData ?: run {
            sharedOnlineChart = null
            splitChartByCh.clear()
            return@SideEffect
        }
        // Combined mode and synced split mode share one state, so the per-channel map is emptied.
        if (chartMode == OnlineChartMode.COMBINED ||
            (chartMode == OnlineChartMode.SPLIT && splitSyncWheel)
        ) {
            splitChartByCh.clear()
            sharedOnlineChart = ChartState.syncOnlineData(sharedOnlineChart, full, channelColorSettings)
        } else {
            sharedOnlineChart = null
            // States of channels that are no longer visible are removed first. Each visible
            // channel is then synced from its existing state, or from null if it is new. For
            // example, visible [0, 2] with map keys {0, 1} removes 1, updates 0 and creates 2.
            val active = visibleChartChannelIndices.toSet()
            for (k in splitChartByCh.keys.toList()) {
                if (k !in active) splitChartByCh.remove(k)
            }
            for (c in visibleChartChannelIndices) {
                splitChartByCh[c] =
                    ChartState.syncOnlineData(splitChartByCh[c], full, channelColorSettings)
            }
        }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (!hideCharts) {
            val chartCardModifier = Modifier.weight(1f).fillMaxHeight()
            // At least two points are needed to draw a chart, and that flag is passed as the
            // placeholder's third argument.
            val chartOk = livePoints.size >= 2 && onlineChartData != null
            if (!chartOk) {
                OnlineChartPlaceholder(
                    chartMode, isDark,
                    livePoints.size < 2,
                    recordIntervalSec,
                    pollInterval,
                    chartCardModifier,
                )
            } else {
                when (chartMode) {
                    OnlineChartMode.COMBINED -> {
                        // On the first composition with data this is still null, because the state
                        // is only assigned in the SideEffect after composition, so a placeholder
                        // shows for one frame.
                        val st = sharedOnlineChart
                        if (st != null) {
                            LiveEclerkChartCard(
                                st, visibleChartChannelIndices, recordIntervalSec, pollInterval,
                                isDark = isDark, modifier = chartCardModifier,
                            )
                        } else {
                            OnlineChartPlaceholder(chartMode, isDark, false, recordIntervalSec, pollInterval, chartCardModifier)
                        }
                    }
                    OnlineChartMode.SPLIT -> {
                        if (splitSyncWheel) {
                            val st = sharedOnlineChart
                            if (st != null) {
                                LiveEclerkSplitCardSync(
                                    st, visibleChartChannelIndices, recordIntervalSec, pollInterval,
                                    splitScrollable, isDark, chartCardModifier,
                                )
                            } else {
                                OnlineChartPlaceholder(chartMode, isDark, false, recordIntervalSec, pollInterval, chartCardModifier)
                            }
                        } else {
                            // Values may be null for channels whose state has not been created
                            // yet.
                            val map = visibleChartChannelIndices.associateWith { splitChartByCh[it] }
                            LiveEclerkSplitCardAsync(
                                map, visibleChartChannelIndices, recordIntervalSec, pollInterval,
                                splitScrollable, isDark, chartCardModifier,
                            )
                        }
                    }
                }
            }
        }
        if (!hideTable) {
            // toList passes a new list, so the table receives a snapshot of the points. When
            // charts are hidden, the table takes the row's full width; otherwise it keeps its own
            // width at the start.
            OnlineLiveTableCard(
                points = livePoints.toList(),
                displayChannels = onlineDisplayChannels,
                channelColorSettings = channelColorSettings,
                chartColorRev = chartColorRev,
                derivedCfg = derivedHygroConfig,
                physicalChannelCount = uiEntriesSize,
                devType = devType,
                appLang = appLang,
                channelFilters = onlineChannelFilters,
                precision = valuePrecision,
                isDark = isDark,
                modifier = if (hideCharts) Modifier.weight(1f).fillMaxHeight() else Modifier.wrapContentWidth(Alignment.Start).fillMaxHeight(),
            )
        }
    }
}
