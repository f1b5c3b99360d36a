/*
 * Shows a three-step modal wizard that exports the online buffer as a PDF, HTML, CSV or XLS
 * report. Every form value lives in remembered state inside the dialog, so the values survive
 * moving between steps, and the same state objects go to whichever export function the user picks.
 * Step 1 edits the document identity and the section toggles, step 2 picks the channels and the
 * time interval, and step 3 shows a summary and the save buttons. Exports run in a
 * composition-bound coroutine scope and report failures through exportError, which is shown under
 * the content on every step.
 */
package com.garvimex.online.ui.export

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.MaskedReportDateTimeField
import com.garvimex.reports.detectDerivedHygroConfigFromChannels
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.isPdfReportGenerationSupported
import com.garvimex.reports.parseReportIntervalInputStrict
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.PrimaryOutlineButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.SettingsToggleChip
import com.garvimex.theme.SubSectionTitle
import com.garvimex.ui.report.ReportMetadataIdentityFields
import kotlinx.coroutines.launch

/**
 * Export wizard for the online buffer: step 1 the document fields and sections, step 2 the channels
 * and the interval, step 3 the summary and the save buttons. Each format runs its back-end, which
 * asks for the file, writes it and opens it; the dialog closes only after a successful write.
 */
@Composable
fun OnlineReportExportDialog(
    visible: Boolean,
    isDark: Boolean,
    reportData: DeviceData,
    device: Device?,
    channelLabels: List<Pair<String, String>>,
    channelFilters: List<ChannelFilter>,
    channelSelected: List<Boolean>,
    defaultTimeFrom: String,
    defaultTimeTo: String,
    onDismiss: () -> Unit,
    onExported: (String) -> Unit,
) {
    // Nothing is composed when hidden or without a device. The remembered state below then leaves
    // composition, so reopening the dialog starts again from the defaults.
    if (!visible || device == null) return
    val appLang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf(1) }
    val panelVisible = remember { mutableStateOf(false) }
    // With Unit as key, the effect starts once when the dialog enters composition. The card at the
    // AnimatedVisibility stays hidden until panelVisible turns true.
    LaunchedEffect(Unit, ShowPanelAction(panelVisible))
    val exportError = remember { mutableStateOf<String?>(null) }
    // The default texts are resolved in the language current at first composition; being
    // remembered, they keep user edits across steps and do not change if the language switches
    // while the dialog is open.
    val docName = remember { mutableStateOf(I18n.string(appLang, TrKey.ONLINE_EXPORT_DEFAULT_DOC_NAME)) }
    val objName = remember { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_OBJECT_NAME)) }
    val orgName = remember { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_ORG_NAME)) }
    val executor = remember { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_EXECUTOR_NAME)) }
    // The dialog's own copy of the channel choice; the screen's selection stays as it is.
    val selected = remember { channelSelected.toMutableStateList() }
    // The interval starts as the whole buffer with the time filter off, which matches what choose
    // sets for WHOLE_BUFFER.
    val preset = remember { mutableStateOf(OnlineExportIntervalPreset.WHOLE_BUFFER) }
    val timeFilterEnabled = remember { mutableStateOf(false) }
    // Seeded once from the caller's range. Later changes to defaultTimeFrom or defaultTimeTo reach
    // these fields only through choose.
    val timeFrom = remember { mutableStateOf(defaultTimeFrom) }
    val timeTo = remember { mutableStateOf(defaultTimeTo) }
    val includeSummary = remember { mutableStateOf(true) }
    val includeChart = remember { mutableStateOf(true) }
    val includeTable = remember { mutableStateOf(true) }
    val includeViolations = remember { mutableStateOf(true) }
    val includeDerivedDewPoint = remember { mutableStateOf(false) }
    val includeDerivedAbsoluteHumidity = remember { mutableStateOf(false) }
    // Recomputed on each recomposition. A non-null config makes the dew point and absolute
    // humidity toggles visible and is passed on to every exporter.
    val canShowDerivedHygro = detectDerivedHygroConfigFromChannels(reportData.deviceType.channels) != null
    // Disables the PDF button and is also handed to the step 3 summary.
    val pdfOk = isPdfReportGenerationSupported()
    // Created once and bound to the timeFrom and timeTo states, which the masked date fields in
    // CUSTOM mode use.
    val fromCustom = remember { TimeFromHandler(timeFrom) }
    val toCustom = remember { TimeToHandler(timeTo) }

    // The last hours count back from the newest point; custom starts from the whole buffer.
    fun choose(p: OnlineExportIntervalPreset) {
        preset.value = p
        // The filter is on for every preset except WHOLE_BUFFER, CUSTOM included.
        timeFilterEnabled.value = p != OnlineExportIntervalPreset.WHOLE_BUFFER
        // Any preset without a fixed hour count, such as CUSTOM, maps to 0 and keeps the default
        // start.
        val hours = when (p) {
            OnlineExportIntervalPreset.LAST_1H -> 1L
            OnlineExportIntervalPreset.LAST_3H -> 3L
            OnlineExportIntervalPreset.LAST_6H -> 6L
            else -> 0L
        }
        // The strict parse returns null for text it cannot read, and either null falls back to the
        // default start.
        val first = parseReportIntervalInputStrict(defaultTimeFrom)
        val last = parseReportIntervalInputStrict(defaultTimeTo)
        // The start is clamped to the oldest point. Example: buffer 10:30 to 12:00, LAST_1H gives
        // 11:00; LAST_3H gives 09:00, so maxOf keeps 10:30.
        timeFrom.value = if (hours == 0L || first == null || last == null) defaultTimeFrom
        else formatReportIntervalInput(maxOf(first, last.minusSeconds(hours * 3600)))
        // The end always resets to the newest point, so switching presets drops any custom end
        // typed earlier.
        timeTo.value = defaultTimeTo
    }

    // Turning off the platform width lets the card's 560 to 640 dp width apply. An outside dismiss
    // closes the dialog without exporting.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AnimatedVisibility(panelVisible.value) {
            AppDialogCard(isDark, Modifier.widthIn(min = 560.dp, max = 640.dp)) {
                SectionTitle(t(TrKey.ONLINE_EXPORT_DIALOG_TITLE), isDark)
                // Any step other than 1 or 2 shows the step 3 subtitle, matching the else branch
                // of the content below.
                SubSectionTitle(
                    t(when (step.value) {
                        1 -> TrKey.ONLINE_EXPORT_STEP1_SUBTITLE
                        2 -> TrKey.ONLINE_EXPORT_STEP2_SUBTITLE
                        else -> TrKey.ONLINE_EXPORT_STEP3_SUBTITLE
                    }),
                    isDark,
                )
                // Content is capped at 520 dp and scrolls, so long channel lists keep the button
                // row visible.
                Column(
                    Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    when (step.value) {
                        1 -> {
                            // The fields write straight into the shared states, which step 3 and
                            // the exporters then read.
                            ReportMetadataIdentityFields(
                                isDark, docName.value, { docName.value = it }, objName.value, { objName.value = it },
                                orgName.value, { orgName.value = it }, executor.value, { executor.value = it },
                                docLabel = t(TrKey.ONLINE_EXPORT_LABEL_DOCUMENT), objLabel = t(TrKey.ONLINE_EXPORT_LABEL_OBJECT),
                            )
                            SubSectionTitle(t(TrKey.REPORT_SECTIONS), isDark)
                            OnlineHideCheckboxRow(includeSummary.value, { includeSummary.value = it }, t(TrKey.ONLINE_EXPORT_SECTION_SUMMARY), isDark)
                            OnlineHideCheckboxRow(includeChart.value, { includeChart.value = it }, t(TrKey.ONLINE_EXPORT_CHARTS), isDark)
                            OnlineHideCheckboxRow(includeTable.value, { includeTable.value = it }, t(TrKey.ONLINE_EXPORT_SECTION_TABLE), isDark)
                            OnlineHideCheckboxRow(includeViolations.value, { includeViolations.value = it }, t(TrKey.REPORT_SECTION_VIOLATIONS), isDark)
                            // The derived columns are offered only when the channels support them;
                            // otherwise their toggles stay at false.
                            if (canShowDerivedHygro) {
                                OnlineHideCheckboxRow(includeDerivedDewPoint.value, { includeDerivedDewPoint.value = it }, t(TrKey.REPORT_DERIVED_TD_COL), isDark)
                                OnlineHideCheckboxRow(includeDerivedAbsoluteHumidity.value, { includeDerivedAbsoluteHumidity.value = it }, t(TrKey.REPORT_DERIVED_AH_COL), isDark)
                            }
                        }
                        2 -> {
                            SubSectionTitle(t(TrKey.ONLINE_EXPORT_LABEL_CHANNELS), isDark)
                            // With no channels only this hint appears, and the list below draws
                            // nothing.
                            if (channelLabels.isEmpty()) Text(t(TrKey.ONLINE_EXPORT_NO_CHANNELS), color = DS.textMuted(isDark))
                            // A label without a matching entry in selected shows as checked and
                            // ignores clicks. Example: 4 labels and 3 flags make row 4 fixed as
                            // checked.
                            channelLabels.forEachIndexed { i, (name, unit) ->
                                OnlineHideCheckboxRow(selected.getOrElse(i) { true }, { if (i < selected.size) selected[i] = it }, "$name, $unit", isDark)
                            }
                            SubSectionTitle(t(TrKey.ONLINE_EXPORT_LABEL_INTERVAL), isDark)
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // One chip per preset entry; the chip equal to the current preset
                                // is drawn as selected.
                                OnlineExportIntervalPreset.entries.forEach { p ->
                                    SettingsToggleChip(p.label(), preset.value == p, { choose(p) }, isDark)
                                }
                            }
                            // WHOLE_BUFFER shows a hint, CUSTOM shows editable start and end
                            // fields, and the fixed hour presets show the range choose computed as
                            // read-only text.
                            when (preset.value) {
                                OnlineExportIntervalPreset.WHOLE_BUFFER ->
                                    Text(t(TrKey.ONLINE_EXPORT_DEFAULT_BUFFER_HINT), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark))
                                OnlineExportIntervalPreset.CUSTOM -> {
                                    MaskedReportDateTimeField(t(TrKey.REPORT_FROM_DATETIME_LABEL), timeFrom.value, fromCustom, isDark)
                                    MaskedReportDateTimeField(t(TrKey.REPORT_TO_DATETIME_LABEL), timeTo.value, toCustom, isDark)
                                }
                                else -> Text(t(TrKey.ONLINE_EXPORT_INTERVAL_RANGE_FMT, timeFrom.value, timeTo.value), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark))
                            }
                        }
                        else -> {
                            // The point count is the sum of measuresCount over all sessions in
                            // reportData.
                            OnlineExportStep3Summary(
                                isDark, docName.value, objName.value, orgName.value, executor.value, channelLabels, selected,
                                channelFilters, includeSummary.value, includeChart.value, includeTable.value, includeViolations.value,
                                timeFilterEnabled.value, timeFrom.value, timeTo.value,
                                reportData.sessions.sumOf { it.measuresCount }.toInt(), device, pdfOk,
                            )
                            // All four buttons pass the dialog's own channel list and the same
                            // state objects, so each format exports the same choices.
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // The PDF export runs as an ExportPdfAction block and can only be
                                // started when PDF generation is supported.
                                PrimaryButton(t(TrKey.ONLINE_EXPORT_SAVE_PDF), {
                                    scope.launch(block = ExportPdfAction(device, appLang, exportError, selected, channelFilters, canShowDerivedHygro,
                                        docName, objName, orgName, executor, timeFilterEnabled, timeFrom, timeTo, includeSummary, includeChart,
                                        includeTable, includeViolations, includeDerivedDewPoint, includeDerivedAbsoluteHumidity, reportData, onExported, onDismiss))
                                }, enabled = pdfOk)
                                // The HTML export goes through runOnlineReportExport with the same
                                // arguments.
                                PrimaryOutlineButton(t(TrKey.ONLINE_EXPORT_SAVE_HTML), {
                                    scope.launch {
                                        runOnlineReportExport(device, appLang, exportError, selected, channelFilters, canShowDerivedHygro,
                                            docName, objName, orgName, executor, timeFilterEnabled, timeFrom, timeTo, includeSummary, includeChart,
                                            includeTable, includeViolations, includeDerivedDewPoint, includeDerivedAbsoluteHumidity, reportData, onExported, onDismiss)
                                    }
                                }, isDark)
                                // The CSV export goes through exportReportFile with the same
                                // arguments.
                                SecondaryButton(t(TrKey.ONLINE_EXPORT_SAVE_CSV), {
                                    scope.launch {
                                        exportReportFile(device, appLang, exportError, selected, channelFilters, canShowDerivedHygro,
                                            docName, objName, orgName, executor, timeFilterEnabled, timeFrom, timeTo, includeSummary, includeChart,
                                            includeTable, includeViolations, includeDerivedDewPoint, includeDerivedAbsoluteHumidity, reportData, onExported, onDismiss)
                                    }
                                }, isDark)
                                // exportOnlineReport clears the old error, asks for a file on Main
                                // and writes it on Default; only a successful write reports and
                                // dismisses.
                                SecondaryButton(t(TrKey.ONLINE_EXPORT_SAVE_XLS), {
                                    scope.launch {
                                        exportOnlineReport(device, appLang, exportError, selected, channelFilters, canShowDerivedHygro,
                                            docName, objName, orgName, executor, timeFilterEnabled, timeFrom, timeTo, includeSummary, includeChart,
                                            includeTable, includeViolations, includeDerivedDewPoint, includeDerivedAbsoluteHumidity, reportData, onExported, onDismiss)
                                    }
                                }, isDark)
                            }
                        }
                    }
                    // Shown on any step, so an export error stays visible after moving back.
                    // exportOnlineReport clears it when the next XLS attempt starts.
                    exportError.value?.let { Text(it, color = DS.red600, style = MaterialTheme.typography.labelSmall) }
                }
                // Navigation keeps step within 1 to 3: Back stops at 1 and Next is not drawn on 3.
                DialogButtonRow {
                    // On step 1 this button is Cancel and closes the dialog; on later steps it
                    // goes back one step and keeps every entered value.
                    SecondaryButton(t(if (step.value == 1) TrKey.CANCEL else TrKey.COMMON_BACK), {
                        if (step.value == 1) onDismiss() else step.value--
                    }, isDark)
                    // The weighted spacer pushes the Next button to the far edge of the row.
                    Spacer(Modifier.weight(1f))
                    // Next has no checks, so the user can reach step 3 with no channels or an
                    // unparsable custom interval.
                    if (step.value < 3) PrimaryButton(t(TrKey.COMMON_NEXT), { step.value++ })
                }
            }
        }
    }
}
