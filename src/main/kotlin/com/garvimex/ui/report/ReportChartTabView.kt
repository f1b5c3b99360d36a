/*
 * Draws a report as a scrollable column with one fixed-height chart per visible channel. The
 * selected flags and raw indexes are resolved into (index, channel) pairs, and each pair's applied
 * filter becomes its display threshold. For each channel, the cached rows are repacked into
 * single-value rows, with NA readings turned into NaN. Each chart gets a coloured title and a
 * canvas. With no rows, only a centred message is shown.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.device.data.DeviceData
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.isChannelNA
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.reportVisibleChannelPairs
import com.garvimex.reports.toDisplayHazardThreshold
import com.garvimex.theme.DS
import com.garvimex.t
import com.garvimex.TrKey

/**
 * Графики отчёта: [reportVisibleChannelPairs], пороги через [toDisplayHazardThreshold].
 * Один канал на график.
 */
@Composable
fun ReportChartTabView(
    data: DeviceData,
    cachedRows: List<DataRow>,
    appliedChannelFilters: List<ChannelFilter>,
    appliedChannelSelected: List<Boolean>,
    channelRawIndexes: List<Int>,
    appLang: AppLanguage,
    isDark: Boolean,
    modifier: Modifier = Modifier
) {
    // The value is discarded; it is read only so that a change of chart colour revision recomposes
    // the charts.
    ChartDisplayPrefs.colorRevision.value
    val selChIdx = selectedRawChannelIndexes(appliedChannelSelected, channelRawIndexes)
    // In each pair, first is the channel's index into row values and filters, and second is the
    // channel object that supplies the name.
    val selectedPairs = reportVisibleChannelPairs(data.deviceType, selChIdx)
    val chs = selectedPairs.map { it.second }
    val chanIdx = selectedPairs.map { it.first }
    // Thresholds line up with chs by list position li, while the filter is looked up by channel
    // index; a missing filter gives null to toDisplayHazardThreshold.
    val thresholds = chs.mapIndexed { li, _ ->
        toDisplayHazardThreshold(appliedChannelFilters.getOrNull(chanIdx[li]))
    }

    // The early return skips building the column, so empty data never reaches the canvas.
    if (cachedRows.isEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                t(TrKey.REPORT_NO_DATA_IN_INTERVAL),
                style = MaterialTheme.typography.bodyMedium,
                color = DS.textMuted(isDark)
            )
        }
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        chs.forEachIndexed { li, ch ->
            val gi = chanIdx[li]
            // Each row keeps its session and time but carries only this channel's value at
            // position 0. For example, with gi = 3 and a row of two values, the value becomes NaN.
            val chRows = cachedRows.map { row ->
                val v = row.vals.getOrElse(gi) { Double.NaN }
                DataRow(
                    row.sessionNo,
                    row.time,
                    listOf(if (isChannelNA(v, data.deviceType)) Double.NaN else v)
                )
            }
            // The same colour is used for the title and the chart.
            val accent = reportChartChannelColor(ch, gi)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = ch.chName + " (" + displayChannelUnit(data.deviceType, gi, appLang) + ")",
                    modifier = Modifier.padding(bottom = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = accent,
                    fontWeight = FontWeight.SemiBold
                )
                // Every list holds one element, and listOf(gi) keeps the original channel index
                // for the canvas.
                ReportChartCanvas(
                    chRows,
                    listOf(ch),
                    listOf(thresholds.getOrElse(li) { HazardThreshold() }),
                    data.deviceType,
                    listOf(gi),
                    accent,
                    isDark,
                    false,
                    Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                )
            }
        }
    }
}
