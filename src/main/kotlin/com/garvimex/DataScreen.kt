/*
 * Renders the data screen, which shows an empty card when nothing is loaded and otherwise a
 * measurement table with a header bar, dialogs and a settings popup. It collects the view model's
 * UI state, the session catalogue, the hazard chart thresholds and the display-units version. The
 * table is built by a chain of remembered values: the sessions chosen by the retained filter are
 * expanded into one row per measure, filtered by matching the search text against the timestamp,
 * then sorted by the retained sort state. Dialog visibility, selections, sort state and
 * derived-column toggles live in DataNavigationRetained, so callbacks change that object instead
 * of local state.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.text.font.FontWeight

import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.dateTimeString
import com.garvimex.data.aggregateStatsForTableSessions
import com.garvimex.device.displayChannelUnit
import com.garvimex.reports.detectDerivedHygroConfig
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.ui.data.EmptyDataCard
import com.garvimex.ui.data.buildSessionsForTable
import com.garvimex.ui.data.reconcileDataTableSessionFilter
import com.garvimex.ui.sessions.SessionPickerDialog
import com.garvimex.ui.sessions.SessionPickerFooterStyle

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_settings

import org.jetbrains.compose.resources.painterResource

/**
 * Everything below the error line depends on state.data holding at least one session; otherwise
 * only the empty card is composed, so none of the effects or remembered tables below exist.
 */
@Composable
fun DataScreen(retained: DataNavigationRetained) {
    val vm = retained.viewModel
    val state by vm.uiState.collectAsState()
    val isDark = LocalThemeIsDark.current.value
    val appLang = LocalAppLanguage.current

    // Starts at 0 until the first emission, and any later change of the version triggers a
    // recomposition even though the value itself is unused.
    val displayUnitsEpoch by DisplayUnitsPrefs.version.collectAsState(0L)
    // Read so the screen recomposes when display units change.
    displayUnitsEpoch

    val manager = LocalAppDependencies.current.manager
    // Kept as a State object rather than a delegated value, so DataCardContent can read the
    // current thresholds itself.
    val chartViolationThresholds = manager.hazard.chartViolationThresholds.collectAsState()
    // The State object, and not only its value, is passed to picker and analysis callbacks, so
    // they can read the catalogue as it stands when they run rather than as it was at composition.
    val availableSessionsState = vm.deviceManager.sessions.sessionInfos.collectAsState()
    val availableSessions by availableSessionsState
    val lastSessionError by vm.deviceManager.sessions.lastSessionError.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DS.bg(isDark)),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The bar sits above the content rather than replacing it, so the previous table stays
        // visible while a load is in progress.
        if (state.isLoading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = DS.blue600,
                trackColor = DS.blue100.copy(alpha = if (isDark) 0.15f else 1f),
            )
        }
        lastSessionError?.let { err ->
            Text(
                err,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = DS.red600,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        val data = state.data
        // Both a null result and a result with an empty session list land here, and the card's
        // action asks the view model to reload.
        if (data == null || data.sessions.isEmpty()) {
            EmptyDataCard(isDark) { vm.refreshData() }
        } else {
            if (retained.showSessionPicker) {
                val sessionsList = availableSessions
                // The dialog gets a set built from the retained selection list, while the footer
                // counts the list itself.
                val selectedSet = retained.selectedSessionIndexesForLoad.toSet()
                // Selections made in the dialog change retained.selectedSessionIndexesForLoad
                // directly, and only onConfirm hands them to applySessionSelection together with
                // the current data and catalogue.
                SessionPickerDialog(
                    isDark = isDark,
                    sessions = sessionsList,
                    selectedIndexes = selectedSet,
                    title = t(TrKey.DATA_DIALOG_SESSIONS_TITLE),
                    emptyMessage = t(TrKey.DATA_SESSIONS_EMPTY),
                    selectAllLabel = t(TrKey.DATA_SELECT_ALL),
                    clearSelectionLabel = t(TrKey.DATA_DESELECT),
                    refreshListLabel = t(TrKey.DATA_REFRESH_LIST),
                    cancelLabel = t(TrKey.SETTINGS_CANCEL),
                    confirmLabel = t(TrKey.SETTINGS_APPLY),
                    selectedFooterText = t(TrKey.DATA_SELECTED_HINT, retained.selectedSessionIndexesForLoad.size),
                    footerStyle = SessionPickerFooterStyle.DataApply,
                    sessionTitle = { index, session -> firstSessionLabel(index, session) },
                    sessionSubtitle = { session -> sessionSubtitle(session) },
                    onToggleIndex = { index -> toggleSessionSelection(retained, index) },
                    onSelectAll = {
                        retained.selectedSessionIndexesForLoad.clear()
                        retained.selectedSessionIndexesForLoad.addAll(availableSessions.indices.toList())
                    },
                    onClearSelection = { retained.selectedSessionIndexesForLoad.clear() },
                    onRefreshList = {
                        vm.deviceManager.instrument.getSessions(false, forceRefresh = true)
                    },
                    onCancel = { retained.showSessionPicker = false },
                    onConfirm = { applySessionSelection(retained, vm, data, availableSessionsState) },
                )
            }

            // Dismissing the dialog only clears the retained flag, which removes it on the next
            // composition.
            if (retained.showSessionAnalysis) {
                Dialog(
                    onDismissRequest = { retained.showSessionAnalysis = false },
                ) {
                    AppCard(isDark) {
                        SessionAnalysisContent(isDark, retained, data, availableSessionsState)
                    }
                }
            }

            Spacer(Modifier.height(6.dp))

            val sessions = data.sessions
            // Restarts whenever the loaded sessions, the catalogue or the loading flag change, and
            // returns early while loading so the table filter is not reconciled against data that
            // is about to be replaced.
            LaunchedEffect(sessions, availableSessions, state.isLoading) {
                if (state.isLoading || data.sessions.isEmpty()) return@LaunchedEffect
                reconcileDataTableSessionFilter(retained, availableSessions, data.sessions)
            }

            // The key is a list copy of the retained indexes, so any change to which indexes are
            // selected yields an unequal key and rebuilds the table sessions.
            val sessionsForTable = remember(
                data.sessions,
                retained.selectedTableSessionIndexes.toList(),
            ) {
                buildSessionsForTable(data.sessions, retained.selectedTableSessionIndexes)
            }

            // Each entry is a pair of raw channel index and channel, as the destructuring below
            // shows.
            val uiEntries = data.deviceType.uiChannelEntries()
            // Raw channel index -> position among the UI channel entries.
            val rawToUiIndex = remember(uiEntries) {
                // For entries with raw indexes 0, 2 and 5 the map is {0 to 0, 2 to 1, 5 to 2}.
                uiEntries.mapIndexed { idx, p -> p.first to idx }.toMap()
            }
            val derivedCfg = remember(uiEntries) { detectDerivedHygroConfig(uiEntries) }
            // Without a derived config both toggles are forced off; with one they are reloaded
            // from the saved preferences each time the device type or config changes, which
            // overwrites any toggle set in between.
            LaunchedEffect(data.deviceType, derivedCfg) {
                if (derivedCfg == null) {
                    retained.showDerivedDewPoint = false
                    retained.showDerivedAbsoluteHumidity = false
                } else {
                    retained.showDerivedDewPoint = DisplayUnitsPrefs.dataDerivedDewPointVisible()
                    retained.showDerivedAbsoluteHumidity = DisplayUnitsPrefs.dataDerivedAhVisible()
                }
            }
            // Read into locals so the toggles act as keys of the column list below and rebuild it
            // when they flip.
            val showDerivedDewPoint = retained.showDerivedDewPoint
            val showDerivedAbsoluteHumidity = retained.showDerivedAbsoluteHumidity

            // Columns come in a fixed order: one per UI channel in entry order, then dew point,
            // then absolute humidity. Their keys "ch:<raw index>", "derived:td" and "derived:ah"
            // are the keys the sort below looks up.
            val displayColumns = remember(
                uiEntries,
                showDerivedDewPoint,
                showDerivedAbsoluteHumidity,
                appLang,
                derivedCfg,
                data.deviceType,
            ) {
                val cols = mutableListOf<DisplayColumn>()
                uiEntries.forEach { (rawIdx, ch) ->
                    cols.add(
                        DisplayColumn(
                            key = "ch:$rawIdx",
                            title = "${ch.chName} (${displayChannelUnit(data.deviceType, rawIdx, appLang)})",
                            rawIdx = rawIdx,
                        ),
                    )
                }
                // Checking derivedCfg as well keeps a stale toggle from adding the column during
                // the composition that runs before the effect above clears it.
                if (derivedCfg != null && retained.showDerivedDewPoint) {
                    cols.add(
                        DisplayColumn(
                            key = "derived:td",
                            title = I18n.string(appLang, TrKey.REPORT_EXPORT_DERIVED_TD_SHORT),
                            isDerived = true,
                            derivedKind = "td",
                        ),
                    )
                }
                if (derivedCfg != null && retained.showDerivedAbsoluteHumidity) {
                    cols.add(
                        DisplayColumn(
                            key = "derived:ah",
                            title = I18n.string(appLang, TrKey.REPORT_EXPORT_DERIVED_AH_SHORT),
                            isDerived = true,
                            derivedKind = "ah",
                        ),
                    )
                }
                cols.toList()
            }

            // Row numbers run on from 1 across all table sessions in order; sessions with 3 and 2
            // measures give rowNo 1 to 5 with measureIdx 0, 1, 2, 0, 1. The numbers are fixed
            // here, before filtering and sorting.
            val allRows = remember(sessionsForTable, data) {
                val rows = mutableListOf<TableRowRef>()
                var no = 1
                for ((sessionIdx, session) in sessionsForTable) {
                    // Looked up once per session and shared by all of that session's rows.
                    val dn = data.catalogSessionNumber(session)
                    // A count of zero adds no rows for that session.
                    val count = session.measuresCount.toInt()
                    for (measureIdx in 0 until count) {
                        // Each instant is kept twice: as formatted text for display and search,
                        // and as epoch seconds for the time sort.
                        val instant = session.dateTimeForMeasureIndex(measureIdx)
                        rows.add(
                            TableRowRef(
                                rowNo = no++,
                                sessionIdx = sessionIdx,
                                sessionDisplayNo = dn,
                                measureIdx = measureIdx,
                                ts = dateTimeString(instant),
                                epochSec = instant.epochSecond,
                            ),
                        )
                    }
                }
                rows.toList()
            }

            // A blank query, whether empty or only whitespace, shows every row; otherwise rows are
            // kept whose formatted timestamp contains the query, ignoring case.
            val filtered = remember(allRows, state.searchQuery) {
                if (state.searchQuery.isBlank()) {
                    allRows
                } else {
                    allRows.filter { row ->
                        row.ts.contains(state.searchQuery, ignoreCase = true)
                    }
                }
            }

            // With no sort state the filtered order, which is build order, is kept. "no",
            // "session" and "time" sort on fields stored in the row, while channel and derived
            // keys find their column and use compareRowsByColumn.
            val sorted = remember(filtered, retained.tableSortState, data, displayColumns) {
                val sortState = retained.tableSortState ?: return@remember filtered
                when {
                    sortState.key == "no" -> if (sortState.ascending) filtered.sortedBy { it.rowNo } else filtered.sortedByDescending { it.rowNo }
                    sortState.key == "session" -> if (sortState.ascending) filtered.sortedBy { it.sessionDisplayNo } else filtered.sortedByDescending { it.sessionDisplayNo }
                    sortState.key == "time" -> if (sortState.ascending) filtered.sortedBy { it.epochSec } else filtered.sortedByDescending { it.epochSec }
                    sortState.key.startsWith("ch:") || sortState.key.startsWith("derived:") -> {
                        // If the sorted column no longer exists, such as a derived column hidden
                        // after sorting by it, the rows stay in filtered order.
                        val col = displayColumns.firstOrNull { it.key == sortState.key } ?: return@remember filtered
                        filtered.sortedWith { a, b -> compareRowsByColumn(col, sortState, derivedCfg, data, a, b) }
                    }
                    else -> filtered
                }
            }

            // Statistics cover only the sessions shown in the table, not every loaded session.
            val stats = remember(data, sessionsForTable, appLang) {
                aggregateStatsForTableSessions(data, sessionsForTable, appLang)
            }

            // Read during composition because the positioning callback below is not composable and
            // cannot read the local itself.
            val dataInfoSettingsDensity = LocalDensity.current

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    t(TrKey.DATA_TITLE),
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Search matches the time column (see filtered above).
                    DsCompactOutlinedField(state.searchQuery, vm::setSearch, isDark, Modifier.width(180.dp), placeholder = t(TrKey.DATA_COL_TIME))
                    // An empty table selection means every loaded session is shown, so the label
                    // then gives only the total.
                    val sessionCountText = if (retained.selectedTableSessionIndexes.isEmpty()) {
                        t(TrKey.DATA_TABLE_ALL, data.sessions.size)
                    } else {
                        t(TrKey.DATA_TABLE_SELECTED, retained.selectedTableSessionIndexes.size, data.sessions.size)
                    }
                    Text(
                        sessionCountText,
                        modifier = Modifier.padding(end = 4.dp),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The outer box anchors the popup to the settings button, and the popup's
                    // vertical offset comes from retained.dataInfoSettingsMenuY.
                    Box(contentAlignment = Alignment.TopStart) {
                        Box(
                            modifier = Modifier
                                .onGloballyPositioned { c -> onDataInfoSettingsPositioned(retained, dataInfoSettingsDensity, c) }
                                .size(40.dp)
                                .clip(Radius.cardShape)
                                .border(1.dp, DS.border(isDark), Radius.cardShape)
                                .background(DS.surface(isDark), Radius.cardShape)
                                .clickable {
                                    // The button toggles the popup, and the popup's own dismiss
                                    // request also clears the same flag.
                                    retained.showDataInfoSettings = !retained.showDataInfoSettings
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painterResource(Res.drawable.ic_nav_settings),
                                contentDescription = t(TrKey.DATA_DISPLAY_SETTINGS),
                                modifier = Modifier.size(18.dp),
                                tint = if (retained.showDataInfoSettings) DS.blue600 else DS.textMuted(isDark),
                            )
                        }
                        if (retained.showDataInfoSettings) {
                            Popup(
                                alignment = Alignment.TopStart,
                                offset = IntOffset(0, retained.dataInfoSettingsMenuY),
                                onDismissRequest = { retained.showDataInfoSettings = false },
                                properties = PopupProperties(focusable = true),
                            ) {
                                dataScreenSection(
                                    isDark = isDark,
                                    derivedCfg = derivedCfg,
                                    appLang = appLang,
                                    retained = retained,
                                    data = data,
                                    tableStats = stats,
                                )
                            }
                        }
                    }
                    // Passes a set snapshot of the sessions currently chosen for loading.
                    SecondaryButton(
                        t(TrKey.DATA_REFRESH_LIST),
                        onClick = {
                            vm.refreshSessionListAndLoadedData(
                                retained.selectedSessionIndexesForLoad.toSet(),
                            )
                        },
                        isDark = isDark,
                    )
                    SecondaryButton(
                        t(TrKey.DATA_ANALYSIS),
                        onClick = { retained.showSessionAnalysis = true },
                        isDark = isDark,
                    )
                    // Receives the catalogue State so the picker can be prepared from the current
                    // session list.
                    PrimaryButton(t(TrKey.DATA_SELECT_SESSIONS), onClick = {
                        openSessionPicker(retained, data, vm, availableSessionsState)
                    })
                }
            }

            Spacer(Modifier.height(6.dp))

            // weight(1f) makes the table card take the column height left over after the header
            // rows.
            val tableClip = Modifier
                .fillMaxWidth()
                .weight(1f)
                .fillMaxHeight()
                .clip(Radius.cardShape)
            AppCard(isDark, modifier = tableClip, padding = 0.dp) {
                // Receives both the unfiltered rows and the filtered, sorted rows.
                DataCardContent(isDark, allRows, sorted, retained, displayColumns, data, derivedCfg, rawToUiIndex, chartViolationThresholds)
            }
        }
    }
}

/**
 * Channel columns carry rawIdx and no derived kind, while derived columns have isDerived set,
 * rawIdx null and derivedKind "td" or "ah". The key must be unique, since sorting finds the column
 * by key.
 */
data class DisplayColumn(
    val key: String,
    val title: String,
    val rawIdx: Int? = null,
    val isDerived: Boolean = false,
    val derivedKind: String? = null,
)

/**
 * Holds indexes into the table sessions and their measures instead of measured values; rowNo is
 * the build-order number, ts the formatted time that search matches, and epochSec the value the
 * time sort compares.
 */
data class TableRowRef(
    val rowNo: Int,
    val sessionIdx: Int,
    val sessionDisplayNo: Int,
    val measureIdx: Int,
    val ts: String,
    val epochSec: Long,
)
