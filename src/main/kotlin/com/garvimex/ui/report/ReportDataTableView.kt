/*
 * Renders a report's data table as a sortable header row over a lazily scrolled body.
 * ReportDataTable builds one ReportTableHeaderCell for the row number, one for the time and one
 * per channel. Each cell gets its key, the direction sortDirectionFor returns for that key, and
 * onToggleSort. Sort state lives with the caller: a click only reports the key, and a cell changes
 * its look when the caller passes a new direction on a later composition. Body rows come from
 * ReportDataTableItemContent inside a LazyColumn, and a scrollbar reads the same list state.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.reports.HazardThreshold
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar

/**
 * Draws one sortable header cell that keeps no sort state of its own. A null sortDirection means
 * the column is unsorted. Any non-null value marks it active and adds a direction badge. A click
 * hands key back through onToggleSort.
 */
@Composable
fun ReportTableHeaderCell(
    text: String,
    key: String,
    sortDirection: Int?,
    widthModifier: Modifier,
    onToggleSort: (String) -> Unit,
    color: Color = Color.White,
) {
    // The interaction source is remembered so hover tracking survives recomposition; hoverable
    // feeds it and collectIsHoveredAsState reads from it.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Only null counts as unsorted, so 0, 1 and -1 all make the cell active.
    val active = sortDirection != null
    // An active sort takes priority over hover, so a sorted column keeps its highlight while the
    // pointer is over it.
    val bg = when {
        active -> Color.White.copy(alpha = 0.16f)
        hovered -> Color.White.copy(alpha = 0.1f)
        else -> Color.Transparent
    }
    val border = when {
        active -> Color.White.copy(alpha = 0.35f)
        hovered -> Color.White.copy(alpha = 0.24f)
        else -> Color.Transparent
    }
    // Clip comes first so the fill and the click ripple stay inside the chip shape. Padding comes
    // last so it sits inside the border and the click area. The click lambda is remembered on key
    // and onToggleSort, so the same instance is reused while both are unchanged.
    Row(
        modifier =
            widthModifier
                .clip(Radius.chipShape)
                .background(bg, Radius.chipShape)
                .border(1.dp, border, Radius.chipShape)
                .hoverable(interaction)
                .clickable(onClick = remember(key, onToggleSort) { { onToggleSort(key) } })
                .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight without fill lets a long label shrink and ellipsize on one line, so the badge
        // still fits in a narrow column.
        Text(
            text = text,
            color = color,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.labelSmall,
        )
        if (active) {
            // Up arrow for direction 1, down arrow for any other direction
            val mark =
                when (sortDirection) {
                    1 -> "▴"
                    else -> "▾"
                }
            // A small tinted badge holds the arrow so it stands apart from the label text.
            Box(
                modifier =
                    Modifier
                        .background(Color.White.copy(alpha = 0.22f), Radius.microShape)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = mark,
                    color = color,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Shows rows under a header of number, time and one column per channel. rawChannelIndexes maps a
 * channel's display position to the index used for its unit. A null list, or a position past its
 * end, falls back to the position itself. For example, with [2, 5] and three channels, position 1
 * uses index 5 and position 2 uses 2.
 */
@Composable
fun ReportDataTable(
    rows: List<ReportDataTableRow>,
    channels: List<DeviceChannel>,
    thresholds: List<HazardThreshold>,
    deviceType: DeviceType,
    rawChannelIndexes: List<Int>? = channels.indices.toList(),
    sortDirectionFor: (String) -> Int?,
    onToggleSort: (String) -> Unit,
    is2PT: Boolean = false,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // Held outside the empty/non-empty branch so the scroll position and the scrollbar share one
    // state.
    val tableListState = rememberLazyListState()
    // The language is read here and passed to displayChannelUnit, so the unit labels are looked up
    // for the current language.
    val appLang = LocalAppLanguage.current
    AppCard(isDark, modifier.clip(Radius.cardShape), 0.dp) {
        Column(Modifier.fillMaxSize()) {
            // The header background colour switches on isDark, and it spans the full card width.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color(if (isDark) 0xFF1E3A5F else 0xFF1F3F6F))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These widths and the 14.dp horizontal padding must match the body row: 48.dp for
                // the number, weight 1.6 for the time and weight 1 per channel. Otherwise headers
                // drift from their columns.
                ReportTableHeaderCell(t(TrKey.DATA_COL_NO), "no", sortDirectionFor("no"), Modifier.width(48.dp), onToggleSort)
                // The time column takes weight 1.6 against 1 for each channel, so with two
                // channels it gets 1.6 of 3.6 of the width left after the number column.
                ReportTableHeaderCell(t(TrKey.DATA_COL_TIME), "time", sortDirectionFor("time"), Modifier.weight(1.6f), onToggleSort)
                channels.forEachIndexed { ci, ch ->
                    val idx = rawChannelIndexes?.getOrNull(ci) ?: ci
                    // The unit is looked up by the raw index idx, while the column label uses this
                    // channel's chName.
                    val u = displayChannelUnit(deviceType, idx, appLang)
                    // The sort key uses the display position, not the raw channel index, so it
                    // matches whatever sortDirectionFor and onToggleSort key rows by.
                    ReportTableHeaderCell(
                        "${ch.chName} ($u)",
                        "ch:$ci",
                        sortDirectionFor("ch:$ci"),
                        Modifier.weight(1f),
                        onToggleSort,
                    )
                }
            }
            // A weight of 1 gives the body all height left under the header, so the list scrolls
            // inside the card instead of growing it.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(DS.surface(isDark)),
                contentAlignment = Alignment.TopStart,
            ) {
                // With no rows only the hint is shown, and no scrollbar is drawn.
                if (rows.isEmpty()) {
                    // The hint is centred in the empty body with 24.dp padding so it stays clear
                    // of the card edges.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The first line states that no rows fall in the interval; the second,
                            // smaller and at 72% of the muted colour, follows as a hint.
                            Text(
                                t(TrKey.REPORT_NO_ROWS_IN_INTERVAL),
                                color = DS.textMuted(isDark),
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                t(TrKey.REPORT_TABLE_EMPTY_HINT),
                                color = DS.textMuted(isDark).copy(alpha = 0.72f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                } else {
                    // The body receives rawChannelIndexes, or all channel indices when it is null.
                    // That gives each column the same index the header used for its unit.
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = tableListState,
                    ) {
                        // Row body: ReportDataTableItemContent, called from a composable lambda (a class
                        // cannot stand in for one); rows are keyed by their number.
                        val rowContent = ReportDataTableItemContent(rows, channels, isDark, thresholds, is2PT, deviceType, rawChannelIndexes ?: channels.indices.toList())
                        // The key lambda returns each row's rowNo, so rows keep their identity
                        // when a new sort reorders them. LazyColumn needs unique keys, so two rows
                        // with the same rowNo cannot be shown together.
                        items(
                            rows.size,
                            ReportDataTableItemKey({ _, item -> (item as ReportDataTableRow).rowNo }, rows),
                            ReportDataTableContentType(rows),
                        ) { rowContent(this, it) }
                    }
                    // Drawn over the right edge of the Box and bound to the same list state, so it
                    // tracks the LazyColumn.
                    PlatformVerticalScrollbar(
                        Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight(),
                        tableListState,
                    )
                }
            }
        }
    }
}
