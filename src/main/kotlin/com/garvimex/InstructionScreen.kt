/*
 * Builds the in-app help page: a step-by-step guide card, three reference cards, and the dialog
 * each card opens. A single overlay state chooses which dialog, if any, is drawn after the
 * scrolling column. The dialogs show sidebar sections, glossary terms or FAQ entries as
 * collapsible accordions, and the FAQ is also filtered by a search field. All texts come from t
 * with TrKey values, and the lists are rebuilt on each call rather than stored.
 */
package com.garvimex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

/**
 * overlay lives in remember, so leaving and re-entering this screen starts with no dialog open.
 */
@Composable
fun InstructionScreen() {
    // The theme flag is read once per composition and passed to every child as isDark.
    val isDark = LocalThemeIsDark.current.value
    var overlay by remember { mutableStateOf(InstructionOverlay.None) }
    // The guide and the cards share one scrollable column. The dialogs below sit outside it, so
    // they do not scroll with the page.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        GuideCard(isDark)
        Text(t(TrKey.INSTR_REFERENCE), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
        // The three cards split the row width equally through weight 1f each, with 12 dp between
        // them.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each Triple pairs the overlay to open with the card's title and subtitle keys.
            // Clicking a card only sets overlay, and the when below reacts to it. clip comes
            // before clickable, so the click feedback is cut to the card shape.
            listOf(
                Triple(InstructionOverlay.Sections, TrKey.INSTR_SECTIONS, TrKey.INSTR_SIDEBAR_WHAT_EACH_AREA_DOES),
                Triple(InstructionOverlay.Glossary, TrKey.INSTR_GLOSSARY, TrKey.INSTR_TERMS_FROM_THIS_GUIDE),
                Triple(InstructionOverlay.Faq, TrKey.INSTR_FAQ, TrKey.INSTR_REPORTS_ONLINE_USB),
            ).forEach { (target, title, sub) ->
                AppCard(isDark, Modifier.weight(1f).clip(Radius.cardShape).clickable { overlay = target }) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(t(title), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
                        Text(t(sub), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
                    }
                }
            }
        }
    }

    // All three dialogs share close. It resets overlay to None, which removes the open dialog from
    // composition.
    val close = { overlay = InstructionOverlay.None }
    // The hint is built once per composition and passed to whichever dialog is open.
    val hint = t(TrKey.INSTR_TAP_A_HEADING_TO_SHOW_OR_HIDE_ITS_TEXT)
    // overlay holds a single value, so at most one dialog is shown; None draws nothing.
    when (overlay) {
        InstructionOverlay.None -> Unit
        // Sidebar sections become title and description pairs for the accordion.
        InstructionOverlay.Sections -> HelpDialogFrame(isDark, t(TrKey.INSTR_SIDEBAR_SECTIONS), close, hint) {
            Accordion(isDark, sidebarSections().map { it.title to it.description })
        }
        // Glossary entries map the term to the title and the definition to the body.
        InstructionOverlay.Glossary -> HelpDialogFrame(isDark, t(TrKey.INSTR_GLOSSARY_2), close, hint) {
            Accordion(isDark, glossaryEntries().map { it.term to it.definition })
        }
        InstructionOverlay.Faq -> HelpDialogFrame(isDark, t(TrKey.INSTR_FREQUENTLY_ASKED_QUESTIONS), close, hint) {
            // query is remembered inside the FAQ dialog content, so closing the dialog drops it
            // and reopening starts with an empty search.
            var query by remember { mutableStateOf("") }
            DsCompactOutlinedField(
                value = query,
                onValueChange = { query = it },
                isDark = isDark,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                placeholder = t(TrKey.INSTR_SEARCH_IN_QUESTIONS_OR_ANSWERS),
            )
            // Trimming makes a query of only spaces count as empty, which shows every entry.
            val q = query.trim()
            // Matching ignores case and checks both the question and the answer. For example, a
            // search for usb matches an entry whose answer contains USB even when its question
            // does not.
            val found = faqEntries().filter { q.isEmpty() || it.question.contains(q, true) || it.answer.contains(q, true) }
            // The no-match text appears above an accordion given an empty list, which then draws
            // no items.
            if (found.isEmpty()) {
                Text(t(TrKey.INSTR_NO_MATCHES_TRY_ANOTHER_KEYWORD), color = DS.textMuted(isDark), style = MaterialTheme.typography.bodyMedium)
            }
            // The accordion's expanded set survives filtering, so an entry opened before a search
            // is still open when it appears again.
            Accordion(isDark, found.map { it.question to it.answer })
        }
    }
}

/**
 * Open items are tracked by title rather than position. Entries with the same title open and close
 * together, and filtering the list does not change which ones are open.
 */
@Composable
private fun Accordion(isDark: Boolean, items: List<Pair<String, String>>) {
    var expanded by remember { mutableStateOf(setOf<String>()) }
    // Every item except the last gets a divider below it. With three items, items 0 and 1 have one
    // and item 2 does not.
    items.forEachIndexed { i, (title, body) ->
        HelpAccordionItem(
            isDark = isDark,
            title = title,
            expanded = title in expanded,
            onToggle = { expanded = if (title in expanded) expanded - title else expanded + title },
            showDividerBelow = i < items.lastIndex,
            body = body,
        )
    }
}

/**
 * Shows guideSteps one at a time. index is the current step, and done records that Done was
 * pressed on the last step. Both live in remember, so they reset when the card leaves composition.
 */
@Composable
private fun GuideCard(isDark: Boolean) {
    val steps = guideSteps()
    var index by remember { mutableStateOf(0) }
    var done by remember { mutableStateOf(false) }
    // index stays in range because Back is disabled at 0 and Next is shown only before the last
    // step.
    val step = steps[index]
    AppCard(isDark, Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(t(TrKey.INSTR_PROGRAM_GUIDE), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
            Text(t(TrKey.INSTR_ECLERK_M_LOGGERS_OVER_USB_FOLLOW_THE_WALKTHROUGH), style = MaterialTheme.typography.bodyMedium, color = DS.textMuted(isDark))
            // With six steps and index 0, this reads step 1 of 6 with 5 left; on the last step it
            // shows 0 left.
            Text(
                "${t(TrKey.INSTR_STEP)} ${index + 1} ${t(TrKey.INSTR_OF)} ${steps.size} · ${steps.lastIndex - index} ${t(TrKey.INSTR_LEFT)}",
                style = MaterialTheme.typography.labelMedium,
                color = DS.blue600,
            )
            Text(step.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
            GuideLabel(t(TrKey.INSTR_GOAL), isDark)
            Text(step.goal, style = MaterialTheme.typography.bodyMedium, color = DS.textSub(isDark))
            GuideLabel(t(TrKey.INSTR_RECOMMENDED_ACTIONS), isDark)
            // Each action gets its own bullet line, in list order.
            step.actions.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium, color = DS.textSub(isDark)) }
            GuideLabel(t(TrKey.INSTR_PURPOSE_OF_THIS_STEP), isDark)
            Text(step.details, style = MaterialTheme.typography.bodyMedium, color = DS.textSub(isDark))
            // Only the Done button sets done, and it exists only on the last step, so the message
            // appears there alone.
            if (done) {
                Text(t(TrKey.INSTR_GUIDE_COMPLETE_CONTINUE_WITH_YOUR_LOGGER_IN_DATA), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = DS.green600)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Back also clears done, so stepping back from the finished last step hides the
                // completion message.
                SecondaryButton(text = t(TrKey.INSTR_BACK), onClick = { index--; done = false }, isDark = isDark, enabled = index > 0)
                // Restart is always enabled and returns to step 1 with done cleared.
                SecondaryButton(text = t(TrKey.INSTR_RESTART), onClick = { index = 0; done = false }, isDark = isDark)
                // The last button changes from Next to Done on the final step. Next never needs to
                // clear done, because done can only be true on that step.
                if (index < steps.lastIndex) {
                    PrimaryButton(text = t(TrKey.INSTR_NEXT), onClick = { index++ })
                } else {
                    PrimaryButton(text = t(TrKey.INSTR_DONE), onClick = { done = true })
                }
            }
        }
    }
}

/**
 * This is the shared style for the goal, recommended actions and purpose headings inside a step.
 */
@Composable
private fun GuideLabel(text: String, isDark: Boolean) {
    Text(text, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark))
}

/**
 * Each call builds a fresh list of nine sections from t, and the Sections dialog shows them in
 * this order.
 */
@Composable
private fun sidebarSections(): List<SidebarSection> = listOf(
    SidebarSection(t(TrKey.INSTR_DEVICE), t(TrKey.INSTR_TIME_SYNC_WITH_THE_PC_VIEWING_AND_WRITING_CONFIG)),
    SidebarSection(t(TrKey.INSTR_ONLINE), t(TrKey.INSTR_CYCLIC_POLLING_WHILE_THE_LOGGER_IS_ON_A_LIVE_TAB)),
    SidebarSection(t(TrKey.INSTR_DATA), t(TrKey.INSTR_RECORDING_SESSION_CATALOG_SELECTIVE_DOWNLOAD_FRO)),
    SidebarSection(t(TrKey.INSTR_CHART), t(TrKey.INSTR_TRENDS_FROM_LOADED_MEASUREMENTS_SCALING_CURSOR_A)),
    SidebarSection(t(TrKey.INSTR_REPORT), t(TrKey.INSTR_EXPORT_TO_PDF_HTML_CSV_AND_OPTIONALLY_EXCEL_XLSX)),
    SidebarSection(t(TrKey.INSTR_EVENT_LOG), t(TrKey.INSTR_USER_ACTION_AUDIT_TRAIL_CSV_EXPORT_WHEN_NEEDED_U)),
    SidebarSection(t(TrKey.INSTR_ECLERK_M_MODIFICATIONS), t(TrKey.INSTR_SHORT_OVERVIEW_OF_THE_ECLERK_M_FAMILY_COMPATIBLE)),
    SidebarSection(t(TrKey.INSTR_GUIDE), t(TrKey.INSTR_USB_WALKTHROUGH_GLOSSARY_AND_FAQS_ON_THIS_PAGE_E)),
    SidebarSection(t(TrKey.INSTR_SETTINGS), t(TrKey.INSTR_UI_LANGUAGE_THEME_DISPLAY_UNITS_AND_OTHER_APPEAR)),
)

/**
 * The glossary dialog shows the terms in list order; no sorting is applied.
 */
@Composable
private fun glossaryEntries(): List<GlossaryEntry> = listOf(
    GlossaryEntry(t(TrKey.INSTR_RECORDING_SESSION), t(TrKey.INSTR_A_CONTINUOUS_MEASUREMENT_RECORDING_SEGMENT_IN_LO)),
    GlossaryEntry(t(TrKey.INSTR_MFT_SESSION_CATALOG), t(TrKey.INSTR_THE_INDEX_OF_RECORDINGS_IN_LOGGER_MEMORY_A_CATAL)),
    GlossaryEntry(t(TrKey.INSTR_ONLINE_MONITORING), t(TrKey.INSTR_CYCLIC_POLLING_WHILE_THE_LOGGER_IS_ON_MEASUREMEN)),
    GlossaryEntry(t(TrKey.INSTR_VIOLATION_THRESHOLDS), t(TrKey.INSTR_LOWER_ANDOR_UPPER_BOUND_PER_CHANNEL_CHARTS_AND_R)),
    GlossaryEntry(t(TrKey.INSTR_ON_DEVICE_VIOLATION_LATCH), t(TrKey.INSTR_IF_A_PARAMETER_STAYS_OUT_OF_RANGE_LONGER_THAN_TH)),
    GlossaryEntry(t(TrKey.INSTR_NA_ON_A_CHANNEL), t(TrKey.INSTR_NO_VALID_VALUE_SENSOR_ABSENT_LINE_BREAK_OR_DEVIC)),
    GlossaryEntry(t(TrKey.INSTR_MULTIPLE_USB_LOGGERS), t(TrKey.INSTR_THE_APPLICATION_TOP_BAR_SELECTS_THE_ACTIVE_LOGGE)),
    GlossaryEntry(t(TrKey.INSTR_ECL_FILE), t(TrKey.INSTR_A_SNAPSHOT_OF_CONFIGURATION_AND_DATA_SAVED_ON_TH)),
    GlossaryEntry(t(TrKey.INSTR_HID_AND_USB_TRAFFIC), t(TrKey.INSTR_COMMUNICATION_WITH_ECLERK_M_LOGGERS_USES_THE_HID)),
    GlossaryEntry(t(TrKey.INSTR_ONLINE_BUFFER), t(TrKey.INSTR_THE_LATEST_POINTS_SHOWN_IN_THE_ONLINE_TABLE_AND_)),
    GlossaryEntry(t(TrKey.INSTR_REPORT_EXPORT), t(TrKey.INSTR_CREATES_PDF_HTML_CSV_OR_EXCEL_FROM_SELECTED_SESS)),
    GlossaryEntry(t(TrKey.INSTR_DISPLAY_UNITS), t(TrKey.INSTR_HOW_MEASURED_QUANTITIES_APPEAR_IN_TABLES_CHARTS_)),
    GlossaryEntry(t(TrKey.INSTR_ON_DEVICE_CONFIGURATION_VS_DATA), t(TrKey.INSTR_CONFIGURATION_IS_OPERATING_PARAMETERS_INTERVAL_S)),
    GlossaryEntry(t(TrKey.INSTR_START_DELAY), t(TrKey.INSTR_IF_THE_DEVICE_FIRMWARE_SUPPORTS_START_DELAY_EXID)),
    GlossaryEntry(t(TrKey.INSTR_RECORDING_FIELD_TEMPLATE), t(TrKey.INSTR_A_NAMED_SET_OF_CONFIGURATION_FIELD_VALUES_SAVED_)),
)

/**
 * This order is the order shown, and search results keep it because filter preserves order.
 */
@Composable
private fun faqEntries(): List<FaqEntry> = listOf(
    FaqEntry(t(TrKey.INSTR_HOW_IS_DATA_DIFFERENT_FROM_CHART), t(TrKey.INSTR_DATA_PROVIDES_TABLES_SELECTIVE_SESSION_DOWNLOAD_)),
    FaqEntry(t(TrKey.INSTR_WHERE_DO_I_SYNC_TIME_WITH_THE_PC), t(TrKey.INSTR_IN_DEVICE_USE_THE_LOGGER_TIME_BLOCK_REFRESH_THE_)),
    FaqEntry(t(TrKey.INSTR_WHY_DID_ONLINE_DATA_DISAPPEAR_AFTER_SWITCHING_US), t(TrKey.INSTR_BY_DESIGN_THE_OPERATIONAL_BUFFER_AND_CHART_BELON)),
    FaqEntry(t(TrKey.INSTR_CAN_TWO_LOGGERS_BE_USED_AT_THE_SAME_TIME), t(TrKey.INSTR_TWO_LOGGERS_MAY_BE_CONNECTED_OVER_USB_BUT_COMMAN)),
    FaqEntry(t(TrKey.INSTR_WHAT_DOES_THE_LANGUAGE_IN_SETTINGS_AFFECT), t(TrKey.INSTR_UI_LABELS_SOME_SYSTEM_MESSAGES_AND_SECTIONS_OF_P)),
    FaqEntry(t(TrKey.INSTR_WHERE_IS_AN_EXPORTED_REPORT_SAVED), t(TrKey.INSTR_EXPORT_BUTTONS_OPEN_THE_SYSTEM_SAVE_DIALOGYOU_CH)),
    FaqEntry(t(TrKey.INSTR_HOW_DO_I_REPORT_ON_ONLINE_DATA), t(TrKey.INSTR_THE_MAIN_REPORT_SECTION_BUILDS_FROM_SESSIONS_LOA)),
    FaqEntry(t(TrKey.INSTR_WHAT_IS_NEEDED_FOR_A_STANDARD_ARCHIVE_REPORT), t(TrKey.INSTR_REPORT_NEEDS_MEASUREMENTSEITHER_ALREADY_LOADED_I)),
    FaqEntry(t(TrKey.INSTR_CAN_I_VIEW_DATA_WITHOUT_A_CONNECTED_LOGGER), t(TrKey.INSTR_YESOPEN_A_SAVED_ECL_WITH_CONFIGURATION_AND_DATA_)),
    FaqEntry(t(TrKey.INSTR_HOW_DO_CHART_THRESHOLDS_DIFFER_FROM_LOGGER_CONFI), t(TrKey.INSTR_THRESHOLDS_WRITTEN_TO_THE_LOGGER_UNDER_DEVICE_GO)),
    FaqEntry(t(TrKey.INSTR_HOW_DO_I_LOAD_SESSIONS_FROM_THE_LOGGER), t(TrKey.INSTR_OPEN_DATA_WAIT_FOR_THE_SESSION_CATALOG_SELECT_RO)),
    FaqEntry(t(TrKey.INSTR_WHERE_IS_THE_MODEL_AND_SERIAL_NUMBER), t(TrKey.INSTR_SUMMARY_IN_THE_TOP_BAR_DETAILS_AND_SN_UNDER_DEVI)),
    FaqEntry(t(TrKey.INSTR_CAN_I_WRITE_CONFIGURATION_WITHOUT_ONLINE), t(TrKey.INSTR_NOWRITING_TO_THE_LOGGER_NEEDS_A_STABLE_USB_LINK_)),
    FaqEntry(t(TrKey.INSTR_WHERE_DO_I_START_AND_STOP_ONLINE), t(TrKey.INSTR_UNDER_ONLINE_START_BEGINS_POLLING_STOP_ENDS_AND)),
    FaqEntry(t(TrKey.INSTR_WHY_IS_THE_CHART_EMPTY), t(TrKey.INSTR_USUALLY_NO_MEASUREMENTS_ARE_LOADED_IN_DATA_YET_L)),
    FaqEntry(t(TrKey.INSTR_WHERE_ARE_LANGUAGE_THEME_AND_DISPLAY_UNITS), t(TrKey.INSTR_OPEN_SETTINGS_LANGUAGE_AND_THEME_ARE_GLOBAL_CHAN)),
    FaqEntry(t(TrKey.INSTR_WHERE_IS_THE_ACTION_HISTORY), t(TrKey.INSTR_USE_EVENT_LOG_IN_THE_SIDEBAR_EXPORT_TO_CSV_IF_NE)),
    FaqEntry(t(TrKey.INSTR_HOW_DO_I_PREVIEW_A_REPORT_BEFORE_PDF), t(TrKey.INSTR_IN_REPORT_GENERATE_HTML_FIRST_FOR_A_QUICK_CHECK_)),
    FaqEntry(t(TrKey.INSTR_WHERE_ARE_CHART_ONLY_HIGHLIGHT_THRESHOLDS), t(TrKey.INSTR_USE_THE_CHANNEL_PANEL_IN_CHART_FOR_ONLINE_USE_TH)),
    FaqEntry(t(TrKey.INSTR_HOW_DO_I_OPEN_AN_ARCHIVE_FROM_ANOTHER_PC), t(TrKey.INSTR_USE_A_SAVED_ECL_SNAPSHOT_FROM_THE_WELCOME_SCREEN)),
    FaqEntry(t(TrKey.INSTR_WHAT_IF_THE_TOP_BAR_IS_NOT_ONLINE), t(TrKey.INSTR_CHECK_USB_CABLEPORT_WITHOUT_A_HUB_CONFIRM_THE_RI)),
    FaqEntry(t(TrKey.INSTR_WHERE_DO_I_PICK_THE_REPORT_INTERVAL_AND_CHANNELS), t(TrKey.INSTR_UNDER_REPORT_INTERVAL_FIELDS_PLUS_CHANNEL_AND_SE)),
)

/**
 * Six steps. GuideCard reads title, goal, actions and details from each one, and its counter takes
 * the total from the size of this list.
 */
@Composable
private fun guideSteps(): List<GuideStep> = listOf(
    GuideStep(
        t(TrKey.INSTR_STEP_1_CONNECTION_AND_TOP_BAR),
        t(TrKey.INSTR_THE_LOGGER_APPEARS_IN_THE_APPLICATION_WITH_A_STA),
        listOf(t(TrKey.INSTR_CONNECT_USB_AND_WAIT_FOR_GREEN_ONLINE_IN_THE_APP), t(TrKey.INSTR_IF_SEVERAL_USB_DEVICES_ARE_PRESENT_SELECT_THE_AC), t(TrKey.INSTR_DO_NOT_RUN_LEGACY_TOOLS_ECLERK_MIX_ECLERK_RESET_), t(TrKey.INSTR_IF_THE_LINK_IS_UNSTABLE_USE_A_MOTHERBOARD_USB_PO)),
        t(TrKey.INSTR_USB_STABILITY_OUTWEIGHS_RAW_SPEED_AN_INTERMITTEN),
    ),
    GuideStep(
        t(TrKey.INSTR_STEP_2_DEVICE_TIME_AND_CONFIGURATION),
        t(TrKey.INSTR_LOGGER_CLOCK_AGREES_WITH_THE_PC_CONFIGURATION_PA),
        listOf(t(TrKey.INSTR_IN_DEVICE_OPEN_LOGGER_TIME_REFRESH_THE_DISPLAY_A), t(TrKey.INSTR_REVIEW_RECORDING_PERIOD_OBJECT_NAME_START_MODE_I), t(TrKey.INSTR_WRITING_CONFIGURATION_IS_DELIBERATE_CHANGING_THE)),
        t(TrKey.INSTR_ACCURATE_TIME_ANCHORS_CHARTS_REPORTS_AND_ON_DEVI),
    ),
    GuideStep(
        t(TrKey.INSTR_STEP_3_DATA_AND_CHART),
        t(TrKey.INSTR_REQUIRED_RECORDING_SESSIONS_ARE_LOADED_TRENDS_AR),
        listOf(t(TrKey.INSTR_DATA_SELECT_RECORDING_SESSIONS_YOU_NEED_NOT_LOAD), t(TrKey.INSTR_CHART_COMBINED_OR_SPLIT_SCALE_WITH_THE_MOUSE_WHE), t(TrKey.INSTR_THRESHOLDS_ARE_CONFIGURED_IN_THE_CHANNEL_PANEL_L)),
        t(TrKey.INSTR_SELECT_SESSIONS_AND_LOAD_DATA_FIRST_THEN_ANALYZE),
    ),
    GuideStep(
        t(TrKey.INSTR_STEP_4_ONLINE_MONITORING),
        t(TrKey.INSTR_UNDERSTAND_LIVE_READINGS_AND_HOW_TO_STOP_RECORDI),
        listOf(t(TrKey.INSTR_START_SETS_THE_ACTIVE_LOGGER_TO_ON_AND_BEGINS_PO), t(TrKey.INSTR_ONLINE_FOLLOWS_THE_SELECTED_USB_PORT_FOR_ANOTHER), t(TrKey.INSTR_THE_ONLINE_TABLE_AND_CHART_ARE_A_DISPLAY_BUFFER_)),
        t(TrKey.INSTR_MISSING_VALUES_RENDER_AS_GRAY_DASHES_COLORED_DAS),
    ),
    GuideStep(
        t(TrKey.INSTR_STEP_5_REPORT),
        t(TrKey.INSTR_PRODUCE_PDF_HTML_CSV_ANDOR_EXCEL_FILES_WITH_THE_),
        listOf(t(TrKey.INSTR_ENTER_THE_REPORT_TITLE_BLOCK_AND_SELECT_SECTIONS), t(TrKey.INSTR_SET_THE_TIME_INTERVAL_AND_CHANNEL_FILTERS_OPTION)),
        t(TrKey.INSTR_REPORTS_ARE_BUILT_FROM_DATA_ALREADY_LOADED_IN_DA),
    ),
    GuideStep(
        t(TrKey.INSTR_STEP_6_LOG_SETTINGS_REFERENCE),
        t(TrKey.INSTR_WHERE_TO_FIND_THE_ACTION_LOG_AND_HOW_TO_ADJUST_T),
        listOf(t(TrKey.INSTR_EVENT_LOG_RECORDS_USER_ACTIONS_CSV_EXPORT_IS_AVA), t(TrKey.INSTR_SETTINGS_COVER_UI_LANGUAGE_THEME_UNITS_AND_ADDIT), t(TrKey.INSTR_ECLERK_M_MODIFICATIONS_LISTS_ECLERK_M_MODELS_SUP)),
        t(TrKey.INSTR_ADDITIONAL_SCREENS_MAY_APPEAR_IN_THE_MENU_DEPEND),
    ),
)
