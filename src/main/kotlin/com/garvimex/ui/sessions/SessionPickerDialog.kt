/*
 * Shows a modal dialog listing sessions as checkable rows, plus helpers that build each row's
 * title and subtitle text. The caller owns the selection: the dialog reads `selectedIndexes` and
 * reports toggles, select-all, clear, refresh, cancel and confirm through callbacks, and never
 * changes that set itself. Indexes are positions in `sessions`, so after a refresh changes the
 * list the caller must bring its set back in line. `footerStyle` picks one of two footer layouts
 * and the confirm-label rule. `wideDialog` picks one of two card sizes.
 */
package com.garvimex.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.TrKey
import com.garvimex.device.data.SessionInfo
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Shared by every row, so the date pattern is built once; its zone is read from the system default
 * when this property is first initialized.
 */
private val sessionDateFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    .withZone(ZoneId.systemDefault())

/**
 * Time-of-day formatter, used for the start and end of each session in the subtitles and in the
 * plain range string.
 */
private val sessionTimeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    .withZone(ZoneId.systemDefault())

/**
 * Returns the title and subtitle as a pair so a caller can fill both slots from one call.
 */
@Composable
fun sessionPickerRowLabelsLoc(index: Int, session: SessionInfo): Pair<String, String> {
    // Rows are numbered from one: index 0 gives number 1, next to the start date formatted as
    // dd.MM.yyyy.
    val title =
        t(TrKey.SESSION_PICKER_ROW_TITLE_FMT, index + 1, sessionDateFmt.format(session.startDateTime))
    // Reuses the subtitle builder so row subtitles look the same wherever they are shown.
    val subtitle = sessionPickerSubtitleLoc(session)
    return title to subtitle
}

/**
 * Joins start and end times, measure count and period with short unit labels; for example a
 * 10:00:00–10:05:00 session with 30 measures and period 10 gives "10:00:00 — 10:05:00 · 30 <meas>
 * · 10 <sec>".
 */
@Composable
fun sessionPickerSubtitleLoc(session: SessionInfo): String =
    "${sessionTimeFmt.format(session.startDateTime)} — ${sessionTimeFmt.format(session.endDateTime)} · ${session.measuresCount} ${t(TrKey.DATA_MEAS_SHORT)} · ${session.period} ${t(TrKey.DATA_SEC_SHORT)}"

/**
 * Not composable and uses no unit labels, so it can be called outside composition; date and start
 * time are separated by two spaces.
 */
fun sessionPickerDateTimeRangeLoc(session: SessionInfo): String =
    "${sessionDateFmt.format(session.startDateTime)}  ${sessionTimeFmt.format(session.startDateTime)} — ${sessionTimeFmt.format(session.endDateTime)}"

/**
 * Универсальный диалог выбора сессий:
 * - [footerStyle] = DataApply: текст выбора над кнопками Отмена / подтверждение.
 * - [footerStyle] = LoadSelected: текст выбора и кнопки Отмена / подтверждение в одной строке.
 */
@Composable
fun SessionPickerDialog(
    isDark: Boolean,
    sessions: List<SessionInfo>,
    selectedIndexes: Set<Int>,
    title: String,
    emptyMessage: String,
    selectAllLabel: String,
    clearSelectionLabel: String,
    refreshListLabel: String,
    cancelLabel: String,
    confirmLabel: String,
    /** Только для [SessionPickerFooterStyle.LoadSelected]: текст кнопки при 0 выбранных строк. */
    confirmLabelWhenNoneSelected: String? = null,
    selectedFooterText: String,
    sessionTitle: @Composable (Int, SessionInfo) -> String,
    sessionSubtitle: @Composable (SessionInfo) -> String,
    footerStyle: SessionPickerFooterStyle,
    onToggleIndex: (Int) -> Unit,
    onSelectAll: () -> Unit,
    onClearSelection: () -> Unit,
    onRefreshList: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    /** Дополнительная строка под заголовком. */
    subtitle: String? = null,
    /** Широкий диалог (720–1200 dp) вместо узкого (520–700 dp). */
    wideDialog: Boolean = false,
) {
    // Dismissing the dialog from outside calls `onCancel`, the same path as the Cancel button.
    Dialog(onDismissRequest = onCancel) {
        // Wide mode takes 92% of the available width, clamped to 720–1200 dp. Narrow mode sets
        // only the 520–700 dp bounds.
        val cardModifier = if (wideDialog)
            Modifier
                .fillMaxWidth(0.92f)
                .widthIn(min = 720.dp, max = 1200.dp)
        else
            Modifier.widthIn(min = 520.dp, max = 700.dp)
        // Both card branches below render the same content from this single lambda.
        val cardContent: @Composable ColumnScope.() -> Unit = {
            Text(
                text = title,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            if (subtitle != null) {
                // The gap under the title appears only when a subtitle is shown.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = subtitle,
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(if (subtitle != null) 10.dp else 8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Select-all and clear are grouped on the left. Refresh is pushed to the right by
                // SpaceBetween.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton(selectAllLabel, onSelectAll, isDark = isDark)
                    SecondaryButton(clearSelectionLabel, onClearSelection, isDark = isDark)
                }
                SecondaryButton(refreshListLabel, onRefreshList, isDark = isDark)
            }
            if (footerStyle == SessionPickerFooterStyle.LoadSelected) {
                // Only the LoadSelected layout puts a divider between the toolbar and the list.
                Spacer(Modifier.height(10.dp))
                AppDivider(isDark = isDark)
                Spacer(Modifier.height(8.dp))
            } else {
                // DataApply gets the same 10 dp gap but no divider.
                Spacer(Modifier.height(10.dp))
            }

            if (sessions.isEmpty()) {
                // A fixed 140 dp box keeps the dialog from collapsing when there is nothing to
                // list.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = emptyMessage,
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // The list is a plain scrolling Column, so every row is composed at once; its
                // height stays between 180 and 360 dp and scrolls past that.
                val scroll = rememberScrollState()
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 180.dp, max = 360.dp)
                        .verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // `checked` is worked out again from the caller's set on every recomposition;
                    // indexes in the set that are outside the list never match a row.
                    sessions.forEachIndexed { idx, s ->
                        val checked = selectedIndexes.contains(idx)
                        // The tint and border come before `clickable`, and padding comes after it,
                        // so the whole tinted area, padding included, responds to clicks.
                        val rowModifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (checked) DS.blue600.copy(alpha = 0.08f) else Color.Transparent,
                                Radius.cardShape,
                            )
                            .border(
                                width = 1.dp,
                                color = if (checked) DS.blue600.copy(alpha = 0.35f) else DS.border(isDark).copy(alpha = 0.45f),
                                shape = Radius.cardShape,
                            )
                            .clickable { onToggleIndex(idx) }
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                        Row(
                            modifier = rowModifier,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox and the row both call `onToggleIndex`, so a click on
                            // either toggles once and the caller decides the new state.
                            DsCheckbox(
                                checked = checked,
                                onCheckedChange = { onToggleIndex(idx) },
                                modifier = Modifier.size(20.dp),
                                isDark = isDark,
                            )
                            Spacer(Modifier.width(8.dp))
                            // Weight 1 gives the text column all the width left after the checkbox
                            // and spacer.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = sessionTitle(idx, s),
                                    color = DS.textPrimary(isDark),
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    text = sessionSubtitle(s),
                                    color = DS.textMuted(isDark),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            when (footerStyle) {
                // DataApply puts the selection text on its own full-width line, wrapping up to
                // four lines, with the buttons right-aligned below it.
                SessionPickerFooterStyle.DataApply -> {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = selectedFooterText,
                            modifier = Modifier.fillMaxWidth(),
                            color = DS.textMuted(isDark),
                            softWrap = true,
                            maxLines = 4,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SecondaryButton(cancelLabel, onCancel, isDark = isDark)
                            Spacer(Modifier.width(8.dp))
                            PrimaryButton(confirmLabel, onConfirm, modifier = Modifier.wrapContentWidth())
                        }
                    }
                }
                SessionPickerFooterStyle.LoadSelected -> {
                    // The alternate label is used only when nothing is selected and one was
                    // supplied; with one row selected, or with a null alternate, `confirmLabel` is
                    // shown.
                    val primary =
                        if (selectedIndexes.isEmpty() && confirmLabelWhenNoneSelected != null) {
                            confirmLabelWhenNoneSelected
                        } else {
                            confirmLabel
                        }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Here the selection text shares one row with the buttons and has no line
                        // limit.
                        Text(
                            text = selectedFooterText,
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // In LoadSelected the confirm button shows `primary`, but `onConfirm` is
                        // called whichever label is displayed.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            SecondaryButton(cancelLabel, onCancel, isDark = isDark)
                            PrimaryButton(primary, onConfirm)
                        }
                    }
                }
            }
        }
        // The wide card sits in a full-size padded box and is centered there, so its 92% width is
        // measured against that padded area.
        if (wideDialog) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                AppCard(
                    isDark = isDark,
                    modifier = cardModifier,
                    padding = Dimens.innerPadding,
                    content = cardContent,
                )
            }
        } else {
            // The narrow card goes straight into the dialog with only its width bounds.
            AppCard(
                isDark = isDark,
                modifier = cardModifier,
                padding = Dimens.innerPadding,
                content = cardContent,
            )
        }
    }
}
