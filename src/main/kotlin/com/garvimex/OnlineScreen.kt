/*
 * Renders the online monitoring screen as one Compose function that collects the manager's online
 * flows (active flag, phase, poll interval, history) and the view model's device and last measure,
 * then shows them as a session banner, live tiles, charts, a table and a threshold status line.
 * History points are mapped to OnlineLivePoint, and the record interval, chart channel settings,
 * violation totals and report data are all derived from them through remember keys. Each toggle in
 * the header filter popup updates local state and writes the same value back to DisplayUnitsPrefs.
 * Starting runs in a coroutine, stopping goes through a confirmation dialog, and the export wizard
 * opens only while monitoring is stopped and report data exists.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.online.ui.ExportStatusTone
import com.garvimex.online.ui.OnlineChartMode
import com.garvimex.online.ui.OnlineChartsAndTableSection
import com.garvimex.online.ui.OnlineHeader
import com.garvimex.online.ui.OnlineHeaderChartSection
import com.garvimex.online.ui.OnlineLivePoint
import com.garvimex.online.ui.OnlineLiveTilesRow
import com.garvimex.online.ui.OnlineSessionBanner
import com.garvimex.online.ui.OnlineStopConfirmDialog
import com.garvimex.online.ui.NoDeviceOnline
import com.garvimex.online.ui.buildOnlineReportDeviceData
import com.garvimex.online.ui.buildOnlineThresholdStatusLine
import com.garvimex.online.ui.computeLiveViolationDurationSec
import com.garvimex.online.ui.countLiveViolations
import com.garvimex.online.ui.onlineDisplayChannelsFromSettings
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.detectDerivedHygroConfig
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Экран режима «Online»: запуск мониторинга, показ последних значений,
 * таблица измерений и экспорт онлайн‑сессии.
 */
@Composable
fun OnlineScreen() {
    val isDark = LocalThemeIsDark.current.value
    // Used as a remember key below, so chart channel settings and display channels are rebuilt
    // whenever chart colours change.
    val chartColorRev by ChartDisplayPrefs.colorRevision
    val manager = com
        .garvimex
        .LocalAppDependencies.current.manager
    // The view model is tied to the manager instance; a different manager creates a new view
    // model, and the effect below disposes the old one when it is replaced or the screen leaves
    // composition.
    val onlineVm = remember(manager) { OnlineViewModel(manager) }
    DisposableEffect(onlineVm) { onDispose { onlineVm.dispose() } }
    // The error is kept as a MutableState holder rather than only a delegated var, because
    // startOnlineScreenMonitoring receives the holder itself and can set the message after the
    // coroutine finishes.
    val onlineErrorState = remember { mutableStateOf<String?>(null) }
    var onlineError by onlineErrorState
    var exportStatus by remember { mutableStateOf<String?>(null) }
    var exportStatusTone by remember { mutableStateOf(ExportStatusTone.NEUTRAL) }
    /** Режим графиков: совмещённый или раздельный. */
    var chartMode by remember { mutableStateOf(OnlineChartMode.COMBINED) }
    var splitSyncWheel by remember { mutableStateOf(true) }
    var splitScrollable by remember { mutableStateOf(true) }
    // Read from preferences once, when the screen first composes, and then passed to the charts
    // and table section.
    var valuePrecision by remember { mutableStateOf(DisplayUnitsPrefs.valueDecimals()) }
    var showStopConfirm by remember { mutableStateOf(false) }
    // These three visibility flags start from stored preferences; the popup callbacks update the
    // local state and persist each new value.
    var hideLiveTiles by remember { mutableStateOf(DisplayUnitsPrefs.onlineHideLiveTiles()) }
    var hideTable by remember { mutableStateOf(DisplayUnitsPrefs.onlineHideTable()) }
    var hideCharts by remember { mutableStateOf(DisplayUnitsPrefs.onlineHideCharts()) }

    // The active flag is scoped to the active device, so it stays false while monitoring runs for
    // a different device.
    val isRunning by manager.onlineMonitoringActiveForActiveDevice.collectAsState()
    val monitoringPhase by manager.online.onlineMonitoringPhase.collectAsState()
    // The state holder is kept alongside the delegated value so the start routine can read the
    // current poll interval when it runs.
    val pollIntervalState = manager.online.onlinePollIntervalSec.collectAsState()
    val pollInterval by pollIntervalState
    val historyPoints by manager.online.onlineHistory.collectAsState()
    val lastMeasure by onlineVm.lastMeasure.collectAsState()
    // Mapping runs only when a new history list instance arrives, not on every recomposition.
    val livePoints = remember(historyPoints) {
        historyPoints.map {
            OnlineLivePoint(
                index = it.index,
                values = it.values,
                time = it.time,
            )
        }
    }

    val device by onlineVm.device.collectAsState()

    val uiScope = rememberCoroutineScope()

    val serial = device?.serialNumber
    val cfgPeriodRaw = device?.config?.period
    // Takes the low 16 bits of the configured period and falls back to the poll interval when they
    // are zero or no period exists; for example, a period of 0x0001003C gives 60, while 0x00010000
    // masks to 0 and yields pollInterval.
    val recordIntervalSec = remember(serial, cfgPeriodRaw, pollInterval) {
        (cfgPeriodRaw?.and(0xFFFF))?.takeIf { it > 0 } ?: pollInterval
    }
    // Empty when no device is selected, which makes every per-channel list below empty as well.
    val uiEntries = device?.type?.uiChannelEntries().orEmpty()
    val devType = device?.type ?: DeviceType.UNKNOWN
    val appLang = LocalAppLanguage.current
    // Labels are resolved during composition so a language change yields new strings; they are
    // also remember keys for the chart settings.
    val onlineAhLabel = t(TrKey.CHART_DERIVED_AH_LABEL)
    val onlineTdLabel = t(TrKey.CHART_DERIVED_TD_LABEL)
    val onlineTempLabel = t(TrKey.ONLINE_DERIVED_TEMP_LABEL)
    val onlineRhLabel = t(TrKey.ONLINE_DERIVED_RH_LABEL)
    // Starts at 0 until the preferences flow emits; a change of this version rebuilds the chart
    // settings after display units change.
    val displayUnitsEpoch by DisplayUnitsPrefs.version.collectAsState(initial = 0L)
    // A null result means derived absolute humidity and dew point cannot be offered; the popup
    // receives this as canShowDerivedHygro.
    val derivedHygroConfig = remember(uiEntries) {
        detectDerivedHygroConfig(uiEntries)
    }
    // Empty string when there is no hygro configuration, so the popup always receives a non-null
    // description.
    val dewPointInfo = remember(derivedHygroConfig, appLang) {
        derivedHygroConfig
            ?.let { cfg -> dewPointCalculationDescription(cfg, appLang) }
            .orEmpty()
    }
    // Keyed on serial and config, so switching devices re-reads the stored preference, and the
    // flag can start true only when a hygro configuration exists.
    var showDerivedAh by remember(serial, derivedHygroConfig) {
        mutableStateOf(DisplayUnitsPrefs.onlineDerivedAhEnabled() && derivedHygroConfig != null)
    }
    var showDerivedDewPoint by remember(serial, derivedHygroConfig) {
        mutableStateOf(DisplayUnitsPrefs.onlineDerivedDewPointEnabled() && derivedHygroConfig != null)
    }
    // Если конфиг стал null, сбрасываем производные каналы.
    LaunchedEffect(derivedHygroConfig) {
        // Clears the local flags without calling the preference setters, so the stored choice
        // remains for the next device that has a hygro configuration.
        if (derivedHygroConfig == null) {
            showDerivedAh = false
            showDerivedDewPoint = false
        }
    }
    // Any change of channel list, derived flags, config, device type, language, label text,
    // display unit version or chart colour revision rebuilds the settings.
    val channelColorSettings = remember(
        uiEntries,
        showDerivedAh,
        showDerivedDewPoint,
        derivedHygroConfig,
        devType,
        appLang,
        onlineAhLabel,
        onlineTdLabel,
        onlineTempLabel,
        onlineRhLabel,
        displayUnitsEpoch,
        chartColorRev,
    ) {
        buildOnlineChannelChartSettings(
            deviceType = devType,
            derivedCfg = derivedHygroConfig,
            showAh = showDerivedAh,
            showDew = showDerivedDewPoint,
            appLang = appLang,
            tempDisplayName = onlineTempLabel,
            rhDisplayName = onlineRhLabel,
            ahLabel = onlineAhLabel,
            tdLabel = onlineTdLabel,
        )
    }
    val onlineDisplayChannels = remember(channelColorSettings, devType, chartColorRev) {
        onlineDisplayChannelsFromSettings(channelColorSettings, devType)
    }
    // Kept as a MutableState holder so the effect further down can close the wizard from outside
    // the dialog.
    val showOnlineExportWizard = remember { mutableStateOf(false) }

    val onlineFilterOpen = remember { mutableStateOf(false) }
    // Snapshot lists are edited in place by the filter popup and the export dialog; reading them
    // here makes the screen recompose on each edit.
    val onlineChannelFilters = remember { mutableStateListOf<ChannelFilter>() }
    val onlineChannelSelected = remember { mutableStateListOf<Boolean>() }
    // On a new serial or channel count, filters reset to defaults and every channel is selected
    // again, one entry per UI channel; earlier edits are dropped.
    LaunchedEffect(serial, uiEntries.size) {
        onlineChannelFilters.clear()
        onlineChannelFilters.addAll(List(uiEntries.size) { ChannelFilter() })
        onlineChannelSelected.clear()
        onlineChannelSelected.addAll(List(uiEntries.size) { true })
    }
    val firstPointTime = livePoints.firstOrNull()?.time
    val lastPointTime = livePoints.lastOrNull()?.time
    // Keyed on count and first and last timestamps instead of list identity, so appending or
    // clearing points rebuilds the report data; it is null whenever there is no device.
    val onlineReportData = remember(
        serial,
        livePoints.size,
        firstPointTime,
        lastPointTime,
        pollInterval,
    ) {
        device?.let { buildOnlineReportDeviceData(it, livePoints, pollInterval) }
    }
    // Default export bounds are formatted from the first and last point times and are empty when
    // no points exist.
    val onlineExportTimeFrom = remember(firstPointTime) {
        livePoints.firstOrNull()?.let { formatReportIntervalInput(Instant.ofEpochMilli(it.time)) }.orEmpty()
    }
    val onlineExportTimeTo = remember(lastPointTime) {
        livePoints.lastOrNull()?.let { formatReportIntervalInput(Instant.ofEpochMilli(it.time)) }.orEmpty()
    }
    // Builds a string signature of all filters to use as a remember key, since in-place edits do
    // not change the list reference; two filters, one enabled with min "2" and max "8" and one
    // disabled with empty bounds, give "true;2;8|false;;".
    val onlineFilterSig = onlineChannelFilters.joinToString("|") { "${it.enabled};${it.minStr};${it.maxStr}" }
    // Recomputed only when points, channels, device type or the filter signature change.
    val onlineViolationCount = remember(
        livePoints, uiEntries, devType, onlineFilterSig,
    ) {
        countLiveViolations(livePoints, uiEntries, devType, onlineChannelFilters)
    }
    val onlineViolationDurationSec = remember(
        livePoints, uiEntries, devType, onlineFilterSig, pollInterval,
    ) {
        // Same inputs as the count plus the poll interval.
        computeLiveViolationDurationSec(livePoints, uiEntries, devType, onlineChannelFilters, pollInterval)
    }
    // Every display channel is visible on the charts; three display channels give [0, 1, 2].
    val visibleChartChannelIndices = remember(onlineDisplayChannels) {
        onlineDisplayChannels.indices.toList()
    }
    // Closes the wizard if report data disappears while it is open, for example when the device
    // becomes null.
    LaunchedEffect(showOnlineExportWizard.value, onlineReportData) {
        if (showOnlineExportWizard.value && onlineReportData == null) {
            showOnlineExportWizard.value = false
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header owns the chart mode, filter popup, export and start/stop controls; all of
            // its callbacks change state held in this function.
            OnlineHeader(
                isDark = isDark,
                isRunning = isRunning,
                monitoringPhase = monitoringPhase,
                deviceOn = device?.status == com.garvimex.device.DeviceStatus.ON,
                measurementCount = livePoints.size,
                chartMode = chartMode,
                onChartModeChange = { chartMode = it },
                splitSyncWheel = splitSyncWheel,
                onSplitSyncWheelChange = { splitSyncWheel = it },
                filterOpen = onlineFilterOpen.value,
                onFilterOpenChange = { onlineFilterOpen.value = it },
                filterMenu = { compact ->
                    val chartSection: (@Composable () -> Unit)? = if (compact) {
                        {
                            OnlineHeaderChartSection(
                                isDark = isDark,
                                chartMode = chartMode,
                                onChartModeChange = { chartMode = it },
                                splitSyncWheel = splitSyncWheel,
                                onSplitSyncWheelChange = { splitSyncWheel = it },
                                compactLayout = true,
                            )
                        }
                    } else {
                        null
                    }
                    OnlineFilterPopupContent(
                        isDark = isDark,
                        prependSection = chartSection,
                        showSplitChartLayoutSection = chartMode == OnlineChartMode.SPLIT,
                        splitScrollable = splitScrollable,
                        onSplitScrollableChange = { splitScrollable = it },
                        canShowDerivedHygro = derivedHygroConfig != null,
                        dewPointInfo = dewPointInfo,
                        showDerivedAh = showDerivedAh,
                        onShowDerivedAhChange = {
                            showDerivedAh = it
                            DisplayUnitsPrefs.setOnlineDerivedAhEnabled(it)
                        },
                        showDerivedDewPoint = showDerivedDewPoint,
                        onShowDerivedDewPointChange = {
                            showDerivedDewPoint = it
                            DisplayUnitsPrefs.setOnlineDerivedDewPointEnabled(it)
                        },
                        hideLiveTiles = hideLiveTiles,
                        onHideLiveTilesChange = {
                            hideLiveTiles = it
                            DisplayUnitsPrefs.setOnlineHideLiveTiles(it)
                        },
                        hideTable = hideTable,
                        onHideTableChange = {
                            hideTable = it
                            DisplayUnitsPrefs.setOnlineHideTable(it)
                        },
                        hideCharts = hideCharts,
                        onHideChartsChange = {
                            hideCharts = it
                            DisplayUnitsPrefs.setOnlineHideCharts(it)
                        },
                        channelLabels = uiEntries.map { (ri, ch) ->
                            ch.chName to displayChannelUnit(devType, ri, LocalAppLanguage.current)
                        },
                        channelFilters = onlineChannelFilters,
                    )
                },
                exportStatus = exportStatus,
                exportStatusTone = exportStatusTone,
                onExportClick = {
                    when {
                        // Export is refused while monitoring runs, with a localized error in the
                        // header status; the report-available flag passed to the header further
                        // requires at least two points and one channel.
                        isRunning -> {
                            exportStatus = I18n.string(appLang, TrKey.ONLINE_EXPORT_ERR_RUNNING)
                            exportStatusTone = ExportStatusTone.ERROR
                        }
                        // Without report data or channels the export shows a no-data error instead
                        // of opening the wizard.
                        onlineReportData == null || uiEntries.isEmpty() -> {
                            exportStatus = I18n.string(appLang, TrKey.ONLINE_EXPORT_ERR_NO_DATA)
                            exportStatusTone = ExportStatusTone.ERROR
                        }
                        else -> showOnlineExportWizard.value = true
                    }
                },
                onlineReportAvailable = !isRunning && livePoints.size >= 2 && uiEntries.isNotEmpty(),
                onStartStop = {
                    onlineError = null
                    if (isRunning) {
                        // Stopping is never immediate from here; the confirmation dialog chooses
                        // whether to save.
                        showStopConfirm = true
                    } else {
                        // Runs in the composition-bound scope, which is cancelled when the screen
                        // leaves composition; failures are reported through onlineErrorState.
                        uiScope.launch {
                            startOnlineScreenMonitoring(manager, appLang, pollIntervalState, onlineErrorState)
                        }
                    }
                },
                onClearHistory = {
                    manager.online.clearOnlineHistory()
                },
            )
            // The banner appears only with a device; its abort action calls
            // stopOnlineMonitoring(true), the same argument as the save path of the stop dialog.
            device?.let { d ->
                OnlineSessionBanner(
                    phase = monitoringPhase,
                    measurementCount = livePoints.size,
                    deviceOn = d.status == com.garvimex.device.DeviceStatus.ON,
                    dark = isDark,
                    onAbort = { manager.online.stopOnlineMonitoring(true) },
                )
            }
            onlineError?.let { err ->
                Text(err, color = DS.red600, style = MaterialTheme.typography.bodySmall)
            }
            // Shown only when the builder returns text; the text turns red when at least one
            // violation is counted.
            buildOnlineThresholdStatusLine(onlineChannelFilters, onlineViolationCount, onlineViolationDurationSec, appLang)?.let {
                Text(it, color = if (onlineViolationCount > 0) DS.red600 else DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
            }
            if (device == null) {
                NoDeviceOnline(isDark = isDark)
            } else {
                // While monitoring is active but the device status is not ON, a waiting hint is
                // shown above the data.
                if (isRunning && device?.status != DeviceStatus.ON) {
                    Text(
                        t(TrKey.ONLINE_WAIT_DEVICE_ON),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (!hideLiveTiles) {
                    OnlineLiveTilesRow(
                        isDark = isDark,
                        isRunning = isRunning,
                        livePoints = livePoints,
                        lastMeasure = lastMeasure,
                        onlineDisplayChannels = onlineDisplayChannels,
                        channelColorSettings = channelColorSettings,
                        devType = devType,
                        derivedHygroConfig = derivedHygroConfig,
                        chartColorRev = chartColorRev,
                    )
                }
                // The section is composed only if charts or the table are visible; device is a
                // delegated property, so the null check above does not smart-cast it and !! is
                // used, while weight lets the section fill the remaining column height.
                if (!hideCharts || !hideTable) {
                    OnlineChartsAndTableSection(
                        hideCharts = hideCharts,
                        hideTable = hideTable,
                        isDark = isDark,
                        device = device!!,
                        pollInterval = pollInterval,
                        recordIntervalSec = recordIntervalSec,
                        livePoints = livePoints,
                        chartMode = chartMode,
                        splitSyncWheel = splitSyncWheel,
                        splitScrollable = splitScrollable,
                        onlineDisplayChannels = onlineDisplayChannels,
                        channelColorSettings = channelColorSettings,
                        derivedHygroConfig = derivedHygroConfig,
                        showDerivedAh = showDerivedAh,
                        showDerivedDewPoint = showDerivedDewPoint,
                        visibleChartChannelIndices = visibleChartChannelIndices,
                        onlineChannelFilters = onlineChannelFilters,
                        uiEntriesSize = uiEntries.size,
                        onlineFilterSig = onlineFilterSig,
                        devType = devType,
                        appLang = appLang,
                        valuePrecision = valuePrecision,
                        chartColorRev = chartColorRev,
                        displayUnitsEpoch = displayUnitsEpoch,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    )
                }
            }
        }
        // Local copies allow smart casts, so the dialog receives non-null report data and device.
        val reportData = onlineReportData
        val dv = device
        if (showOnlineExportWizard.value && reportData != null && dv != null) {
            // Channel labels pair each channel name with its display unit for the current device
            // type and language, matching those given to the filter popup.
            OnlineReportExportDialog(
                visible = true,
                isDark = isDark,
                reportData = reportData,
                device = dv,
                channelLabels = uiEntries.map { (ri, ch) ->
                    ch.chName to displayChannelUnit(devType, ri, LocalAppLanguage.current)
                },
                channelFilters = onlineChannelFilters,
                channelSelected = onlineChannelSelected,
                defaultTimeFrom = onlineExportTimeFrom,
                defaultTimeTo = onlineExportTimeTo,
                onDismiss = { showOnlineExportWizard.value = false },
                onExported = { path ->
                    exportStatus = path
                    exportStatusTone = ExportStatusTone.SUCCESS
                },
            )
        }

        // Both stop actions close the dialog first; the save action passes true to
        // stopOnlineMonitoring and the discard action passes false.
        if (showStopConfirm) {
            OnlineStopConfirmDialog(
                isDark = isDark,
                onDismiss = { showStopConfirm = false },
                onStopAndSave = {
                    showStopConfirm = false
                    manager.online.stopOnlineMonitoring(true)
                },
                onStopDiscard = {
                    showStopConfirm = false
                    manager.online.stopOnlineMonitoring(false)
                },
            )
        }
    }
}
