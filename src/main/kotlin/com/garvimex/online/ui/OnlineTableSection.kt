/*
 * Renders the live readings of the online view as a card with a title bar, a point count, a header
 * row and a list of the newest readings, newest first. OnlineLiveTableCard keeps only the last 200
 * points and measures every header and cell text to fix one width per column. It passes those
 * widths to OnlineTableHeaderCell and OnlineTableBodyCell so header and body line up. Header and
 * body share one horizontal scroll state, but only the body scrolls vertically. A follow flag
 * keeps the list on the newest row until the user scrolls away from the top.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvimex.ChannelChartSettings
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.DeviceType
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_swap_vert
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.jetbrains.compose.resources.painterResource

/**
 * Column order is fixed as number, time, then one column per entry of displayChannels, so
 * colWidths[2 + i] always belongs to displayChannels[i]. Values are formatted the same way when
 * widths are measured and when cells are drawn, so the two paths must be changed together.
 */
@Composable
internal fun OnlineLiveTableCard(
    points: List<OnlineLivePoint>,
    displayChannels: List<OnlineDisplayChannel>,
    channelColorSettings: List<ChannelChartSettings>,
    chartColorRev: Int,
    derivedCfg: DerivedHygroConfig?,
    physicalChannelCount: Int,
    devType: DeviceType,
    appLang: AppLanguage,
    channelFilters: List<ChannelFilter>,
    precision: Int,
    isDark: Boolean,
    modifier: Modifier,
) {
    // The zone is read once, when this card first enters composition, and stays in use until it
    // leaves.
    val timeFmt = remember {
        DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
    }
    // Example: with 250 points, rows holds points 50..249 in reverse order, so rows[0] is the
    // newest point and rows.size is 200.
    val rows = remember(points) { points.takeLast(200).asReversed() }
    val borderCol = DS.border(isDark)
    val headerBg = if (isDark) DS.containerDark else Color(0xFFF3F4F6)
    val rowAlt = if (isDark) Color(0xFF18181B).copy(alpha = 0.5f) else Color(0xFFFAFAFA)

    val tableListState = rememberLazyListState()
    // True while the view should stay on the newest row; only the user's own scrolling changes it.
    val autoFollowTop = remember { mutableStateOf(true) }
    // Updates the follow flag only while a scroll is in progress. Moving below the top turns
    // following off, and scrolling back to within 6 pixels of the first item turns it on again.
    LaunchedEffect(tableListState) {
        snapshotFlow {
            Triple(
                tableListState.firstVisibleItemIndex,
                tableListState.firstVisibleItemScrollOffset,
                tableListState.isScrollInProgress,
            )
        }.collect { (index, offset, scrolling) ->
            if (scrolling) {
                autoFollowTop.value = index <= 0 && offset <= 6
            }
        }
    }
    // The index of the newest row is used as an effect key, so the effect below re-runs whenever a
    // new point reaches the top.
    val newestTopKey = rows.firstOrNull()?.index
    val totalPoints = points.size
    // When following is on, each new newest row, or following being switched back on, jumps the
    // list to item 0. Without this, new rows would be inserted above the visible area.
    LaunchedEffect(newestTopKey, autoFollowTop.value) {
        if (autoFollowTop.value && rows.isNotEmpty()) {
            tableListState.scrollToItem(0)
        }
    }

    // Used only as a remember key below, so column widths are measured again whenever the
    // display-units version emits a new value.
    val displayUnitsEpoch by DisplayUnitsPrefs.version.collectAsState(initial = 0L)
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val headerStyle = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
    val cellMonoStyle = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace)
    val timeColHeader = I18n.string(appLang, TrKey.ONLINE_COL_TIME)
    // Every input that changes a measured string or its style is a key here. A key left out would
    // keep stale widths and clip cells, which draw a single line.
    val colWidths = remember(
        rows,
        displayChannels,
        precision,
        devType,
        textMeasurer,
        density,
        timeFmt,
        headerStyle,
        cellMonoStyle,
        displayUnitsEpoch,
        appLang,
        timeColHeader,
        derivedCfg,
    ) {
        val minCol = 44.dp
        // Example: with 200 rows whose numbers reach "250", the width is the wider of the "№"
        // header and the widest number, plus 16dp, and never less than 36dp.
        val wNo = maxOf(
            measureLineWidthDp(textMeasurer, "№", headerStyle, density),
            rows.maxOfOrNull { pt -> measureLineWidthDp(textMeasurer, (pt.index + 1).toString(), cellMonoStyle, density) } ?: 0.dp,
        ).plus(16.dp).coerceAtLeast(36.dp)
        // No padding is added here; the 72dp floor is the only extra room the time column gets.
        val wTime = maxOf(
            measureLineWidthDp(textMeasurer, timeColHeader, headerStyle, density),
            rows.maxOfOrNull { pt ->
                measureLineWidthDp(textMeasurer, timeFmt.format(Instant.ofEpochMilli(pt.time)), cellMonoStyle, density)
            } ?: 0.dp,
        ).coerceAtLeast(72.dp)
        // Extra width added to every channel header text; body values get 16dp instead, which
        // matches the 8dp horizontal padding on each side of a body cell.
        val pd = 16.dp + 4.dp
        // Example: a header measuring 60dp becomes 80dp, and a widest value of 30dp becomes 46dp,
        // so the column is 80dp. A channel with no rows uses its header width, and every column is
        // at least 44dp.
        val chWidths = displayChannels.map { ch ->
            val headerText = "${ch.chartShortName} (${ch.unit})"
            val w1 = measureLineWidthDp(textMeasurer, headerText, headerStyle, density) + pd
            val w2 = rows.maxOfOrNull { pt ->
                val v = onlineChannelDisplayValue(pt, ch, devType, derivedCfg)
                // NaN and infinite values are measured as "n/a", the same text the body cells
                // show.
                val t = if (v.isFinite()) {
                    if (ch.isDerived) formatByDisplayPrecision(v, precision)
                    else formatChannelValue(v, devType, ch.rawDeviceChannelIndex)
                } else "n/a"
                measureLineWidthDp(textMeasurer, t, cellMonoStyle, density) + 16.dp
            } ?: 0.dp
            maxOf(w1, w2).coerceAtLeast(minCol)
        }
        listOf(wNo, wTime) + chWidths
    }
    // The sum of all column widths. It sets the width of the title bar, header and body, so all
    // three span exactly the same columns.
    val tableTotalWidth = colWidths.fold(0.dp) { a, w -> a + w }
    // Shared by the header row and the body row so both scroll sideways together.
    val hScroll = rememberScrollState()

    Column(
        modifier
            .wrapContentWidth(Alignment.Start)
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, borderCol, Radius.cardShape)
            .padding(10.dp),
    ) {
        // Sized to the table width, so the count sits over the right edge of the table rather than
        // the card.
        Row(
            Modifier
                .width(tableTotalWidth),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = t(TrKey.ONLINE_TABLE_TITLE),
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val shown = rows.size
                // Example: with 350 points, 200 rows are shown, so the label reads the 200-point
                // label followed by the total suffix and 350. Up to 200 points, only the shown
                // count appears.
                Text(
                    text = buildString {
                        append(pointsInTableLabel(shown, appLang))
                        if (totalPoints > shown) {
                            append(t(TrKey.ONLINE_TABLE_TOTAL_SUFFIX))
                            append(totalPoints)
                        }
                    },
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
                // The scroll hint appears only with more than 5 rows and only when the list can
                // actually move in some direction.
                if (rows.size > 5 && (tableListState.canScrollForward || tableListState.canScrollBackward)) {
                    Icon(
                        painter = painterResource(Res.drawable.ic_swap_vert),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = DS.textMuted(isDark).copy(alpha = 0.85f),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Takes the height left in the card after the title bar, so the list gets a bounded height
        // to scroll within.
        Box(
            Modifier
                .weight(1f)
                .wrapContentWidth(Alignment.Start),
        ) {
            Column(Modifier.align(Alignment.TopStart).fillMaxHeight()) {
                // The header sits outside the LazyColumn, so it stays in place while rows scroll
                // vertically.
                Row(
                    Modifier
                        .horizontalScroll(hScroll)
                        .width(tableTotalWidth)
                        .background(headerBg)
                        .border(1.dp, borderCol),
                ) {
                    // Only channel columns get an accent square; the number and time headers pass
                    // null.
                    OnlineTableHeaderCell(colWidths[0], "№", null, isDark)
                    OnlineTableHeaderCell(colWidths[1], timeColHeader, null, isDark)
                    displayChannels.forEachIndexed { colIdx, channelTableHeaderCol ->
                        OnlineTableHeaderCell(
                            colWidths[2 + colIdx],
                            "${channelTableHeaderCol.chartShortName} (${channelTableHeaderCol.unit})",
                            onlineChannelAccentColor(channelTableHeaderCol, channelColorSettings),
                            isDark,
                        )
                    }
                }
                Row(
                    Modifier
                        .fillMaxHeight()
                        .horizontalScroll(hScroll),
                ) {
                    Box(
                        Modifier
                            .width(tableTotalWidth)
                            .fillMaxHeight()
                            .border(1.dp, borderCol),
                    ) {
                        // With no points, a message and hint are centred over the full table width
                        // instead of a list.
                        if (rows.isEmpty()) {
                            Box(
                                Modifier
                                    .width(tableTotalWidth)
                                    .fillMaxHeight(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(
                                    modifier = Modifier.padding(20.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(
                                        text = t(TrKey.ONLINE_TABLE_EMPTY),
                                        color = DS.textMuted(isDark),
                                        fontWeight = FontWeight.Medium,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    Text(
                                        text = t(TrKey.ONLINE_TABLE_EMPTY_HINT),
                                        color = DS.textMuted(isDark).copy(alpha = 0.72f),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        } else {
                            // The end padding keeps a 10dp strip at the right edge free of list
                            // content, where the scrollbar aligned to CenterEnd is drawn.
                            LazyColumn(
                                Modifier
                                    .width(tableTotalWidth)
                                    .fillMaxHeight()
                                    .padding(end = 10.dp),
                                state = tableListState,
                                verticalArrangement = Arrangement.spacedBy(0.dp),
                            ) {
                                // Rows are keyed by point index, so items keep their identity as
                                // new points push older ones down. LazyColumn rejects duplicate
                                // keys, so an index must not repeat within rows.
                                items(
                                    count = rows.size,
                                    key = { idx -> rows[idx].index },
                                ) { idx ->
                                    val pt = rows[idx]
                                    // Striping follows list position, not point index, so each new
                                    // row at the top shifts every stripe by one.
                                    val bg = if (idx % 2 == 0) Color.Transparent else rowAlt
                                    Row(
                                        Modifier
                                            .width(tableTotalWidth)
                                            .background(bg)
                                            .border(1.dp, borderCol.copy(alpha = 0.35f)),
                                    ) {
                                        // The number column shows the point index plus one.
                                        OnlineTableBodyCell(colWidths[0], "${pt.index + 1}", true, isDark, TextAlign.End)
                                        OnlineTableBodyCell(
                                            colWidths[1],
                                            timeFmt.format(Instant.ofEpochMilli(pt.time)),
                                            true,
                                            isDark,
                                            TextAlign.Start,
                                        )
                                        displayChannels.forEachIndexed { dIdx, ch ->
                                            val v1 = onlineChannelDisplayValue(pt, ch, devType, derivedCfg)
                                            // Derived channels use the shared display precision;
                                            // device channels use the device-specific formatter
                                            // keyed by the raw channel index.
                                            val txt = if (v1.isFinite()) {
                                                if (ch.isDerived) formatByDisplayPrecision(v1, precision)
                                                else formatChannelValue(v1, devType, ch.rawDeviceChannelIndex)
                                            } else "n/a"
                                            // Подсветка только для физических каналов (index < physicalChannelCount).
                                            val viol = dIdx < physicalChannelCount &&
                                                v1.isFinite() &&
                                                channelValueViolatesFilter(v1, ch.rawDeviceChannelIndex, dIdx, devType, channelFilters)
                                            // The violation flag needs a finite value, and the
                                            // filter check receives both the raw device channel
                                            // index and the display column index.
                                            OnlineTableBodyCell(colWidths[2 + dIdx], txt, true, isDark, TextAlign.End, highlightViolation = viol)
                                        }
                                    }
                                }
                            }
                            PlatformVerticalScrollbar(
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .fillMaxHeight(),
                                lazyListState = tableListState,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one fixed-width header cell with a bordered box. An 8dp accent square is drawn before the
 * title only when accent is not null, and the title may wrap to two lines.
 */
@Composable
internal fun OnlineTableHeaderCell(width: Dp, title: String, accent: Color?, isDark: Boolean) {
    Box(
        Modifier
            .width(width)
            .border(1.dp, DS.border(isDark).copy(alpha = 0.45f))
            .padding(horizontal = 8.dp, vertical = 8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (accent != null) {
                Box(
                    Modifier
                        .size(8.dp)
                        .background(accent, RoundedCornerShape(2.dp)),
                )
            }
            Text(
                text = title,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Draws one fixed-width body cell whose single-line text is aligned inside the box according to
 * textAlign. When highlightViolation is true, the background gets a theme-dependent tint;
 * otherwise it stays transparent.
 */
@Composable
internal fun OnlineTableBodyCell(
    width: Dp,
    text: String,
    mono: Boolean,
    isDark: Boolean,
    textAlign: TextAlign,
    highlightViolation: Boolean = false,
) {
    // End and Right map to the right edge and Center to the middle. Start, Left, Justify and any
    // other value fall back to the left edge.
    val contentAlignment = when (textAlign) {
        TextAlign.End, TextAlign.Right -> Alignment.CenterEnd
        TextAlign.Center -> Alignment.Center
        else -> Alignment.CenterStart
    }
    val cellBg = if (highlightViolation)
        (if (isDark) Color(0xFF7F1D1D).copy(alpha = 0.28f) else Color(0xFFFFE4E6))
    else Color.Transparent
    Box(
        modifier = Modifier
            .width(width)
            .background(cellBg)
            .border(1.dp, DS.border(isDark).copy(alpha = 0.25f))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = contentAlignment,
    ) {
        // The text fills the cell width so that textAlign takes effect inside it. Being limited to
        // one line, any text wider than the measured column is clipped rather than wrapped.
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = DS.textPrimary(isDark),
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
            textAlign = textAlign,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
