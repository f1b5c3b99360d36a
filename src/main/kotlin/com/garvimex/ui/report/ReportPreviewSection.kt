/*
 * Renders the report preview pane: a header with the logger clock and two buttons that ask the
 * instrument for sessions, two session picker dialogs, and a body that shows a loading card, the
 * report, or an empty state. The caller owns almost all state: the two selection lists, both
 * dialog flags, sort state and every applied filter. This code mutates the two lists directly and
 * reports everything else through callbacks. The load picker chooses device sessions to fetch. The
 * filter picker chooses which loaded sessions the report covers and passes that set to
 * onReportFilterConfirmLoad before calling onSyncIntervalToReportSessions. In the data branch, the
 * only local state is the selected tab and the tab menu flag, and a hazard flag can force the
 * violations tab.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.ui.sessions.SessionPickerDialog
import com.garvimex.ui.sessions.SessionPickerFooterStyle
import com.garvimex.ui.sessions.sessionPickerRowLabelsLoc
import com.garvimex.ui.sessions.sessionPickerSubtitleLoc
import com.garvimex.ui.shell.LoadingProgressCard
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_report
import java.time.Instant
import org.jetbrains.compose.resources.painterResource

/**
 * Report preview: header (logger time, sessions, load), stats, tabs, last file path.
 */
@Composable
fun ReportPreviewSection(
    isDark: Boolean,
    appLang: AppLanguage,
    manager: DeviceGateway,
    data: DeviceData?,
    isLoading: Boolean,
    loadingProg: LoadingProgress,
    deviceTime: Instant?,
    availableSessions: List<SessionInfo>,
    cachedRows: List<DataRow>,
    isComputingRows: Boolean,
    channelRawIndexes: List<Int>,
    appliedChannelFilters: List<ChannelFilter>,
    appliedChannelSelected: List<Boolean>,
    appliedSessionIndexes: Set<Int>?,
    appliedTimeFilterEnabled: Boolean,
    appliedTimeFrom: String,
    appliedTimeTo: String,
    selectedSessionIndexes: MutableList<Int>,
    reportFilterSessionIndexes: MutableList<Int>,
    showSessionPicker: Boolean,
    onShowSessionPickerChange: (Boolean) -> Unit,
    showReportFilterSessionPicker: Boolean,
    onShowReportFilterSessionPickerChange: (Boolean) -> Unit,
    reportTableSortState: ReportDataTableSortState?,
    onReportTableSortStateChange: (ReportDataTableSortState?) -> Unit,
    onIncludeViolationsChange: (Boolean) -> Unit,
    onSyncIntervalToReportSessions: () -> Unit,
    onReportFilterConfirmLoad: (Set<Int>) -> Unit,
    lastFilePath: String?,
    modifier: Modifier = Modifier,
) {
    // fillMaxHeight gives this column a bounded height, which the tab card further down needs so
    // its weight(1f) can take whatever height the header, stats card and path row leave.
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // SpaceBetween puts the title block at the start and the button row at the end, with any
        // spare width between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title and the logger time line are stacked with a 2dp gap so they read as one
            // header block.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Only the dark theme switches the title to plain white; the light theme uses the
                // design system's primary text colour.
                Text(
                    t(TrKey.REPORT_DEVICE_DATA),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = if (isDark) Color.White else DS.textPrimaryLight,
                )
                // Without a known device time the label shows a dash instead of being hidden.
                Text(
                    "${t(TrKey.REPORT_LOGGER_TIME_PREFIX)}: ${deviceTime?.let { dateTimeString(it) } ?: "—"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                )
            }
            // Horizontal scroll keeps both buttons reachable when the header is too narrow to fit
            // them beside the title.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // The button only asks the caller to show the dialog; the dialog appears once the
                // caller passes showSessionPicker back as true.
                SecondaryButton(t(TrKey.CHART_SESSIONS_BTN), {
                    onShowSessionPickerChange(true)
                    // The session list is only requested when none is cached. Opening the picker
                    // again reuses the cached list, and the dialog's refresh action forces a new
                    // request.
                    if (availableSessions.isEmpty()) manager.instrument.getSessions(false)
                }, isDark)
                // This button skips the dialog and loads straight from the current selection, with
                // the same two call shapes as the dialog's confirm action.
                SecondaryButton(t(TrKey.CHART_LOAD_DATA), {
                    // An empty selection uses the single-argument call rather than passing an
                    // empty set.
                    val sel = selectedSessionIndexes.toSet()
                    // Example: a selection of [2, 0] becomes the set {0, 2} and goes to the
                    // two-argument call, while an empty list uses the one-argument call.
                    if (sel.isEmpty()) manager.instrument.getSessions(true)
                    else manager.instrument.getSessions(true, sel)
                }, isDark)
            }
        }

        if (showSessionPicker) {
            // The dialog gets a set snapshot for checkmarks, while the count text reads the live
            // list size. Toggles mutate the list, which recomposes this block and rebuilds the
            // snapshot.
            val sel = selectedSessionIndexes.toSet()
            // Toggling uses remove(idx), which removes by value because Kotlin names positional
            // removal removeAt, so index 5 is taken out wherever it sits in the list. Select all
            // clears the list before adding every index, so an index is never listed twice.
            // Confirm copies the selection before closing the dialog. The label for an empty
            // selection comes from DATA_LOAD_ALL, which pairs with confirm calling
            // getSessions(true) with no set. Each row title uses only the first element of the
            // pair from sessionPickerRowLabelsLoc.
            SessionPickerDialog(
                isDark = isDark,
                sessions = availableSessions,
                selectedIndexes = sel,
                title = t(TrKey.REPORT_DIALOG_LOAD_TITLE),
                emptyMessage = t(TrKey.DATA_SESSIONS_EMPTY),
                selectAllLabel = t(TrKey.DATA_SELECT_ALL),
                clearSelectionLabel = t(TrKey.DATA_DESELECT),
                refreshListLabel = t(TrKey.DATA_REFRESH_LIST),
                cancelLabel = t(TrKey.SETTINGS_CANCEL),
                confirmLabel = t(TrKey.DATA_LOAD_SELECTED),
                confirmLabelWhenNoneSelected = t(TrKey.DATA_LOAD_ALL),
                selectedFooterText = t(TrKey.DATA_SELECTED_COUNT, selectedSessionIndexes.size),
                sessionTitle = { idx, s -> sessionPickerRowLabelsLoc(idx, s).first },
                sessionSubtitle = { s -> sessionPickerSubtitleLoc(s) },
                footerStyle = SessionPickerFooterStyle.LoadSelected,
                onToggleIndex = { idx ->
                    if (selectedSessionIndexes.contains(idx)) selectedSessionIndexes.remove(idx)
                    else selectedSessionIndexes.add(idx)
                },
                onSelectAll = {
                    selectedSessionIndexes.clear()
                    selectedSessionIndexes.addAll(availableSessions.indices.toList())
                },
                onClearSelection = { selectedSessionIndexes.clear() },
                onRefreshList = { manager.instrument.getSessions(false, forceRefresh = true) },
                onCancel = { onShowSessionPickerChange(false) },
                onConfirm = {
                    val pick = selectedSessionIndexes.toSet()
                    onShowSessionPickerChange(false)
                    if (pick.isEmpty()) manager.instrument.getSessions(true)
                    else manager.instrument.getSessions(true, pick)
                },
            )
        }

        if (showReportFilterSessionPicker) {
            // This picker lists the sessions already in the loaded data, not availableSessions.
            // Its indexes point into data.sessions, which is the list sessionsInReport maps them
            // against.
            val sessions = data?.sessions ?: emptyList()
            // As in the load picker, checkmarks read this snapshot while the footer count reads
            // the live list size.
            val sel = reportFilterSessionIndexes.toSet()
            // This dialog differs from the load picker in four ways. It passes no label for an
            // empty selection, its refresh action does nothing, and select all adds the IntRange
            // of indices directly. On confirm it closes first, then hands over the selected set,
            // possibly empty, and only then asks the caller to sync the interval, so that sync
            // runs after the new selection has been reported.
            SessionPickerDialog(
                isDark = isDark,
                sessions = sessions,
                selectedIndexes = sel,
                title = t(TrKey.REPORT_DIALOG_FILTER_TITLE),
                emptyMessage = t(TrKey.DATA_SESSIONS_EMPTY),
                selectAllLabel = t(TrKey.DATA_SELECT_ALL),
                clearSelectionLabel = t(TrKey.DATA_DESELECT),
                refreshListLabel = t(TrKey.DATA_REFRESH_LIST),
                cancelLabel = t(TrKey.SETTINGS_CANCEL),
                confirmLabel = t(TrKey.COMMON_APPLY),
                confirmLabelWhenNoneSelected = null,
                selectedFooterText = t(TrKey.DATA_SELECTED_COUNT, reportFilterSessionIndexes.size),
                sessionTitle = { idx, s -> sessionPickerRowLabelsLoc(idx, s).first },
                sessionSubtitle = { s -> sessionPickerSubtitleLoc(s) },
                footerStyle = SessionPickerFooterStyle.LoadSelected,
                onToggleIndex = { idx ->
                    if (reportFilterSessionIndexes.contains(idx)) reportFilterSessionIndexes.remove(idx)
                    else reportFilterSessionIndexes.add(idx)
                },
                onSelectAll = {
                    reportFilterSessionIndexes.clear()
                    reportFilterSessionIndexes.addAll(sessions.indices)
                },
                onClearSelection = { reportFilterSessionIndexes.clear() },
                onRefreshList = { },
                onCancel = { onShowReportFilterSessionPickerChange(false) },
                onConfirm = {
                    onShowReportFilterSessionPickerChange(false)
                    onReportFilterConfirmLoad(reportFilterSessionIndexes.toSet())
                    onSyncIntervalToReportSessions()
                },
            )
        }

        when {
            // Loading is checked first, so the progress card replaces the whole preview even when
            // older data is present.
            isLoading -> LoadingProgressCard(loadingProg, isDark)
            // Data with zero sessions falls through to the empty-state card, so the branch below
            // can rely on at least one session.
            data != null && data.sessions.isNotEmpty() -> {
                // Null applied indexes mean every session. Otherwise indexes are sorted, so
                // sessions keep their stored order, and indexes past the end are dropped by
                // getOrNull. If nothing is left, all sessions are used. Example: with 3 sessions,
                // {2, 0} gives [s0, s2], and {7} or an empty set gives all three.
                val sessionsInReport = remember(data.sessions, appliedSessionIndexes) {
                    // remember recomputes the list only when data.sessions or
                    // appliedSessionIndexes change by equality. Other recompositions, such as a
                    // tab switch or a loading tick, reuse the last list.
                    data.sessions.let { all ->
                        appliedSessionIndexes?.sorted()?.mapNotNull { all.getOrNull(it) }?.ifEmpty { all } ?: all
                    }
                }
                // This card summarises only sessionsInReport, so changing the session filter
                // changes every chip here even while cachedRows is still being recomputed.
                AppCard(isDark, Modifier.fillMaxWidth()) {
                    // Totals cover only the sessions in the report. The range is the earliest
                    // start to the latest end, even across gaps. Example: sessions 09:00–09:30 and
                    // 10:00–11:00 show 09:00 to 11:00.
                    val totalMeasures = sessionsInReport.sumOf { it.measuresCount }
                    // The earliest start and the latest end are found independently and may come
                    // from different sessions.
                    val minStart = sessionsInReport.minOfOrNull { it.startDateTime }
                    val maxEnd = sessionsInReport.maxOfOrNull { it.endDateTime }
                    val rangeStart = minStart?.let { fullDateTimeString(it) } ?: "—"
                    val rangeEnd = maxEnd?.let { fullDateTimeString(it) } ?: "—"
                    // height(IntrinsicSize.Min) measures the row at the tallest chip's minimum
                    // intrinsic height, so every chip shares one bounded height instead of each
                    // sizing itself.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min),
                    ) {
                        // The weights 1, 1.15, 2.25 and 2.25 add up to 6.65. After the three 12dp
                        // gaps, the sessions chip gets about 15% of the width, the measures chip
                        // about 17%, and each date chip about 34%, which leaves room for the full
                        // date-time strings.
                        ReportStatChip(
                            title = t(TrKey.REPORT_STAT_SESSIONS),
                            value = sessionsInReport.size.toString(),
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                        // The measure total is the sum of measuresCount over the included
                        // sessions, so with the session filter on, a 120-measure session and an
                        // 80-measure session show 200.
                        ReportStatChip(
                            title = t(TrKey.REPORT_STAT_MEASURES),
                            value = totalMeasures.toString(),
                            isDark = isDark,
                            modifier = Modifier.weight(1.15f),
                        )
                        // The start and end chips use fullDateTimeString, whereas the header's
                        // logger time uses the shorter dateTimeString.
                        ReportStatChip(
                            title = t(TrKey.DATA_META_START),
                            value = rangeStart,
                            isDark = isDark,
                            modifier = Modifier.weight(2.25f),
                        )
                        ReportStatChip(
                            title = t(TrKey.DATA_META_END),
                            value = rangeEnd,
                            isDark = isDark,
                            modifier = Modifier.weight(2.25f),
                        )
                    }
                }
                // The labels are built with t on each recomposition, so they follow the current
                // language. Their positions 0 to 4 are the indexes that selectedTab and the when
                // below use.
                val reportTabs = listOf(
                    t(TrKey.REPORT_TAB_STATISTICS),
                    t(TrKey.REPORT_TAB_CHART),
                    t(TrKey.REPORT_TAB_DATA_TABLE),
                    t(TrKey.REPORT_TAB_VIOLATIONS),
                    t(TrKey.REPORT_TAB_SESSIONS),
                )
                // This state lives inside the data branch. When loading starts or the data goes
                // away, it leaves composition, so the tab resets to statistics (0) on return.
                var selectedTab by remember { mutableStateOf(0) }
                // The menu flag belongs to ReportTabStrip's overflow menu. It is local to this
                // branch, so like selectedTab it resets to closed whenever the branch leaves
                // composition.
                var reportTabMenuExpanded by remember { mutableStateOf(false) }
                // collectAsState without an initial value is the StateFlow overload, so the
                // current value is read on first composition. A request raised while loading was
                // showing is still acted on once this branch returns.
                val focusViolationsFromService by manager.hazard.reportFocusViolationsTab.collectAsState()
                // The effect reruns only when the collected flag changes value. Consuming it after
                // switching lets a later request flip it to true again and re-fire. The rerun on
                // the false value does nothing.
                LaunchedEffect(focusViolationsFromService) {
                    if (focusViolationsFromService) {
                        // Index 3 must stay the violations tab in reportTabs and in the when
                        // below.
                        selectedTab = 3
                        // Jumping to the violations tab also asks the caller to turn violation
                        // inclusion on, so the tab has violation data to show.
                        onIncludeViolationsChange(true)
                        // The flag is consumed last, after the tab and the inclusion flag are set,
                        // so a request is never cleared before it has been acted on.
                        manager.hazard.consumeReportViolationsTabFocus()
                    }
                }
                // If data already exists, do not show a second full-screen loader.
                // Only show compact "Processing..." above the first page of the current tab.

                AppCard(isDark, Modifier.fillMaxWidth().weight(1f)) {
                    // The strip reports a chosen index through onTabSelected, which writes
                    // selectedTab and picks the case in the when below on the next recomposition.
                    ReportTabStrip(
                        tabs = reportTabs,
                        selectedTab = selectedTab,
                        onTabSelected = { selectedTab = it },
                        isDark = isDark,
                        menuExpanded = reportTabMenuExpanded,
                        onMenuExpandedChange = { reportTabMenuExpanded = it },
                    )
                    // This spacer keeps a fixed 10dp gap between the strip and either the
                    // processing line or the tab content.
                    Spacer(Modifier.height(10.dp))
                    // The indicator sits above the tab content instead of replacing it, so the
                    // current tab keeps showing cachedRows while rows are recomputed.
                    if (isComputingRows) {
                        // The box spans the full width and centres the spinner row in it, with
                        // 12dp of vertical padding so the line does not touch the strip or the
                        // content.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The small 20dp spinner with a 2dp stroke keeps the processing
                                // line compact above content that is still visible.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = DS.blue600,
                                    strokeWidth = 2.dp,
                                )
                                Text(
                                    t(TrKey.REPORT_PROCESSING),
                                    color = DS.textMuted(isDark),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    // Indexes follow the order of reportTabs, so reordering labels means
                    // reordering these cases too.
                    when (selectedTab) {
                        0 -> {
                            // Statistics is the only tab that receives sessionsInReport, along
                            // with the raw applied filters and manager.device. This lets it use
                            // the same session subset as the stats card above.
                            ReportStatisticsView(
                                data = data,
                                cachedRows = cachedRows,
                                sessionsInReport = sessionsInReport,
                                appliedChannelFilters = appliedChannelFilters,
                                appliedChannelSelected = appliedChannelSelected,
                                channelRawIndexes = channelRawIndexes,
                                appliedSessionIndexes = appliedSessionIndexes,
                                appliedTimeFilterEnabled = appliedTimeFilterEnabled,
                                appliedTimeFrom = appliedTimeFrom,
                                appliedTimeTo = appliedTimeTo,
                                device = manager.device,
                                appLang = appLang,
                                isDark = isDark,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        1 -> {
                            // The chart tab receives no session set at all. It draws from
                            // cachedRows and the channel filters only, so session and time
                            // filtering must already be reflected in those rows.
                            ReportChartTabView(
                                data = data,
                                cachedRows = cachedRows,
                                appliedChannelFilters = appliedChannelFilters,
                                appliedChannelSelected = appliedChannelSelected,
                                channelRawIndexes = channelRawIndexes,
                                appLang = appLang,
                                isDark = isDark,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        2 -> {
                            // The caller owns the sort state. Each header click passes the current
                            // state and the clicked key to toggleReportTableSort and sends the
                            // result back through the callback, which may be null, so the table
                            // shows the new order only after the caller stores it.
                            ReportDataTableTabView(
                                data = data,
                                cachedRows = cachedRows,
                                appliedChannelFilters = appliedChannelFilters,
                                appliedChannelSelected = appliedChannelSelected,
                                channelRawIndexes = channelRawIndexes,
                                reportTableSortState = reportTableSortState,
                                onToggleSort = { key ->
                                    onReportTableSortStateChange(
                                        toggleReportTableSort(reportTableSortState, key),
                                    )
                                },
                                isDark = isDark,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        3 -> {
                            // The same applied values are passed under this view's own parameter
                            // names: appliedSessionIndexes becomes selectedSessionIndexes and
                            // cachedRows becomes precomputedRows.
                            ReportViolationsView(
                                data = data,
                                isDark = isDark,
                                filters = appliedChannelFilters,
                                channelSelected = appliedChannelSelected,
                                selectedSessionIndexes = appliedSessionIndexes,
                                timeFilterEnabled = appliedTimeFilterEnabled,
                                timeFrom = appliedTimeFrom,
                                timeTo = appliedTimeTo,
                                precomputedRows = cachedRows,
                            )
                        }
                        4 -> {
                            // Unlike the statistics tab, this table receives the raw applied index
                            // set, which may be null, rather than sessionsInReport.
                            ReportSessionsTable(
                                data = data,
                                isDark = isDark,
                                scrollable = true,
                                includedSessionIndexes = appliedSessionIndexes,
                            )
                        }
                    }
                }
                // The path row appears only after a file path has been set.
                lastFilePath?.let { path ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(DS.blue100.copy(alpha = if (isDark) 0.12f else 1f), Radius.chipShape)
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has a null content description and a fixed blue tint. The row
                        // background is the same blue at full opacity in the light theme but at
                        // 12% alpha in the dark theme, so it stays subdued on a dark surface.
                        Icon(painterResource(Res.drawable.ic_nav_report), null, Modifier.size(16.dp), tint = DS.blue600)
                        // The path is shown as given, with no shortening, in a lighter blue in the
                        // dark theme so it stays readable on the faint background.
                        Text(
                            text = path,
                            color = if (isDark) DS.blue400 else DS.blue600,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            else -> {
                // This empty state appears both when there is no data and when the loaded data has
                // zero sessions. It fills the remaining size and draws its own card background and
                // 1dp border in the card shape.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(DS.surface(isDark), Radius.cardShape)
                        .border(1.dp, DS.border(isDark), Radius.cardShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = t(TrKey.CHART_NO_DATA),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The hint reuses the muted text colour at 60% alpha, so it reads as
                        // secondary to the no-data title above it.
                        Text(
                            text = t(TrKey.REPORT_NO_DATA_CLICK_LOAD),
                            color = DS.textMuted(isDark).copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
