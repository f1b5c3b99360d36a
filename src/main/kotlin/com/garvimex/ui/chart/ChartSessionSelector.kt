/*
 * Renders a chart's session picker: a clickable trigger row that sums up the current selection
 * and, when expanded, a popup that lists every catalog session with a checkbox. On each
 * recomposition the catalog sessions are matched by equality against the chart's loaded sessions,
 * so each row carries a catalog index, a local index into state.data.sessions (or -1) and a
 * measurements flag. The selection itself lives in ChartState as local indices. The picker changes
 * it, calls autoZoom, and then reports the resulting catalog indices through
 * onCatalogSelectionChanged. Rows without measurements never toggle: they ask the caller to load
 * them by catalog index through onRequestLoadIdx and close the popup.
 */
package com.garvimex.ui.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garvimex.ChartState
import com.garvimex.TrKey
import com.garvimex.catalogIndicesFromChartSelection
import com.garvimex.device.data.SessionInfo
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.Radius
import com.garvimex.ui.sessions.sessionPickerDateTimeRangeLoc
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_calendar
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.jetbrains.compose.resources.painterResource

/**
 * Перемикач сеансів для графіка.
 *
 * Компактний режим: коли обрано рівно 1 сеанс — показуємо лише "Сеанс N".
 *
 * [catalogSessions] — повний список з каталогу.
 * [state.data.sessions] — підмножина вже завантажених; [ChartState.selectedSessionIndexes] — локальні індекси.
 * [onCatalogSelectionChanged] — після змін чекбоксів/«всі»/«скинути».
 */
@Composable
fun ChartSessionSelector(
    state: ChartState,
    catalogSessions: List<SessionInfo>,
    onRequestLoadIdx: (Int) -> Unit,
    onCatalogSelectionChanged: (Set<Int>) -> Unit = {},
    isDark: Boolean,
    notLoadedLabel: String,
    compactMode: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Loaded sessions, in the chart's own order; positions in this list are the "local indices"
    // that ChartState.selectedSessionIndexes holds.
    val loaded = state.data.sessions
    // Popup visibility; it is toggled by the trigger row and reset by dismissal or by a load
    // request.
    var expanded by remember { mutableStateOf(false) }

    // Матчинг: для кожного сеансу з catalog — чи є його локальний індекс + чи вже завантажено.
    val catalogRows = remember(catalogSessions, state.data) {
        catalogSessions.mapIndexed { catalogIndex, s ->
            val localIndex = loaded.indexOfFirst { it == s }
            // indexOfFirst gives -1 when the session is not among the loaded ones, and two equal
            // catalog entries both resolve to the first matching local index.
            ChartSessionCatalogRow(catalogIndex, s, localIndex, state.data.hasMeasurements(s))
        }
    }
    // Local indices that can actually be selected, listed in catalog order; rows with localIndex
    // -1 or without measurements are dropped, e.g. loaded sessions at local 0 and 2 give [0, 2].
    val loadedLocalIndices = remember(catalogRows) {
        catalogRows.filter { it.hasMeasurements && it.localIndex >= 0 }.map { it.localIndex }
    }
    // Snapshot of the current selection as a set; it is used both for the remember keys below and
    // for membership checks in every row.
    val selectedSet = state.selectedSessionIndexes.toSet()
    // Counts only selected indices that belong to loaded catalog rows, so a stale selected index
    // with no matching catalog row does not inflate the label count.
    val selectedLoadedCount = remember(selectedSet, loadedLocalIndices) {
        loadedLocalIndices.count { it in selectedSet }
    }
    val anyMeasurementsLoaded = loadedLocalIndices.isNotEmpty()
    // First loaded and selected row in catalog order; the trigger needs it to name the session
    // when exactly one is selected.
    val firstSelectedLoaded = remember(selectedSet, catalogRows) {
        catalogRows.firstOrNull { row ->
            row.hasMeasurements && row.localIndex in selectedSet
        }
    }
    // Needed to turn the 4dp gap into pixels for the popup's IntOffset.
    val density = LocalDensity.current
    // Vertical offset of the dropdown row below the trigger. Measured via
    // onGloballyPositioned on the trigger row; used by Popup as the y-shift.
    var menuOffsetY by remember { mutableIntStateOf(0) }

    // Built once per composition; dates are rendered as day.month.year in the device's default
    // time zone.
    val datFmt = remember {
        DateTimeFormatter.ofPattern("dd.MM.yyyy")
            .withZone(ZoneId.systemDefault())
    }

    // The Box is the Popup's anchor, so TopStart alignment plus menuOffsetY places the list under
    // the trigger's left edge.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Trigger (the clickable row).
        Row(
            modifier = Modifier
                .onGloballyPositioned { coords ->
                    // Place the popup directly below the trigger with a 4dp gap.
                    menuOffsetY = coords.size.height + with(density) { 4.dp.roundToPx() }
                }
                .clip(Radius.cardShape)
                .border(1.5.dp, if (expanded) DS.blue600 else DS.border(isDark), Radius.cardShape)
                .background(DS.surface(isDark), Radius.cardShape)
                .clickable { expanded = !expanded }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon tint and the border colour both switch to blue while the popup is open.
            Icon(
                painter = painterResource(Res.drawable.ic_calendar),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (expanded) DS.blue600 else DS.textMuted(isDark),
            )
            // Branch order matters: the "load data" prompt wins whenever nothing is loaded, even
            // if stale indices are still selected; the empty title comes next, then the
            // single-session label, then the count.
            when {
                !anyMeasurementsLoaded -> {
                    Text(
                        t(TrKey.CHART_LOAD_DATA),
                        style = MaterialTheme.typography.bodyMedium,
                        color = DS.textMuted(isDark),
                    )
                }
                selectedLoadedCount == 0 -> {
                    Text(
                        t(TrKey.CHART_EMPTY_SESSIONS_TITLE),
                        style = MaterialTheme.typography.bodyMedium,
                        color = DS.textMuted(isDark),
                    )
                }
                // The null check also smart-casts firstSelectedLoaded for the lines below; with a
                // count of 1 the row is normally found.
                selectedLoadedCount == 1 && firstSelectedLoaded != null -> {
                    // Numbering is 1-based by catalog position: catalogIndex 2 shows as session 3,
                    // whatever its local index is.
                    val no = firstSelectedLoaded.catalogIndex + 1
                    val s1 = firstSelectedLoaded.session
                    // The compact form omits the start date; the full form passes the number and
                    // the formatted startDateTime to the date template.
                    if (compactMode) {
                        Text(
                            t(TrKey.CHART_SESSION_LABEL_FMT, no),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = DS.textPrimary(isDark),
                        )
                    } else {
                        Text(
                            t(
                                TrKey.CHART_SESSION_LABEL_DATE_FMT,
                                no,
                                datFmt.format(s1.startDateTime),
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = DS.textPrimary(isDark),
                        )
                    }
                }
                else -> {
                    // Two or more selected loaded sessions show only their count, e.g. 3.
                    Text(
                        t(TrKey.CHART_SESSIONS_SELECTED_FMT, selectedLoadedCount),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = DS.textPrimary(isDark),
                    )
                }
            }
            // The arrow glyph mirrors expanded and gives no separate click target; the whole row
            // toggles.
            Text(
                if (expanded) "▲" else "▼",
                fontSize = 10.sp,
                color = DS.textMuted(isDark),
            )
        }

        // Popup overlay (renders in its own window, anchored to the parent Box).
        if (expanded) {
            // With focusable set to true the popup takes focus and receives dismiss requests, and
            // onDismissRequest collapses it.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, menuOffsetY),
                onDismissRequest = { expanded = false },
                properties = PopupProperties(
                    focusable = true,
                ),
            ) {
                // Width is held between 360dp and 520dp, so the menu can be wider than the trigger
                // it hangs from.
                Column(
                    modifier = Modifier
                        .widthIn(min = 360.dp, max = 520.dp)
                        .background(DS.surface(isDark), RoundedCornerShape(10.dp))
                        .border(1.dp, DS.border(isDark), RoundedCornerShape(10.dp)),
                ) {
                    // Header — панель дій у шапці, на один рядок
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                DS.container(isDark),
                                RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
                            )
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The header counts every catalog session, loaded or not; weight(1f)
                        // pushes both buttons to the right edge.
                        Text(
                            t(TrKey.CHART_SESSIONS_HEADER_FMT, catalogSessions.size),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = DS.textMuted(isDark),
                            letterSpacing = 0.5.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // "Select all" replaces the selection with every loaded local index, not
                        // the whole catalog; the state is changed before
                        // catalogIndicesFromChartSelection runs, so the callback sees the new
                        // selection.
                        TextButton(
                            onClick = {
                                state.selectedSessionIndexes.clear()
                                state.selectedSessionIndexes.addAll(loadedLocalIndices)
                                state.autoZoom()
                                onCatalogSelectionChanged(
                                    catalogIndicesFromChartSelection(state, catalogSessions),
                                )
                            },
                            enabled = loadedLocalIndices.isNotEmpty(),
                        ) { Text(t(TrKey.SELECT_ALL)) }
                        // Reset is always enabled; it goes through the ChartState method, while
                        // "select all" edits the list directly.
                        TextButton(
                            onClick = {
                                state.clearSessionSelection()
                                onCatalogSelectionChanged(
                                    catalogIndicesFromChartSelection(state, catalogSessions),
                                )
                            },
                        ) { Text(t(TrKey.RESET_ALL)) }
                    }

                    // Список сеансів.
                    val listScroll = rememberScrollState()
                    // The list is capped at 360dp tall and scrolls beyond that, so long catalogs
                    // do not stretch the popup off screen.
                    Column(
                        modifier = Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(listScroll),
                    ) {
                        // One row per catalog session in catalog order, including sessions that
                        // have not been loaded.
                        catalogRows.forEach { row ->
                            // Сеанс "checked" лише якщо він вже завантажений ТА вибраний.
                            val isChecked = row.hasMeasurements && row.localIndex in selectedSet

                            // The tinted background reuses the same isChecked test as the
                            // checkbox, so both always agree.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (isChecked) DS.blue600.copy(alpha = 0.08f) else Color.Transparent,
                                    )
                                    .clickable {
                                        // The row click and the checkbox callback repeat the same
                                        // branch; a change to one must be mirrored in the other.
                                        if (row.hasMeasurements) {
                                            // Selection is stored by local index; the catalog
                                            // index is only recovered afterwards through
                                            // catalogIndicesFromChartSelection.
                                            state.toggleSessionSelection(row.localIndex)
                                            state.autoZoom()
                                            onCatalogSelectionChanged(
                                                catalogIndicesFromChartSelection(state, catalogSessions),
                                            )
                                        } else {
                                            // An unloaded row passes its catalog index, since it
                                            // has no local index yet, and the popup closes while
                                            // the load is pending.
                                            onRequestLoadIdx(row.catalogIndex)
                                            expanded = false
                                        }
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The checkbox is disabled for unloaded rows, so loading those
                                // sessions is reached through the row click.
                                DsCheckbox(
                                    checked  = isChecked,
                                    onCheckedChange = {
                                        if (row.hasMeasurements) {
                                            state.toggleSessionSelection(row.localIndex)
                                            state.autoZoom()
                                            onCatalogSelectionChanged(
                                                catalogIndicesFromChartSelection(state, catalogSessions),
                                            )
                                        } else {
                                            onRequestLoadIdx(row.catalogIndex)
                                            expanded = false
                                        }
                                    },
                                    enabled  = row.hasMeasurements,
                                    isDark   = isDark,
                                    modifier = Modifier.size(20.dp),
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    // Unloaded rows append notLoadedLabel after a middle dot, e.g.
                                    // "Session 4 · " followed by that label.
                                    Text(
                                        buildString {
                                            append(t(TrKey.CHART_SESSION_LABEL_FMT, row.catalogIndex + 1))
                                            if (!row.hasMeasurements) append(" · ").append(notLoadedLabel)
                                        },
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold,
                                        color = when {
                                            // Colour precedence: a checked row is blue, a loaded
                                            // row uses the primary text colour, and anything else
                                            // is muted.
                                            isChecked -> DS.blue600
                                            row.hasMeasurements -> DS.textPrimary(isDark)
                                            else -> DS.textMuted(isDark)
                                        },
                                    )
                                    // The session's date-time range is shown for every row,
                                    // whether it is loaded or not.
                                    Text(
                                        sessionPickerDateTimeRangeLoc(row.session),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = DS.textMuted(isDark),
                                    )
                                    // The extra hint line appears only for sessions that have no
                                    // measurements loaded.
                                    if (!row.hasMeasurements) {
                                        Text(
                                            t(TrKey.DATA_NOT_LOADED_HINT),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = DS.textMuted(isDark).copy(alpha = 0.85f),
                                        )
                                    }
                                }
                                // The catalog metadata is shown even for unloaded sessions:
                                // measuresCount with its short unit, then period with its short
                                // unit.
                                Text(
                                    "${row.session.measuresCount} ${t(TrKey.DATA_MEAS_SHORT)} · ${row.session.period} ${t(TrKey.DATA_SEC_SHORT)}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = DS.textMuted(isDark),
                                )
                            }
                            // Тонкий divider між сеансами (крім останнього).
                            if (row.catalogIndex < catalogSessions.lastIndex) {
                                // catalogIndex equals the row's position, so comparing it with
                                // lastIndex skips only the final row; with 3 sessions, rows 0 and
                                // 1 get a divider.
                                HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.5f))
                            }
                        }
                    }
                }
            }
        }
    }
}
