/*
 * Builds the report screen: a left panel where the user edits report filters and document fields,
 * and a right preview fed by those filters once they are applied. Each filter is kept twice, as an
 * edited copy bound to the panel and as an "applied" copy. An effect keyed on a combined string of
 * all edited values hands both copies to tryApplyReportFilters. A second effect, keyed on the
 * applied copies, rebuilds the cached data rows through collectRowsAsync. Session selections are
 * cleared when the device serial changes and trimmed when the number of loaded sessions shrinks.
 * The export buttons call exportReport with the applied state objects and a report kind.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.collectRowsAsync
import com.garvimex.reports.detectDerivedHygroConfigFromChannels
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.report.ReportDataTableSortState
import com.garvimex.ui.report.ReportExportKind
import com.garvimex.ui.report.ReportPreparePanel
import com.garvimex.ui.report.ReportPreviewSection

@Composable
fun ReportScreen() {
    // The composition local holds a State, so reading it through the delegate re-reads the theme
    // flag on every recomposition.
    val isDark by LocalThemeIsDark.current
    val appLang = LocalAppLanguage.current
    val manager = LocalAppDependencies.current.manager
    // One view model per manager; the effect below polls the logger time while the screen is shown
    // and stops when the manager changes or the screen leaves composition.
    val reportVm = remember(manager) { ReportViewModel(manager) }
    DisposableEffect(reportVm) { devicePollingEffect(reportVm, this) }
    val isLoading by reportVm.isLoadingState.collectAsState()
    val reportStatus = remember { mutableStateOf("") }
    val lastFilePath = remember { mutableStateOf<String?>(null) }
    // The State object is kept alongside the delegated value so the export and interval-sync
    // callbacks read the data current at click time, not the value captured when the lambda was
    // built.
    val dataState = reportVm.dataFlow.collectAsState()
    val data by dataState
    val loadingProg by reportVm.loadingProgress.collectAsState()
    val availableSessions by reportVm.sessionInfos.collectAsState()
    val device = reportVm.device
    val deviceSerialOrNull = device?.serialNumber
    // Zero when nothing is loaded; the session-pruning effect uses this count both as a key and as
    // the valid index range.
    val loadedSessionCount = data?.sessions?.size ?: 0
    // Каналы для отчёта: всё, кроме служебного T_bmp.
    val reportUiEntries =
        data
            ?.deviceType
            ?.uiChannelEntries()
            ?.filter { (_, ch) -> !ch.chName.equals("T_bmp", ignoreCase = true) }
            ?: emptyList()
    // Channels and channelRawIndexes are parallel lists, and the filter and selection lists below
    // are sized to match them, so position i means the same channel in all four.
    val channels = reportUiEntries.map { it.second }
    // Each value is the first element of an entry, kept from before T_bmp was removed; for entries
    // (0,T), (1,T_bmp), (2,H) this gives [0, 2] while channels holds [T, H].
    val channelRawIndexes = reportUiEntries.map { it.first }
    // Настройки документа (отчёт) — значения по умолчанию берём из локализации.
    val docName = remember(appLang) { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_DOC_NAME)) }
    val objName = remember(appLang) { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_OBJECT_NAME)) }
    val orgName = remember(appLang) { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_ORG_NAME)) }
    val executor = remember(appLang) { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_EXECUTOR_NAME)) }
    // Фильтры по каналам
    val channelFilters = remember(deviceSerialOrNull, channels.size) {
        mutableStateListOf(*Array(channels.size) { ChannelFilter() })
    }
    // Выбранные для отчёта каналы
    val channelSelected = remember(deviceSerialOrNull, channels.size) {
        // Every channel starts selected for the report.
        mutableStateListOf(*Array(channels.size) { true })
    }

    // Not keyed, so the time-filter toggle survives device and data changes.
    val timeFilterEnabled = remember {
        mutableStateOf(false)
    }
    // Each new data object resets the interval to the first session's start and the last session's
    // end in list order; it is an empty string when there is no data or no sessions.
    val timeFrom = remember(data) {
        mutableStateOf(
            data?.sessions?.firstOrNull()?.startDateTime?.let { formatReportIntervalInput(it) }.orEmpty(),
        )
    }
    val timeTo = remember(data) {
        mutableStateOf(
            data?.sessions?.lastOrNull()?.endDateTime?.let { formatReportIntervalInput(it) }.orEmpty(),
        )
    }
    // Опции отчета
    val includeSummary = remember { mutableStateOf(true) }
    val includeChart = remember { mutableStateOf(true) }
    val includeTable = remember { mutableStateOf(true) }
    val includeViolations = remember { mutableStateOf(true) }
    // Both derived options start off, and the panel receives canShowDerivedHygro to decide whether
    // to offer them.
    val includeDerivedDewPoint = remember { mutableStateOf(false) }
    val includeDerivedAbsoluteHumidity = remember { mutableStateOf(false) }
    // Определяем, какие производные данные доступны.
    val reportDerivedHygroConfig =
        remember(data) {
            // Null when no data is loaded or no hygro configuration is detected, which also makes
            // canShowDerivedHygro false and dewPointInfo empty.
            data?.let { detectDerivedHygroConfigFromChannels(it.deviceType.channels) }
        }
    val canShowDerivedHygro = reportDerivedHygroConfig != null
    val dewPointInfo =
        remember(reportDerivedHygroConfig, appLang) {
            reportDerivedHygroConfig?.let { dewPointCalculationDescription(it, appLang) }.orEmpty()
        }
    // Применённые фильтры (для использования в отчете)
    val appliedChannelFilters =
        remember(deviceSerialOrNull, channels.size) {
            // The applied copies are immutable lists inside a MutableState, so they only change by
            // replacing the whole list, and each replacement changes the key of the row-building
            // effect.
            mutableStateOf(List(channels.size) { ChannelFilter() })
        }
    val appliedChannelSelected =
        remember(deviceSerialOrNull, channels.size) {
            mutableStateOf(List(channels.size) { true })
        }
    val appliedTimeFilterEnabled = remember { mutableStateOf(false) }
    // Both remembers are keyed on data and timeFrom is created earlier in the same composition, so
    // the applied interval starts equal to the fresh default interval.
    val appliedTimeFrom = remember(data) { mutableStateOf(timeFrom.value) }
    val appliedTimeTo = remember(data) { mutableStateOf(timeTo.value) }
    // Three selections: the preview's own picker, the report filter picker, and the applied set,
    // which is set to null instead of an empty set in this file whenever nothing is chosen.
    val selectedSessionIndexes = remember { mutableStateListOf<Int>() }
    val reportFilterSessionIndexes = remember { mutableStateListOf<Int>() }
    val appliedSessionIndexes = remember { mutableStateOf<Set<Int>?>(null) }
    val showSessionPicker = remember { mutableStateOf(false) }
    val showReportFilterSessionPicker = remember { mutableStateOf(false) }
    // Holds the preview table's sort; it stays null until the preview reports one.
    val reportTableSortState = remember { mutableStateOf<ReportDataTableSortState?>(null) }
    // При смене устройства сбрасываем выбор сессий и окна выбора.
    LaunchedEffect(deviceSerialOrNull) {
        selectedSessionIndexes.clear()
        reportFilterSessionIndexes.clear()
        appliedSessionIndexes.value = null
        showSessionPicker.value = false
        showReportFilterSessionPicker.value = false
    }
    // Подставляем лимиты каналов, записанные в устройстве, если хотя бы один из них включён.
    LaunchedEffect(deviceSerialOrNull, loadedSessionCount, manager.device?.config?.hazardFlags) {
        val dev = manager.device ?: return@LaunchedEffect
        if (dev.supportsLegacyHazardExid() && reportUiEntries.isNotEmpty()) {
            val fromDevice = DeviceHazardCodec.toChannelFilters(dev.config, dev.type, reportUiEntries)
            if (fromDevice.any { it.enabled }) {
                // The loop is bounded by channelFilters, so extra items from the device are
                // ignored and missing ones become default filters.
                for (i in 0 until channelFilters.size) {
                    channelFilters[i] = fromDevice.getOrElse(i) { ChannelFilter() }
                }
            }
            return@LaunchedEffect
        }
    }
    // Убираем индексы сессий, которых больше нет в загруженных данных.
    LaunchedEffect(deviceSerialOrNull, loadedSessionCount) {
        // Example: with 3 loaded sessions the range is 0..2, a selection [1, 4] becomes [1], and
        // an applied set {4} becomes empty and therefore null.
        val validRange = 0 until loadedSessionCount
        // Lists are rewritten only when they hold an invalid index, so a valid selection is not
        // cleared and refilled, which would trigger needless recomposition.
        if (selectedSessionIndexes.any { it !in validRange }) {
            val keep = selectedSessionIndexes.filter { it in validRange }
            selectedSessionIndexes.clear()
            selectedSessionIndexes.addAll(keep)
        }
        if (reportFilterSessionIndexes.any { it !in validRange }) {
            val keepRf = reportFilterSessionIndexes.filter { it in validRange }
            reportFilterSessionIndexes.clear()
            reportFilterSessionIndexes.addAll(keepRf)
        }
        appliedSessionIndexes.value?.let { applied ->
            val kept = applied.filter { it in validRange }.toSet()
            appliedSessionIndexes.value = kept.takeIf { it.isNotEmpty() }
        }
    }
    // A plain copy is used as the remember key because the state list is the same object on every
    // recomposition; a copy compares unequal once its contents change.
    val reportSessionSelection = reportFilterSessionIndexes.toList()
    // Сессии, по которым считается доступный интервал; пустой выбор — все загруженные.
    val reportSessionsForRange =
        remember(data, reportSessionSelection) {
            val loadedSessions = data?.sessions ?: emptyList()
            if (reportSessionSelection.isEmpty()) {
                loadedSessions
            } else {
                // Indexes beyond the loaded sessions are dropped by getOrNull, and if none remain,
                // ifEmpty falls back to all loaded sessions.
                reportSessionSelection.mapNotNull(loadedSessions::getOrNull)
            }.ifEmpty { loadedSessions }
        }
    // Unlike timeFrom, this takes the earliest start and the latest end across the chosen sessions
    // regardless of their order; it is empty when there are no sessions.
    val reportAvailableTimeFrom =
        reportSessionsForRange
            .minByOrNull { it.startDateTime }
            ?.startDateTime
            ?.let { formatReportIntervalInput(it) }
            .orEmpty()
    val reportAvailableTimeTo =
        reportSessionsForRange
            .maxByOrNull { it.endDateTime }
            ?.endDateTime
            ?.let { formatReportIntervalInput(it) }
            .orEmpty()
    // Сборный ключ автоприменения фильтров отчёта: любое изменение (время вкл/выкл, интервал,
    // лимиты канала, состояние каналов, выбор сессий) перезапускает LaunchedEffect ниже.
    val reportFiltersAutoKey =
        buildString {
            append(timeFilterEnabled.value).append('\u001e')
            append(timeFrom.value).append('\u001e')
            append(timeTo.value).append('\u001e')
            append(reportAvailableTimeFrom).append('\u001e')
            append(reportAvailableTimeTo).append('\u001e')
            channelFilters.forEach { f ->
                append(f.enabled).append('\u001e')
                append(f.minStr).append('\u001e')
                append(f.maxStr).append('\u001e')
            }
            channelSelected.forEach { sel ->
                append(sel).append('\u001e')
            }
            append(reportFilterSessionIndexes.joinToString(","))
        }
    // A changed key cancels the previous run and starts a new one; an unchanged string does not
    // re-run it.
    LaunchedEffect(reportFiltersAutoKey) {
        tryApplyReportFilters(
            appLang,
            reportAvailableTimeFrom,
            reportAvailableTimeTo,
            channelFilters,
            channelSelected,
            reportFilterSessionIndexes,
            timeFilterEnabled,
            timeFrom,
            timeTo,
            reportStatus,
            appliedChannelFilters,
            appliedChannelSelected,
            appliedTimeFilterEnabled,
            appliedTimeFrom,
            appliedTimeTo,
            appliedSessionIndexes,
        )
    }
    // Кэш строк данных: пересчитываем при изменении применённых фильтров.
    val cachedRows = remember { mutableStateOf<List<DataRow>>(emptyList()) }
    // Tells the preview that rows are being rebuilt; cachedRows keeps the previous rows until the
    // new ones arrive.
    val isComputingRows = remember { mutableStateOf(false) }
    // A local copy lets the null check and collectRowsAsync use the same value that keyed the
    // effect.
    val safeDataForEffect = data
    // Keyed on the applied copies, not the edited ones, so panel edits rebuild the rows only after
    // tryApplyReportFilters changes an applied value; a key change during collection cancels the
    // running build.
    LaunchedEffect(
        safeDataForEffect,
        appliedChannelFilters.value,
        appliedChannelSelected.value,
        appliedTimeFilterEnabled.value,
        appliedTimeFrom.value,
        appliedTimeTo.value,
        appliedSessionIndexes.value,
    ) {
        // With no data the rows are cleared at once and no computing flag is set.
        if (safeDataForEffect == null) {
            cachedRows.value = emptyList()
            return@LaunchedEffect
        }
        isComputingRows.value = true
        val baseSettings =
            ReportSettings(
                timeFilterEnabled = appliedTimeFilterEnabled.value,
                timeFrom = appliedTimeFrom.value,
                timeTo = appliedTimeTo.value,
                channelFilters = appliedChannelFilters.value,
                selectedSessionIndexes = appliedSessionIndexes.value,
                device = manager.device,
                appLanguage = appLang,
            )
        // collectRowsAsync suspends here, and its result replaces the whole cached list in one
        // assignment.
        cachedRows.value = collectRowsAsync(safeDataForEffect, baseSettings)
        isComputingRows.value = false
    }
    val deviceTime by manager.deviceTime.collectAsState()
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Левая колонка — панель подготовки отчёта (280–340 dp), прокручивается по вертикали.
        Column(
            modifier =
                Modifier
                    .widthIn(280.dp, 340.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Arguments are positional and must follow the panel's parameter order. Each channel
            // is passed as its name with a unit found by its raw index, using DeviceType.UNKNOWN
            // before data loads. The hazard flag and the last callback let the user load device
            // limits by hand.
            ReportPreparePanel(
                isDark,
                docName.value,
                { docName.value = it },
                objName.value,
                { objName.value = it },
                orgName.value,
                { orgName.value = it },
                executor.value,
                { executor.value = it },
                channels.mapIndexed { idx, ch ->
                    ch.chName to
                        displayChannelUnit(
                            data?.deviceType ?: DeviceType.UNKNOWN,
                            channelRawIndexes.getOrElse(idx) { idx },
                            appLang,
                        )
                },
                channelFilters,
                channelSelected,
                timeFilterEnabled.value,
                { timeFilterEnabled.value = it },
                timeFrom.value,
                { timeFrom.value = it },
                timeTo.value,
                { timeTo.value = it },
                reportAvailableTimeFrom,
                reportAvailableTimeTo,
                includeSummary.value,
                { includeSummary.value = it },
                includeChart.value,
                { includeChart.value = it },
                includeTable.value,
                { includeTable.value = it },
                includeViolations.value,
                { includeViolations.value = it },
                canShowDerivedHygro,
                dewPointInfo,
                includeDerivedDewPoint.value,
                { includeDerivedDewPoint.value = it },
                includeDerivedAbsoluteHumidity.value,
                { includeDerivedAbsoluteHumidity.value = it },
                reportFilterSessionIndexes.size,
                data?.sessions?.size ?: 0,
                { showReportFilterSessionPicker.value = true },
                reportStatus.value,
                {
                    // The four export callbacks differ only in kind and last flag: Html and Pdf
                    // pass true, Csv and Xls pass false. All take state objects, so they use the
                    // applied values current at click time.
                    exportReport(
                        manager, appLang, dataState, appliedSessionIndexes, reportStatus,
                        showReportFilterSessionPicker, channelRawIndexes, appliedChannelSelected,
                        docName, objName, orgName, executor, appliedChannelFilters, appliedTimeFilterEnabled,
                        appliedTimeFrom, appliedTimeTo, includeSummary, includeChart, includeTable,
                        includeViolations, includeDerivedDewPoint, includeDerivedAbsoluteHumidity,
                        lastFilePath, ReportExportKind.Html, true,
                    )
                },
                {
                    // Same call as the HTML export, with the CSV kind and the flag set to false.
                    exportReport(
                        manager, appLang, dataState, appliedSessionIndexes, reportStatus,
                        showReportFilterSessionPicker, channelRawIndexes, appliedChannelSelected,
                        docName, objName, orgName, executor, appliedChannelFilters, appliedTimeFilterEnabled,
                        appliedTimeFrom, appliedTimeTo, includeSummary, includeChart, includeTable,
                        includeViolations, includeDerivedDewPoint, includeDerivedAbsoluteHumidity,
                        lastFilePath, ReportExportKind.Csv, false,
                    )
                },
                {
                    // Same call as the HTML export, with the PDF kind and the flag set to true.
                    exportReport(
                        manager, appLang, dataState, appliedSessionIndexes, reportStatus,
                        showReportFilterSessionPicker, channelRawIndexes, appliedChannelSelected,
                        docName, objName, orgName, executor, appliedChannelFilters, appliedTimeFilterEnabled,
                        appliedTimeFrom, appliedTimeTo, includeSummary, includeChart, includeTable,
                        includeViolations, includeDerivedDewPoint, includeDerivedAbsoluteHumidity,
                        lastFilePath, ReportExportKind.Pdf, true,
                    )
                },
                {
                    // Same call as the CSV export, with the XLS kind.
                    exportReport(
                        manager, appLang, dataState, appliedSessionIndexes, reportStatus,
                        showReportFilterSessionPicker, channelRawIndexes, appliedChannelSelected,
                        docName, objName, orgName, executor, appliedChannelFilters, appliedTimeFilterEnabled,
                        appliedTimeFrom, appliedTimeTo, includeSummary, includeChart, includeTable,
                        includeViolations, includeDerivedDewPoint, includeDerivedAbsoluteHumidity,
                        lastFilePath, ReportExportKind.Xls, false,
                    )
                },
                manager.device?.config?.hasHazard ?: false,
                { applyChannelFiltersFromDevice(manager, reportUiEntries, channelFilters) },
            )
        }

        // Правая колонка — предпросмотр отчёта, заполняет оставшуюся ширину.
        ReportPreviewSection(
            isDark,
            appLang,
            manager,
            data,
            isLoading,
            loadingProg,
            deviceTime,
            availableSessions,
            cachedRows.value,
            isComputingRows.value,
            channelRawIndexes,
            appliedChannelFilters.value,
            appliedChannelSelected.value,
            appliedSessionIndexes.value,
            appliedTimeFilterEnabled.value,
            appliedTimeFrom.value,
            appliedTimeTo.value,
            selectedSessionIndexes,
            reportFilterSessionIndexes,
            showSessionPicker.value,
            { showSessionPicker.value = it },
            showReportFilterSessionPicker.value,
            { showReportFilterSessionPicker.value = it },
            reportTableSortState.value,
            { reportTableSortState.value = it },
            { includeViolations.value = it },
            { syncIntervalToReportSessions(reportFilterSessionIndexes, dataState, timeFrom, timeTo) },
            { indexes: Set<Int> ->
                reportFilterSessionIndexes.clear()
                // Stored in ascending order whatever order the picker returns. Changing this list
                // also changes the auto-apply key, so tryApplyReportFilters runs again.
                reportFilterSessionIndexes.addAll(indexes.sorted())
                // The picked set is applied at once, without waiting for the auto-apply effect; an
                // empty pick becomes null.
                appliedSessionIndexes.value = indexes.takeIf { it.isNotEmpty() }
            },
            lastFilePath.value,
            Modifier.weight(1f),
        )
    }
}
