/*
 * Renders one row of a lazy report table from a list of untyped items, each cast to
 * ReportDataTableRow. The row background is picked first: a red tint when any channel value
 * violates its hazard threshold, otherwise alternating stripes. Then a row-number cell, a
 * timestamp cell and one weighted cell per channel are drawn, followed by a divider. Channels,
 * thresholds and raw channel indexes are matched by list position.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.formatChannelValue
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.theme.DS

internal class ReportDataTableItemContent(
    private val items: List<Any?>,
    private val channels: List<DeviceChannel>,
    private val isDark: Boolean,
    private val thresholds: List<HazardThreshold?>,
    private val is2PT: Boolean,
    private val deviceType: DeviceType,
    private val rawChannelIndexes: List<Int>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item at this index is not a
        // ReportDataTableRow.
        val row = items[index] as ReportDataTableRow
        // Index parity alternates the stripes: index 0 gets the surface colour and index 1 gets
        // the half-transparent container colour.
        val isEven = index % 2 == 0

        // Iterates over channels rather than values, so a row with fewer values than channels
        // passes NaN for the missing ones. Whether those count depends on what violatesHazard
        // returns for NaN or a null threshold.
        val hasAnyVio = channels.indices.any { ci ->
            val v = row.row.vals.getOrElse(ci) { Double.NaN }
            violatesHazard(thresholds.getOrNull(ci), v)
        }

        // A violation overrides the striping, using 12% alpha in dark mode or 6% in light mode.
        val rowBackground = when {
            hasAnyVio -> DS.red600.copy(alpha = if (isDark) 0.12f else 0.06f)
            isEven -> DS.surface(isDark)
            else -> DS.container(isDark).copy(alpha = 0.5f)
        }

        Row(
            Modifier
                .fillMaxWidth()
                .background(rowBackground)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                row.rowNo.toString(),
                modifier = Modifier.width(48.dp),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textMuted(isDark)
            )
            Text(
                dateTimeString(row.row.time),
                modifier = Modifier.weight(1.6f),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.Medium
            )
            channels.forEachIndexed { ci, ch ->
                val v = row.row.vals.getOrElse(ci) { Double.NaN }
                val thr = thresholds.getOrNull(ci)
                val isVio = violatesHazard(thr, v)
                // Falls back to the display position when no raw index is given, so ci 2 with a
                // two-entry list is formatted as raw channel 2.
                val rawIdx = rawChannelIndexes.getOrElse(ci) { ci }
                val formatted = when {
                    // NaN or missing values skip formatting and show "n/a" for 2PT or a dash
                    // otherwise.
                    v.isNaN() -> if (is2PT) "n/a" else "—"
                    else -> formatChannelValue(v, deviceType, rawIdx)
                }
                // Each channel cell has weight 1 against the timestamp's 1.6, so with three
                // channels the timestamp takes 1.6/4.6 of the width left after the 48 dp number
                // column.
                Text(
                    formatted,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isVio) DS.red600 else DS.textPrimary(isDark),
                    fontWeight = if (isVio) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
        HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.5f))
    }
}
