/*
 * Builds the charts screen from the app manager's loading flags, session catalog and device data.
 * The device data and channel settings get optional absolute-humidity and dew-point channels, and
 * the retained navigation holder turns them into a chart state. Side effects keep that state in
 * line with display preferences, persist chart settings the user edits, publish per-channel
 * thresholds to the hazard component and reset independent split-chart states when the layout
 * changes. The body stacks a toolbar, a dismissible export banner, the session picker dialog and a
 * main area. The main area shows loading progress, an empty-catalog card, the chart with a side
 * panel, or a no-data card.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.data.effectiveSeriesLength
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.detectDerivedHygroConfig
import com.garvimex.theme.AppCard
import com.garvimex.theme.ChartChannelColors
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius
import com.garvimex.theme.feedbackMessageBannerColors
import com.garvimex.theme.feedbackMessageTextColor
import com.garvimex.theme.feedbackMessageTone
import com.garvimex.ui.sessions.SessionPickerDialog
import com.garvimex.ui.sessions.SessionPickerFooterStyle
import com.garvimex.ui.shell.LoadingProgressCard

/**
 * The retained holder is read and mutated here: picker visibility, the session selection for
 * loading, the split-sync flag and chart-state creation all go through it.
 */
@Composable
fun ChartsScreen(
    chartRetained: ChartNavigationRetained,
) {
    val manager = LocalAppDependencies.current.manager

    // Both the State object and its delegated value are kept, so children receive the State itself
    // and read the current value where they use it, not a value captured at this recomposition.
    val isLoadingDelegate = manager.isLoadingState.collectAsState()
    val isLoading by isLoadingDelegate
    val loadingProg by manager.loadingProgress.collectAsState()
    val availableSessionsDelegate = manager.sessions.sessionInfos.collectAsState()
    val availableSessions by availableSessionsDelegate

    // Reading value subscribes this composable to theme changes, so a switch between light and
    // dark recomposes the whole screen.
    val isDark = LocalThemeIsDark.current.value
    val density = LocalDensity.current.density
    val dataDelegate = manager.dataFlow.collectAsState()
    val data by dataDelegate
    // Starts at 0L until the preferences flow emits. It keys the decimal-digits effect below and
    // is handed to the main card as a State.
    val displayUnitsEpochDelegate = DisplayUnitsPrefs.version.collectAsState(initial = 0L)
    val displayUnitsEpoch by displayUnitsEpochDelegate
    val appLang = LocalAppLanguage.current
    // Labels are resolved at this level so they can serve as remember keys for the channel
    // settings, which then rebuild when the language changes the derived channel names.
    val chartAhLabel = t(TrKey.CHART_DERIVED_AH_LABEL)
    val chartTdLabel = t(TrKey.CHART_DERIVED_TD_LABEL)
    val chartSplitFitHoverTip = t(TrKey.CHART_SPLIT_FIT_TOOLTIP)
    val chartSplitScrollHoverTip = t(TrKey.CHART_SPLIT_SCROLL_TOOLTIP)
    val chartEmptySessionsTitle = t(TrKey.CHART_EMPTY_SESSIONS_TITLE)
    val chartEmptySessionsHint = t(TrKey.CHART_EMPTY_SESSIONS_HINT)
    val chartCatalogNoMeasurementsTitle = t(TrKey.CHART_CATALOG_NO_DATA_TITLE)
    val chartCatalogNoMeasurementsHint = t(TrKey.CHART_CATALOG_NO_DATA_HINT)
    val chartSessionNotLoadedLabel = t(TrKey.CHART_SESSION_NOT_LOADED)

    val deviceTypeSnap = data?.deviceType
    // Recomputed only when the device type changes. It is null while no data is loaded, and the
    // derived-channel builders receive it as it is.
    val chartConfig = remember(deviceTypeSnap) {
        deviceTypeSnap?.uiChannelEntries()?.let { detectDerivedHygroConfig(it) }
    }
    val chartDerivedAhVisible = DisplayUnitsPrefs.chartDerivedAhVisible()
    val chartDerivedDewPointVisible = DisplayUnitsPrefs.chartDerivedDewPointVisible()
    val splitScrollable = DisplayUnitsPrefs.chartSplitScrollable()
    // Rebuilt when the data, either derived-channel visibility flag or the hygro config changes.
    // It stays null while no data is loaded, and that null later selects the no-data card.
    val chartDataWithDerived = remember(data, chartDerivedAhVisible, chartDerivedDewPointVisible, chartConfig) {
        data?.let { d ->
            buildChartsDeviceDataWithDerived(
                d,
                chartConfig,
                chartDerivedAhVisible,
                chartDerivedDewPointVisible,
            )
        }
    }
    // The colour revision is a remember key only, so that persisted colour edits rebuild the
    // channel settings.
    val chartColorRev by ChartDisplayPrefs.colorRevision
    val chartSettingsWithDerived = remember(
        deviceTypeSnap,
        chartDerivedAhVisible,
        chartDerivedDewPointVisible,
        chartConfig,
        appLang,
        chartAhLabel,
        chartTdLabel,
        chartColorRev,
    ) {
        deviceTypeSnap?.let { dt ->
            buildChartsChannelSettingsForCharts(
                dt,
                chartConfig,
                chartDerivedAhVisible,
                chartDerivedDewPointVisible,
                appLang,
                chartAhLabel,
                chartTdLabel,
            )
        }
    }
    // A chart state exists only when both the derived data and the settings exist. The holder
    // supplies it through obtainChartState, and it is requested again whenever either input object
    // changes.
    val state = remember(chartDataWithDerived, chartSettingsWithDerived) {
        chartDataWithDerived?.let { d ->
            chartSettingsWithDerived?.let { cs ->
                chartRetained.obtainChartState(d, cs)
            }
        }
    }
    // Picks the first session in chart order whose plotted length is above zero but below its
    // declared measure count. For example, 480 plotted of 500 declared gives the pair (480, 500),
    // which feeds the notice above the chart. It is null when no session qualifies or when the
    // data or the state is missing.
    val chartCatalogMismatchHint = remember(chartDataWithDerived, state) {
        chartDataWithDerived?.let { st ->
            state?.let { cs ->
                for (s in cs.sessions) {
                    // Sessions listed in the state but absent from the data map are skipped rather
                    // than counted as zero.
                    val raw = st.data[s] ?: continue
                    val plotted = effectiveSeriesLength(raw)
                    val declared = s.measuresCount.toInt()
                    // The range excludes 0 and the declared count, so empty series and complete
                    // series never raise the notice. A declared count of 0 or 1 makes the range
                    // empty.
                    if (plotted in 1 until declared) {
                        // Returns from the remember lambda directly, ending the loop at the first
                        // mismatch.
                        return@remember plotted to declared
                    }
                }
                null
            }
        }
    }

    // Re-applies the preferred value decimals whenever the display-units version changes and
    // whenever a new chart state arrives.
    LaunchedEffect(displayUnitsEpoch, state) {
        state?.axisFractionDigits = DisplayUnitsPrefs.valueDecimals()
    }
    // A new chart state starts with the colours it was built with, so persisted colours are
    // applied again on each state change and each colour revision.
    LaunchedEffect(chartColorRev, state) {
        state?.let { ChartChannelColors.applyPersistedColors(it.channelSettings) }
    }
    LaunchedEffect(state) {
        val st = state ?: return@LaunchedEffect
        // The snapshot flow reads every persisted field inside one list, so a change to any of
        // them emits a new list. Per-channel visibility and the axis and threshold text fields are
        // included in channel order. The flow emits only values that differ from the previous one,
        // so the collector persists only after a real edit.
        snapshotFlow {
            listOf(
                st.showCursor, st.cursorSnapToPoint, st.smoothCurves,
                st.axisTextSizeSp, st.cursorTextSizeSp,
                st.xGridLines, st.yGridLines,
                st.channelSettings.map { it.plotChannelName to it.visible },
                st.channelSettings.map { listOf(it.yMinText, it.yMaxText, it.yStepText, it.threshMinText, it.threshMaxText, it.thresholdsOn, it.thresholdsFitYScale) },
            )
        }.collect(PersistChartStateCollector<Unit>(st))
    }
    // Пороги нарушений на графике: только для каналов с включёнными порогами.
    LaunchedEffect(state) {
        // Without a chart state the hazard component gets an empty list, so thresholds from an
        // earlier state do not linger.
        val st = state
        if (st == null) {
            manager.hazard.setChartViolationThresholds(emptyList())
            return@LaunchedEffect
        }
        // Produces exactly one threshold per channel in channelSettings order, keeping indexes
        // aligned with the channels. A channel with thresholds switched off contributes a pair of
        // nulls rather than being dropped.
        snapshotFlow {
            st.channelSettings.map { cs ->
                HazardThreshold(
                    if (cs.thresholdsOn) cs.threshMin else null,
                    if (cs.thresholdsOn) cs.threshMax else null,
                )
            }
        }.collect { manager.hazard.setChartViolationThresholds(it) }
    }

    // Remembers the last seen layout mode. It starts as COMBINED, so the first SPLIT observed
    // counts as an entry into split mode.
    var chartLayoutModePrev by remember { mutableStateOf(ChartState.LayoutMode.COMBINED) }
    // Независимые состояния сплит-графиков сбрасываются при входе в SPLIT и при возврате в COMBINED.
    LaunchedEffect(state?.layoutMode) {
        // This effect reruns only when the layout mode value changes. A missing state leaves the
        // previous mode untouched.
        val mode = state?.layoutMode ?: return@LaunchedEffect
        // Going from COMBINED to SPLIT clears the independent split states, and so does going back
        // to COMBINED. Each split session therefore starts fresh and leaves nothing behind.
        if (mode == ChartState.LayoutMode.SPLIT && chartLayoutModePrev != ChartState.LayoutMode.SPLIT) {
            chartRetained.clearIndependentSplitStates()
        } else if (mode == ChartState.LayoutMode.COMBINED) {
            chartRetained.clearIndependentSplitStates()
        }
        chartLayoutModePrev = mode
    }
    // Turning wheel synchronisation on clears independent split states so all split charts follow
    // one shared view. Turning it off keeps whatever exists.
    LaunchedEffect(chartRetained.splitSyncWheel) {
        if (chartRetained.splitSyncWheel) {
            chartRetained.clearIndependentSplitStates()
        }
    }

    // Prefers the instrument's session list, then the count of sessions in loaded data, then 0.
    // For example, an empty catalog with 3 loaded sessions gives 3.
    val chartCatalogSize = availableSessions.size.takeIf { it > 0 }
        ?: data?.sessions?.size
        ?: 0

    // A mutable holder shared by the toolbar content and the main card, so the toolbar can use the
    // chart area's layout coordinates.
    val chartContentLayoutCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The toolbar writes an export result here through exportResult. The banner below shows while
    // the value is non-null.
    val exportMessageDelegate = remember { mutableStateOf<String?>(null) }
    var exportMessage by exportMessageDelegate

    Column(
        Modifier
            .fillMaxSize()
            .background(DS.bg(isDark)),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
            // ── Toolbar ────────────────────────────────────────────────
            BoxWithConstraints(
                Modifier
                    .padding(bottom = 14.dp)
                    .fillMaxWidth(),
            ) {
                // The toolbar receives the live delegates and the shared holders, so it can open
                // the picker, trigger loads and report exports without this screen passing
                // callbacks.
                ChartsScreenContent(
                    isDark                  = isDark,
                    chartState              = state,
                    catalogSize             = chartCatalogSize,
                    chartRetained           = chartRetained,
                    manager                 = manager,
                    chartSessionNotLoadedLabel = chartSessionNotLoadedLabel,
                    isLoading               = isLoadingDelegate,
                    availableSessions       = availableSessionsDelegate,
                    data                    = dataDelegate,
                    derivedHygroConfig      = chartConfig,
                    appLang                 = appLang,
                    chartSplitScrollablePref = splitScrollable,
                    chartSplitFitHoverTip   = chartSplitFitHoverTip,
                    chartSplitScrollHoverTip = chartSplitScrollHoverTip,
                    chartShowAh             = chartDerivedAhVisible,
                    chartAhLabel            = chartAhLabel,
                    chartShowDew            = chartDerivedDewPointVisible,
                    chartTdLabel            = chartTdLabel,
                    density                 = density,
                    chartLayoutCoords       = chartContentLayoutCoords,
                    exportResult            = exportMessageDelegate,
                )
            }

            // ── Export message ─────────────────────────────────────────
            exportMessage?.let { msg ->
                val tone = feedbackMessageTone(msg)
                // Only the background colour of the banner pair is used. The text colour comes
                // from feedbackMessageTextColor instead.
                val (bannerBg, _) = feedbackMessageBannerColors(tone, isDark)
                Row(
                    Modifier.fillMaxWidth()
                        .background(
                            color = bannerBg,
                            shape = Radius.chipShape,
                        )
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        msg,
                        color = feedbackMessageTextColor(tone, isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Clearing the message removes the banner and its spacer on the next
                    // recomposition.
                    Text("×", modifier = Modifier.clickable { exportMessage = null },
                        color = DS.textMuted(isDark), fontSize = 14.sp)
                }
                Spacer(Modifier.height(8.dp))
            }

            // Picker labels are resolved only while the dialog is shown, inside this branch.
            if (chartRetained.showSessionPicker) {
                val chartPickerTitle = t(TrKey.DATA_DIALOG_LOAD_TITLE)
                val chartPickerSubtitle = t(TrKey.CHART_DIALOG_LOAD_SUBTITLE)
                val chartPickerEmpty = t(TrKey.DATA_SESSIONS_EMPTY)
                val chartPickerSelectAll = t(TrKey.DATA_SELECT_ALL)
                val chartPickerDeselect = t(TrKey.DATA_DESELECT)
                val chartPickerRefresh   = t(TrKey.DATA_REFRESH_LIST)
                val chartPickerCancel = t(TrKey.SETTINGS_CANCEL)
                val chartPickerOk = t(TrKey.DATA_LOAD_SELECTED)
                val chartPickerOkAll = t(TrKey.DATA_LOAD_ALL)
                // The footer count is taken from the holder's selection list size at this
                // recomposition.
                val chartPickerSelectedFmt = t(TrKey.DATA_SELECTED_COUNT, chartRetained.selectedSessionIndexesForLoad.size)
                SessionPickerDialog(
                    isDark = isDark,
                    sessions = availableSessions,
                    selectedIndexes = chartRetained.selectedSessionIndexesForLoad.toSet(),
                    title = chartPickerTitle,
                    subtitle = chartPickerSubtitle,
                    emptyMessage = chartPickerEmpty,
                    selectAllLabel = chartPickerSelectAll,
                    clearSelectionLabel = chartPickerDeselect,
                    refreshListLabel = chartPickerRefresh,
                    cancelLabel = chartPickerCancel,
                    confirmLabel = chartPickerOk,
                    footerStyle = SessionPickerFooterStyle.LoadSelected,
                    confirmLabelWhenNoneSelected = chartPickerOkAll,
                    selectedFooterText = chartPickerSelectedFmt,
                    sessionTitle = { index, session -> ChartsScreenPickerRow(index, session) },
                    sessionSubtitle = { session -> ChartsScreenPickerSession(session) },
                    onToggleIndex = { index -> toggleSessionSelection(chartRetained, index) },
                    onSelectAll = {
                        chartRetained.selectedSessionIndexesForLoad.clear()
                        chartRetained.selectedSessionIndexesForLoad.addAll(availableSessions.indices.toList())
                    },
                    onClearSelection = { chartRetained.selectedSessionIndexesForLoad.clear() },
                    onRefreshList = {
                        manager.instrument.getSessions(
                            false,
                            forceRefresh = true,
                        )
                    },
                    onCancel = { chartRetained.showSessionPicker = false },
                    onConfirm = {
                        val selection = chartRetained.selectedSessionIndexesForLoad.toSet()
                        chartRetained.showSessionPicker = false
                        if (selection.isNotEmpty()) {
                            // The selection is copied before the dialog is hidden. A non-empty set
                            // loads only those session indexes, and an empty selection loads every
                            // session, which matches the confirm label used when nothing is
                            // selected.
                            manager.instrument.getSessions(true, selection)
                        } else {
                            manager.instrument.getSessions(true)
                        }
                    },
                )
            }

            // ── Main area ──────────────────────────────────────────────
            if (isLoading) {
                // Loading takes precedence, so the progress card replaces the chart even when
                // older data and a chart state are still present.
                LoadingProgressCard(loadingProg, isDark = isDark)
            } else if (data != null && state != null) {
                // The delegated property is read again here. The condition above has already
                // checked it for null.
                val activeData = data!!
                // Data that carries no measurements shows the empty-catalog card, with the catalog
                // size and picker access, instead of an empty chart.
                if (!activeData.hasData) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        AppCard(isDark = isDark) {
                            ChartsScreenEmptyBody(
                                isDark = isDark,
                                chartCatalogNoMeasurementsTitle = chartCatalogNoMeasurementsTitle,
                                chartCatalogNoMeasurementsHint = chartCatalogNoMeasurementsHint,
                                catalogSize = chartCatalogSize,
                                chartRetained = chartRetained,
                                availableSessionsDelegate = availableSessionsDelegate,
                                manager = manager,
                            )
                        }
                    }
                } else {
                    // The measurement-count notice sits above the chart row and appears only when
                    // some session plotted fewer points than it declared.
                    chartCatalogMismatchHint?.let { (have, need) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 4.dp, vertical = 4.dp)
                                .background(DS.surface(isDark), Radius.cardShape)
                                .border(1.dp, DS.border(isDark).copy(alpha = 0.6f), Radius.cardShape)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                t(TrKey.CHART_PLOT_MEASUREMENTS_FMT, have, need),
                                color = DS.textMuted(isDark),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // The chart card takes all width left over after the fixed 196 dp side panel
                    // and the 8 dp gap.
                    Row(
                        Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        AppCard(isDark, Modifier.weight(1f).fillMaxHeight(), 0.dp) {
                            ChartsScreenMainCard(
                                chartState               = state,
                                chartData                = chartDataWithDerived,
                                chartRetained            = chartRetained,
                                chartSplitScrollablePref = splitScrollable,
                                isDark                   = isDark,
                                chartEmptySessionsTitle  = chartEmptySessionsTitle,
                                chartEmptySessionsHint   = chartEmptySessionsHint,
                                displayUnitsEpoch        = displayUnitsEpochDelegate,
                                chartLayoutCoords        = chartContentLayoutCoords,
                            )
                        }

                        AppCard(isDark, Modifier.width(196.dp).fillMaxHeight(), 0.dp) {
                            ChartsScreenSideCard(chartState = state, isDark = isDark)
                        }
                    }
                }
            } else {
                // Reached when nothing is loading and either the data or the chart state is
                // missing. It offers the session picker and the catalog through the no-data body.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    AppCard(isDark = isDark) {
                        ChartsScreenNoDataBody(
                            isDark = isDark,
                            chartRetained = chartRetained,
                            availableSessions = availableSessionsDelegate,
                            manager = manager,
                        )
                    }
                }
            }
    }
}
