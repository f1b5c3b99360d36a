/*
 * Shows a table of only those device records in which at least one selected channel lies strictly
 * outside its hazard bounds. Visible channels are first narrowed by the user's selection. Rows
 * come from the caller or from collectRows using the same filters. Raw thresholds are derived per
 * channel, and the rows are filtered against them. Each channel has two indexes: a local position
 * li into chs and hazThr, and a raw index gi used for row.vals, filters, units and formatting;
 * idxMap converts li to gi. The view renders either an empty-state message or a header, a lazy
 * list and a scrollbar sharing one list state.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.dateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.collectRows
import com.garvimex.reports.reportVisibleChannelPairs
import com.garvimex.reports.toRawHazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar

@Composable
fun ReportViolationsView(
    data: DeviceData, isDark: Boolean,
    filters: List<ChannelFilter>,
    channelSelected: List<Boolean> = emptyList(),
    selectedSessionIndexes: Set<Int>? = null,
    timeFilterEnabled: Boolean,
    timeFrom: String, timeTo: String,
    precomputedRows: List<com.garvimex.reports.DataRow>? = null,
) {
    val appLang = LocalAppLanguage.current
    // 1. Видимые каналы с учётом настройки выбора (null — выбраны все)
    val visibleRawIndexes = reportVisibleChannelPairs(data.deviceType, null).map { it.first }
    // channelSelected is positional over the visible channels, so each true position is mapped to
    // its raw index. Example: visible raw indexes [0, 2, 5] with selection [true, false, true]
    // give {0, 5}. That has 2 of 3 entries, so it is kept. A selection covering every channel
    // collapses to null, the same as an empty list, meaning all channels.
    val selIdx = if (channelSelected.isEmpty()) null
    else channelSelected.indices
        .filter { channelSelected.getOrElse(it) { true } }
        .mapNotNull { visibleRawIndexes.getOrNull(it) }
        .toSet()
        .takeIf { it.size != visibleRawIndexes.size }

    // The pairs keep raw index and channel together, so chs and idxMap stay the same length and
    // order, and chs[li] always belongs to raw index idxMap[li].
    val selectedPairs = reportVisibleChannelPairs(data.deviceType, selIdx)
    val chs = selectedPairs.map { it.second }
    val idxMap = selectedPairs.map { it.first }

    // 2. Используем готовые строки если переданы, иначе вычисляем
    val rows = precomputedRows ?: collectRows(
        data,
        ReportSettings(
                timeFilterEnabled = timeFilterEnabled,
                timeFrom = timeFrom,
                timeTo = timeTo,
                channelFilters = filters,
                selectedChannelIndexes = selIdx,
                selectedSessionIndexes = selectedSessionIndexes,
                appLanguage = appLang
        )
    )

    // 3. Границы для строгого сравнения: нижняя и верхняя для каждого канала
    val hazThr = chs.mapIndexed { li, _ ->
        val gi = idxMap[li]
        // filters is indexed by raw channel index, not by position in chs; a shorter list yields
        // null for that channel.
        toRawHazardThreshold(filters.getOrNull(gi), data.deviceType, gi)
    }

    // 4. Точки нарушений — запись попадает в отчёт, если хотя бы один канал вышел за границы
    val violations = rows.filter { row ->
        hazThr.indices.any { li ->
            val gi = idxMap[li]
            // A value missing for this raw index becomes NaN, and NaN never counts as a violation.
            val v = row.vals.getOrElse(gi) { Double.NaN }
            val hz = hazThr[li]
            // Comparisons are strict and a null bound disables that side. Example: with lo = 10, a
            // value of 9.9 violates, 10.0 does not; with hi = null no upper check is made.
            !v.isNaN() && (
                (hz.lo != null && v < hz.lo) ||
                (hz.hi != null && v > hz.hi))
        }
    }

    // Reached when no rows exist or no value crosses any bound. The early return keeps the header
    // and list from being composed.
    if (violations.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = t(TrKey.REPORT_NO_VIOLATIONS),
                    color = DS.textMuted(isDark), style = MaterialTheme.typography.titleMedium
                )
                Text(
                    t(TrKey.REPORT_SET_THRESHOLDS_HINT),
                    color = DS.textMuted(isDark).copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        return
    }

    Column(Modifier.fillMaxSize()) {
        // The count is of violating records, not of individual out-of-range cells.
        Text(
            t(TrKey.REPORT_VIOLATION_COUNT_FMT, violations.size),
            color = DS.red600,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // Заголовок
        Row(
            Modifier.fillMaxWidth()
                .background(DS.container(isDark), Radius.chipShape)
                .padding(horizontal = 10.dp, vertical = 7.dp)
        ) {
            // The time column has weight 2 and each channel weight 1, both here and in every row,
            // so header and data columns line up.
            Text(
                t(TrKey.DATA_COL_TIME),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(2f)
            )
            chs.forEachIndexed { li, ch ->
                val unit = displayChannelUnit(data.deviceType, idxMap.getOrElse(li) { li }, appLang)
                Text(
                    "${ch.chName} ($unit)",
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1
                )
            }
        }

        Spacer(Modifier.height(2.dp))

        // One remembered state drives both the list and the scrollbar, so they stay in sync and
        // the scroll position survives recomposition.
        val listState = rememberLazyListState()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The end padding leaves room for the scrollbar, which is overlaid at the right edge
            // of the same Box.
            LazyColumn(
                Modifier.fillMaxSize().padding(end = 12.dp),
                state = listState
            ) {
                // Odd-indexed rows get a translucent container background for zebra striping; even
                // rows stay transparent.
                itemsIndexed(violations) { rowIdx, row ->
                    Row(
                        Modifier.fillMaxWidth()
                        .background(
                            if (rowIdx % 2 == 0) Color.Transparent
                            else DS.container(isDark).copy(alpha = 0.4f), Radius.microShape
                        )
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        Text(
                            dateTimeString(row.time),
                            color = if (isDark) Color.White else DS.textPrimaryLight,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(2f)
                        )
                        chs.forEachIndexed { li, _ ->
                            val gi = idxMap[li]
                            val v = row.vals.getOrElse(gi) { Double.NaN }
                            // Each cell is highlighted on its own through violatesHazard, so a
                            // violating row shows in red only the channels that crossed their
                            // bounds.
                            val hz = hazThr.getOrNull(li)
                            val isVio = violatesHazard(hz, v)
                            // Values missing for the channel are shown as n/a instead of being
                            // passed to the formatter.
                            Text(if (v.isNaN()) "n/a" else formatChannelValue(v, data.deviceType, gi),
                                color = if (isVio) DS.red600
                                        else if (isDark) Color.White
                                        else DS.textPrimaryLight,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = if (isVio) FontWeight.SemiBold
                                             else FontWeight.Normal,
                                modifier = Modifier.weight(1f))
                        }
                    }
                    // Dividers go only between rows, never after the last one.
                    if (rowIdx < violations.size - 1)
                        HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.4f))
                }
            }
            PlatformVerticalScrollbar(
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                lazyListState = listState,
            )
        }
    }
}
