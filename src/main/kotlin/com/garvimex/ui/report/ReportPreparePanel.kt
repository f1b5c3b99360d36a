/*
 * Builds the report preparation column as five cards: document identity and session choice,
 * per-channel inclusion and limits, the measurement interval, report sections with optional
 * derived columns, and the status banner with export buttons. Values arrive as parameters and
 * edits leave through callbacks, except channel edits, which are written straight into the
 * caller's channelFilters and channelSelected lists. The only local state is the preset-mode
 * override plus the picker's side flag and chosen date. Typed or picked bounds go through
 * fromCustom and toCustom, while preset chips clear the override and then call onTimeFrom and
 * onTimeTo directly.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.MaskedReportDateTimeField
import com.garvimex.reports.ReportRangeDatePickerDialog
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.parseReportIntervalInputStrict
import com.garvimex.reports.reportWireFromDateAndTime
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsSwitch
import com.garvimex.theme.DsTextFieldVariant
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.PrimaryOutlineButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.SettingsToggleChip
import com.garvimex.theme.SubSectionTitle
import com.garvimex.theme.feedbackMessageBannerColors
import com.garvimex.theme.feedbackMessageTextColor
import com.garvimex.theme.feedbackMessageTone
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Preset mode set when a bound is typed or picked by hand. */
private const val PRESET_CUSTOM = "custom"

/**
 * Sets the override before forwarding, so when the caller recomposes with the new start value the
 * presets already read custom mode and none is highlighted, even when the typed value equals a
 * preset bound.
 */
internal fun onTimeFromCustom(onTimeFrom: (String) -> Unit, presetModeOverride: MutableState<String>, value: String) {
    presetModeOverride.value = PRESET_CUSTOM
    onTimeFrom(value)
}

internal fun onTimeToCustom(onTimeTo: (String) -> Unit, presetModeOverride: MutableState<String>, value: String) {
    presetModeOverride.value = PRESET_CUSTOM
    onTimeTo(value)
}

/**
 * Left column of the report screen: document fields, sessions in the report, channels and their
 * limits, the time interval, sections and derived columns, the status line and the export buttons.
 * Stateless apart from the open picker: every value comes from the caller and every edit goes back
 * through its callback.
 */
@Composable
fun ReportPreparePanel(
    isDark: Boolean,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    channelLabels: List<Pair<String, String>>,
    channelFilters: MutableList<ChannelFilter>,
    channelSelected: MutableList<Boolean>,
    timeFilterEnabled: Boolean,
    onTimeFilterEnabled: (Boolean) -> Unit,
    timeFrom: String,
    onTimeFrom: (String) -> Unit,
    timeTo: String,
    onTimeTo: (String) -> Unit,
    availableFrom: String,
    availableTo: String,
    includeSummary: Boolean,
    onIncludeSummary: (Boolean) -> Unit,
    includeChart: Boolean,
    onIncludeChart: (Boolean) -> Unit,
    includeTable: Boolean,
    onIncludeTable: (Boolean) -> Unit,
    includeViolations: Boolean,
    onIncludeViolations: (Boolean) -> Unit,
    canShowDerivedHygro: Boolean,
    dewPointInfo: String,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    selectedSessionCount: Int,
    loadedSessionCount: Int,
    onChooseSessions: () -> Unit,
    status: String,
    onExportHtml: () -> Unit,
    onExportCsv: () -> Unit,
    onExportPdf: () -> Unit,
    onExportXls: () -> Unit,
    hasHazard: Boolean,
    onThresholdsFromDevice: () -> Unit,
) {
    AppCard(isDark, Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.REPORT_PREPARE_TITLE), isDark)
        ReportMetadataIdentityFields(isDark, docName, onDocName, objName, onObjName, orgName, onOrgName, executor, onExecutor)
        Spacer(Modifier.height(12.dp))
        SubSectionTitle(t(TrKey.REPORT_SESSIONS_IN_REPORT), isDark)
        // The not-loaded case wins over the selection count, and zero selected means every session
        // is reported; for example 5 loaded and 0 selected gives the all-sessions text, then " ·
        // ", then the available text with 5.
        ReportHint(
            when {
                loadedSessionCount == 0 -> t(TrKey.REPORT_SESSION_LIST_NOT_LOADED)
                selectedSessionCount == 0 -> t(TrKey.REPORT_ALL_SESSIONS)
                else -> t(TrKey.DATA_SELECTED_COUNT, selectedSessionCount)
            } + " · " + t(TrKey.REPORT_AVAILABLE_FMT, loadedSessionCount.toString()),
            isDark,
        )
        SecondaryButton(t(TrKey.REPORT_CHOOSE_SESSIONS), onChooseSessions, isDark, Modifier.fillMaxWidth(), enabled = loadedSessionCount > 0)
    }

    AppCard(isDark, Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.REPORT_CHANNELS), isDark)
        if (channelLabels.isEmpty()) ReportHint(t(TrKey.REPORT_LOAD_DATA_FOR_FILTERS), isDark)
        // Row 1 puts the channel into the report; row 2 switches its limits on and holds min / max.
        channelLabels.forEachIndexed { i, (name, unit) ->
            val f = channelFilters.getOrNull(i) ?: return@forEachIndexed
            ReportCheckRow("$name, $unit", channelSelected.getOrElse(i) { true }, { channelSelected[i] = it }, isDark)
            Row(
                Modifier.fillMaxWidth().padding(start = 26.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each edit replaces element i with a copy of f, the value read in this
                // composition, changing one field; the caller's list is the only place the change
                // is kept.
                DsCheckbox(f.enabled, { channelFilters[i] = f.copy(enabled = it) }, Modifier.size(20.dp), isDark = isDark)
                // Disabled fields keep their text, so the limits reappear as they were when the
                // checkbox is turned back on.
                DsCompactOutlinedField(
                    f.minStr, { channelFilters[i] = f.copy(minStr = it) }, isDark, Modifier.weight(1f),
                    placeholder = t(TrKey.REPORT_MIN_SHORT), variant = DsTextFieldVariant.Threshold, enabled = f.enabled,
                )
                DsCompactOutlinedField(
                    f.maxStr, { channelFilters[i] = f.copy(maxStr = it) }, isDark, Modifier.weight(1f),
                    placeholder = t(TrKey.REPORT_MAX_SHORT), variant = DsTextFieldVariant.Threshold, enabled = f.enabled,
                )
            }
        }
        if (hasHazard) SecondaryButton(t(TrKey.REPORT_THRESH_FROM_DEVICE), onThresholdsFromDevice, isDark, Modifier.fillMaxWidth())
    }

    AppCard(isDark, Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.REPORT_MEASUREMENT_PERIOD), isDark)
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsSwitch(timeFilterEnabled, onTimeFilterEnabled, isDark = isDark)
            Spacer(Modifier.width(8.dp))
            Text(t(TrKey.REPORT_SET_INTERVAL), style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark))
        }
        if (availableFrom.isNotBlank()) ReportHint(t(TrKey.REPORT_AVAILABLE_RANGE_PREFIX) + "$availableFrom – $availableTo", isDark)
        // Both ends must parse for the hour presets to count back and for the pickers to open; a
        // null here makes every preset use the raw availableFrom text and disables both picker
        // buttons.
        val minI = parseReportIntervalInputStrict(availableFrom)
        val maxI = parseReportIntervalInputStrict(availableTo)
        // Empty means no override, and PRESET_CUSTOM keeps every preset chip off. It is remembered
        // without keys, so it outlives changes the caller makes to timeFrom and timeTo.
        val presetModeOverride = remember { mutableStateOf("") }
        // Rebuilt only when the callback instance changes; both wrappers share the one override
        // state.
        val fromCustom = remember(onTimeFrom) { TimeFromCustomFunction(onTimeFrom, presetModeOverride) }
        val toCustom = remember(onTimeTo) { TimeToCustomFunction(onTimeTo, presetModeOverride) }
        // With the filter off, the chips, fields and any open picker leave composition, and
        // pickFrom and pickDate are forgotten with them because they are remembered inside this
        // branch.
        if (timeFilterEnabled) {
            // A preset is shown as chosen while the fields hold exactly its bounds, unless a bound was
            // set by hand; the last hours count back from the end of the available range.
            val presets = listOf(TrKey.REPORT_PERIOD_WHOLE to 0L, TrKey.REPORT_PERIOD_1H to 1L, TrKey.REPORT_PERIOD_3H to 3L, TrKey.REPORT_PERIOD_6H to 6L)
                .map { (key, hours) ->
                    val from = if (hours == 0L || minI == null || maxI == null) availableFrom
                    else formatReportIntervalInput(maxOf(minI, maxI.minusSeconds(hours * 3600)))
                    // Each preset is key, start text, end text. Worked example: for a range from
                    // 10:00 to 12:00 on one day, the 1 h start is 12:00 minus 3600 s, so 11:00;
                    // the 3 h start, 09:00, is raised to the range start 10:00 by maxOf, and so is
                    // the 6 h one.
                    Triple(key, from, availableTo)
                }
            // firstOrNull picks the earliest match, so when presets share bounds, as the 3 h and 6
            // h ones do above, the earlier one is lit, and the whole-range preset wins if its text
            // matches too. A custom override, or fields matching no preset, leaves chosen null,
            // which lights the custom chip.
            val chosen = presets.firstOrNull { presetModeOverride.value != PRESET_CUSTOM && it.second == timeFrom && it.third == timeTo }
            FlowRow(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                presets.forEach { p ->
                    SettingsToggleChip(t(p.first), p == chosen, {
                        // Clearing the override first lets this chip show as chosen once the
                        // caller returns the new bounds.
                        presetModeOverride.value = ""
                        onTimeFrom(p.second)
                        onTimeTo(p.third)
                    }, isDark)
                }
                // Only switches the mode; both bounds keep their values, so the fields stay as
                // they were and every preset goes dark.
                SettingsToggleChip(t(TrKey.REPORT_PERIOD_CUSTOM), chosen == null, { presetModeOverride.value = PRESET_CUSTOM }, isDark)
            }
            // A null pickFrom means no picker is open, true edits the start and false the end; a
            // null pickDate means the date step, otherwise the time step for that date.
            var pickFrom by remember { mutableStateOf<Boolean?>(null) }
            var pickDate by remember { mutableStateOf<LocalDate?>(null) }
            val canPick = minI != null && maxI != null
            MaskedReportDateTimeField(t(TrKey.REPORT_FROM_DATETIME_LABEL), timeFrom, fromCustom, isDark, canPick) { pickFrom = true }
            Spacer(Modifier.height(8.dp))
            MaskedReportDateTimeField(t(TrKey.REPORT_TO_DATETIME_LABEL), timeTo, toCustom, isDark, canPick) { pickFrom = false }
            // The date is picked first, then the time of day; on the first and last day the time is
            // held inside the available range.
            val isFrom = pickFrom
            // pickFrom is a delegated var and cannot be smart-cast, so it is read once into
            // isFrom.
            if (isFrom != null && minI != null && maxI != null) {
                val zone = ZoneId.systemDefault()
                // An unparsable field opens the picker at the range end on the same side.
                val current = parseReportIntervalInputStrict(if (isFrom) timeFrom else timeTo) ?: if (isFrom) minI else maxI
                // Resets both steps, so the next opening starts again at the date dialog.
                val close = { pickFrom = null; pickDate = null }
                val date = pickDate
                if (date == null) {
                    // The date dialog is bounded by both range ends; choosing a date only stores
                    // it, which moves on to the time dialog.
                    ReportRangeDatePickerDialog(current, minI, maxI, isDark, close) { pickDate = it }
                } else {
                    val lo = minI.atZone(zone)
                    val hi = maxI.atZone(zone)
                    // Times are bounded only on a range end's own date. Worked example: a range
                    // from the first day at 14:30 to the third day at 09:15 allows 14:30 onward on
                    // the first day, any time on the second, and up to 09:15 on the third; when
                    // both ends share a date, both limits apply. The result goes through the same
                    // wrapper as typed input, then the picker closes.
                    ReportTimeSecondsWheelDialog(
                        initialTime = current.atZone(zone).toLocalTime(),
                        minTimeInclusive = if (date == lo.toLocalDate()) lo.toLocalTime() else LocalTime.MIN,
                        maxTimeInclusive = if (date == hi.toLocalDate()) hi.toLocalTime() else LocalTime.MAX,
                        isDark = isDark,
                        onDismiss = close,
                        onConfirm = { time ->
                            (if (isFrom) fromCustom else toCustom)(reportWireFromDateAndTime(date, time))
                            close()
                        },
                    )
                }
            }
        }
    }

    AppCard(isDark, Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.REPORT_SECTIONS), isDark)
        ReportCheckRow(t(TrKey.REPORT_SECTION_SUMMARY), includeSummary, onIncludeSummary, isDark)
        ReportCheckRow(t(TrKey.REPORT_SECTION_CHART), includeChart, onIncludeChart, isDark)
        ReportCheckRow(t(TrKey.REPORT_SECTION_DATA_TABLE), includeTable, onIncludeTable, isDark)
        ReportCheckRow(t(TrKey.REPORT_SECTION_VIOLATIONS), includeViolations, onIncludeViolations, isDark)
        // The derived-column rows appear only when canShowDerivedHygro is true; their flags are
        // passed in either way and are not reset here.
        if (canShowDerivedHygro) {
            Spacer(Modifier.height(8.dp))
            SubSectionTitle(t(TrKey.REPORT_EXTRA_COLUMNS), isDark)
            ReportCheckRow(t(TrKey.REPORT_DERIVED_TD_COL), includeDerivedDewPoint, onIncludeDerivedDewPoint, isDark, dewPointInfo)
            ReportCheckRow(t(TrKey.REPORT_DERIVED_AH_COL), includeDerivedAbsoluteHumidity, onIncludeDerivedAbsoluteHumidity, isDark)
            ReportHint(t(TrKey.REPORT_DERIVED_COLUMNS_HINT), isDark)
        }
    }

    AppCard(isDark, Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.REPORT_EXPORT_SECTION), isDark)
        if (status.isNotBlank()) {
            // The tone is derived from the status text and picks both the banner fill, the first
            // of the colour pair, and the text colour.
            val tone = feedbackMessageTone(status)
            Text(
                status,
                Modifier.fillMaxWidth().background(feedbackMessageBannerColors(tone, isDark).first, Radius.chipShape)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = feedbackMessageTextColor(tone, isDark),
                style = MaterialTheme.typography.labelSmall,
            )
            // The spacer sits inside the status branch, so no gap is left when the status is
            // blank.
            Spacer(Modifier.height(8.dp))
        }
        // PDF is the filled primary action; HTML is outlined, and CSV and XLS are secondary, each
        // 6 dp below the one before.
        PrimaryButton(t(TrKey.REPORT_GENERATE_PDF), onExportPdf, Modifier.fillMaxWidth())
        PrimaryOutlineButton(t(TrKey.REPORT_GENERATE_HTML), onExportHtml, isDark, Modifier.fillMaxWidth().padding(top = 6.dp))
        SecondaryButton(t(TrKey.ONLINE_EXPORT_SAVE_CSV), onExportCsv, isDark, Modifier.fillMaxWidth().padding(top = 6.dp))
        SecondaryButton(t(TrKey.ONLINE_EXPORT_SAVE_XLS), onExportXls, isDark, Modifier.fillMaxWidth().padding(top = 6.dp))
    }
}

@Composable
private fun ReportHint(text: String, isDark: Boolean) {
    Text(text, Modifier.padding(bottom = 6.dp), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark))
}

/**
 * Only the checkbox toggles; the label and icon take no clicks. A blank info string leaves out
 * both the spacer and the icon.
 */
@Composable
private fun ReportCheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit, isDark: Boolean, info: String = "") {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        DsCheckbox(checked, onChange, Modifier.size(20.dp), isDark = isDark)
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark))
        if (info.isNotBlank()) {
            Spacer(Modifier.width(4.dp))
            HoverInfoIcon(info, isDark)
        }
    }
}
