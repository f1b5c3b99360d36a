/*
 * Builds a statistics preview for a report. The cached data rows are cut down to the selected
 * channels, and any missing or N/A reading becomes NaN. StatisticsCalculator then turns those rows
 * into per-channel statistics. The screen shows a device summary card when a device is present, a
 * header with the row count, and one card per channel. ReportStatisticsView does all of the data
 * preparation in its own body each time it is composed, and passes the results to the two private
 * blocks. Three lists stay aligned by position: channels, channelIndices and thresholds.
 * ReportChannelStatsBlock reads channelIndices at each stats entry's position, so the order of
 * stats.channelStats must match that alignment.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ChannelStats
import com.garvimex.reports.DataRow
import com.garvimex.reports.StatisticsCalculator
import com.garvimex.reports.reportVisibleChannelPairs
import com.garvimex.reports.toRawHazardThreshold
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

// ═══════════════════════════════════════════════════════════════════════
//  Statistics preview
// ═══════════════════════════════════════════════════════════════════════
@Composable
fun ReportStatisticsView(
    data: DeviceData,
    cachedRows: List<DataRow>,
    sessionsInReport: List<SessionInfo>,
    appliedChannelFilters: List<ChannelFilter>,
    appliedChannelSelected: List<Boolean>,
    channelRawIndexes: List<Int>,
    appliedSessionIndexes: Set<Int>?,
    appliedTimeFilterEnabled: Boolean,
    appliedTimeFrom: String,
    appliedTimeTo: String,
    device: Device?,
    appLang: AppLanguage,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // reportVisibleChannelPairs returns pairs for the selected raw indexes. In each pair, the
    // first element is the raw position in row.vals and in appliedChannelFilters, and the second
    // is the channel descriptor.
    val selectedPairs = reportVisibleChannelPairs(
        data.deviceType,
        selectedRawChannelIndexes(appliedChannelSelected, channelRawIndexes),
    )
    val channels = selectedPairs.map { it.second }
    val channelIndices = selectedPairs.map { it.first }
    // The period comes from the first session in the report, then from the first loaded session,
    // and finally defaults to 1. For example, if sessionsInReport is empty and the first loaded
    // session has period 60, the period is 60. It is passed to the calculator and shown as the
    // recording frequency in seconds.
    val period = sessionsInReport.firstOrNull()?.period ?: data.sessions.firstOrNull()?.period ?: 1

    val devType0 = data.deviceType
    // Thresholds are built by position, so thresholds[i] belongs to channels[i]. Filters are
    // looked up by raw index, and getOrNull returns null when the filter list is shorter than that
    // index.
    val thresholds = channels.mapIndexed { i, _ ->
        val raw = channelIndices[i]
        toRawHazardThreshold(
            appliedChannelFilters.getOrNull(raw),
            devType0,
            raw,
        )
    }
    // Build DataRow with only selected channels' values; N/A readings become NaN
    val filteredRows = cachedRows.map { row ->
        val vals = channelIndices.map { idx ->
            val v = if (idx >= 0 && idx < row.vals.size) row.vals[idx] else Double.NaN
            // A raw index outside row.vals, or a reading that isChannelNA flags for this device
            // type, becomes NaN. The reading is replaced rather than dropped, so vals keeps one
            // entry per selected channel and stays aligned with channels.
            if (isChannelNA(v, devType0)) Double.NaN else v
        }
        // Session number and time are copied unchanged; only the value list is narrowed.
        DataRow(row.sessionNo, row.time, vals)
    }
    // Hazard evaluation is switched off when there is no device, because the elvis falls back to
    // false.
    val stats = StatisticsCalculator.compute(
        filteredRows,
        channels,
        period,
        thresholds,
        device?.config?.hasHazard ?: false,
        device,
    )

    // The column scrolls on its own, so callers should not wrap it in another vertical scroll.
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Device summary
        if (device != null) {
            // rowCount is the size of cachedRows before N/A readings are replaced. It therefore
            // counts rows even when every selected channel in them is NaN.
            ReportDeviceSummaryBlock(
                device = device,
                sessionsInReport = sessionsInReport,
                appliedSessionIndexes = appliedSessionIndexes,
                appliedTimeFilterEnabled = appliedTimeFilterEnabled,
                appliedTimeFrom = appliedTimeFrom,
                appliedTimeTo = appliedTimeTo,
                rowCount = cachedRows.size,
                periodSec = period,
                isDark = isDark,
            )
        }

        // Header
        Text(
            text = t(TrKey.REPORT_CHANNEL_STATS_FMT, cachedRows.size, t(TrKey.REPORT_POINTS)),
            style = MaterialTheme.typography.labelMedium,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )

        // Per-channel cards
        stats.channelStats.forEachIndexed { csIdx, cs ->
            ReportChannelStatsBlock(
                cs = cs,
                csIdx = csIdx,
                devType = devType0,
                channelIndices = channelIndices,
                statsHasHazard = stats.hasHazard,
                appLang = appLang,
                isDark = isDark,
            )
        }
    }
}

/**
 * Renders a card of label/value rows: device identity, the sessions in the report, the time
 * interval, the number of points and the recording period. The same muted-label, emphasised-value
 * row layout is used for each entry.
 */
@Composable
private fun ReportDeviceSummaryBlock(
    device: Device,
    sessionsInReport: List<SessionInfo>,
    appliedSessionIndexes: Set<Int>?,
    appliedTimeFilterEnabled: Boolean,
    appliedTimeFrom: String,
    appliedTimeTo: String,
    rowCount: Int,
    periodSec: Int,
    isDark: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DS.container(isDark), Radius.cardShape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text = t(TrKey.CONFIG_AUDIT_DEVICE_LABEL),
            style = MaterialTheme.typography.labelSmall,
            color = DS.blue600,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 4.dp),
        )

        // Each pair is label to value. The serial number is converted to text, and the other
        // fields are shown as the device provides them.
        val rows = listOf(
            t(TrKey.REPORT_MODEL) to device.typeTitle,
            t(TrKey.REPORT_SERIAL_NO) to device.serialNumber.toString(),
            t(TrKey.REPORT_NAME_LABEL) to device.name,
            t(TrKey.REPORT_FIRMWARE) to device.firmwareVersion,
        )
        for ((lbl, v) in rows) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(lbl, style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
                // The value text is white on dark backgrounds and the light theme's primary colour
                // otherwise.
                Text(v, style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight, fontWeight = FontWeight.Medium)
            }
        }

        HorizontalDivider(color = DS.border(isDark), modifier = Modifier.padding(vertical = 4.dp))

        // Sessions in report
        val sessionsVal = if (appliedSessionIndexes == null) {
            // A null set means no session filter is applied, so every loaded session counts.
            t(TrKey.REPORT_ALL_LOADED)
        } else {
            // Session indexes are zero-based and are shown sorted and one-based. For example, {2,
            // 0} becomes the DATA_COL_NO text followed by "1, 3". An empty set leaves only the
            // prefix and a trailing space.
            t(TrKey.DATA_COL_NO) + " " + appliedSessionIndexes.sorted().map { (it + 1).toString() }.joinToString(", ")
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(t(TrKey.REPORT_SESSIONS_IN_REPORT), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
            Text(sessionsVal, style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight, fontWeight = FontWeight.Medium)
        }

        // Report interval
        val intervalVal = if (appliedTimeFilterEnabled && appliedTimeFrom.isNotBlank() && appliedTimeTo.isNotBlank()) {
            "$appliedTimeFrom — $appliedTimeTo"
        } else {
            // This fallback is also used when the time filter is enabled but either bound is
            // blank.
            t(TrKey.REPORT_WHOLE_RECORDING_PERIOD)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(t(TrKey.REPORT_REPORT_INTERVAL), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
            Text(intervalVal, style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight, fontWeight = FontWeight.Medium)
        }

        // Points in interval
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(t(TrKey.REPORT_POINTS_IN_INTERVAL), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
            Text(rowCount.toString(), style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight, fontWeight = FontWeight.Medium)
        }

        // Recording frequency
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(t(TrKey.REPORT_RECORDING_FREQUENCY), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
            // For example, a period of 60 is shown as "60 " followed by the short seconds label.
            Text("$periodSec " + t(TrKey.DATA_SEC_SHORT), style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Renders one channel's card. csIdx is the entry's position in stats.channelStats. For the unit,
 * it is mapped through channelIndices to a raw index, and the position itself is used when
 * channelIndices is shorter.
 */
@Composable
private fun ReportChannelStatsBlock(
    cs: ChannelStats,
    csIdx: Int,
    devType: DeviceType,
    channelIndices: List<Int>,
    statsHasHazard: Boolean,
    appLang: AppLanguage,
    isDark: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(DS.container(isDark), Radius.cardShape)
            .padding(10.dp),
    ) {
        // Channel header
        Text(
            text = "${cs.channel.chName} (${displayChannelUnit(devType, channelIndices.getOrElse(csIdx) { csIdx }, appLang)})",
            style = MaterialTheme.typography.labelSmall,
            color = DS.blue600,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))

        // With no valid readings, a notice is shown above the placeholder rows.
        if (cs.count == 0) {
            Text(
                text = t(TrKey.REPORT_NO_VALID_CHANNEL_DATA),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textMuted(isDark),
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }

        // Both branches produce the same six labels, so the card layout does not change between
        // empty and filled channels.
        val rows: List<Pair<String, String>> = if (cs.count != 0) {
            // The raw index used for value formatting is found by matching both name and type in
            // devType.channels, not by reading channelIndices. A missing match gives -1, which is
            // coerced to 0, so the first channel's formatting is used.
            val chIdxRaw = devType.channels.indexOfFirst {
                it.chName == cs.channel.chName && it.chType == cs.channel.chType
            }.coerceAtLeast(0)
            // MKT is shown with a °C suffix unless formatting returns "n/a", which is kept as is.
            // A null mkt is shown as a dash.
            listOf(
                t(TrKey.REPORT_POINTS_COUNT) to cs.count.toString(),
                t(TrKey.COMMON_MINIMUM) to formatChannelValue(cs.min, devType, chIdxRaw),
                t(TrKey.COMMON_MAXIMUM) to formatChannelValue(cs.max, devType, chIdxRaw),
                t(TrKey.COMMON_AVERAGE) to formatChannelValue(cs.mean, devType, chIdxRaw),
                t(TrKey.REPORT_STDDEV) to formatChannelValue(cs.stdDev, devType, chIdxRaw),
                "MKT" to (cs.mkt?.let { formatChannelValue(it, devType, chIdxRaw).let { m -> if (m == "n/a") m else "$m °C" } } ?: "—"),
            )
        } else {
            listOf(
                t(TrKey.REPORT_POINTS_COUNT) to "0",
                t(TrKey.COMMON_MINIMUM) to "—",
                t(TrKey.COMMON_MAXIMUM) to "—",
                t(TrKey.COMMON_AVERAGE) to "—",
                t(TrKey.REPORT_STDDEV) to "—",
                "MKT" to "—",
            )
        }

        // Each pair is laid out with the label on the left and the value on the right.
        for ((lbl, v) in rows) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(lbl, style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
                Text(v, style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight, fontWeight = FontWeight.Medium)
            }
        }

        // Violations (red)
        if (statsHasHazard && cs.hasViolations) {
            // This section appears only when the calculator reports hazard checking as active and
            // this channel has at least one violation.
            HorizontalDivider(color = DS.border(isDark), modifier = Modifier.padding(vertical = 4.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(t(TrKey.REPORT_VIOLATIONS_LOW_HIGH), style = MaterialTheme.typography.bodySmall, color = DS.red600)
                // Shows the low count and the high count, separated by a slash.
                Text("${cs.violationsLo} / ${cs.violationsHi}", style = MaterialTheme.typography.bodySmall, color = DS.red600, fontWeight = FontWeight.SemiBold)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(t(TrKey.REPORT_TOTAL_VIOLATION_TIME), style = MaterialTheme.typography.bodySmall, color = DS.red600)
                // ChannelStats formats the total violation seconds itself, so the duration style
                // follows that class.
                Text(cs.formatDuration(cs.totalViolationsSec), style = MaterialTheme.typography.bodySmall, color = DS.red600, fontWeight = FontWeight.SemiBold)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(t(TrKey.REPORT_PCT_OF_INTERVAL), style = MaterialTheme.typography.bodySmall, color = DS.red600)
                // String.format uses the default locale, so the decimal separator can be a comma.
                // For example, 12.345 is shown as "12.3%".
                Text(String.format("%.1f%%", cs.violationPercent), style = MaterialTheme.typography.bodySmall, color = DS.red600, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
