/*
 * Provides the date and time input row used for device start and stop fields, plus helpers that
 * format and parse those fields. The row keeps its own TextFieldValue per field, rebuilt whenever
 * the caller passes a different string. Every keystroke is masked and sent back through the change
 * callbacks, so the caller's strings stay the source of truth. The helpers treat an instant at or
 * before the epoch as unset, and the input formatters use the system time zone with the dd.MM.yyyy
 * and HH:mm:ss patterns.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.canonicalizeTimeHmsInput
import com.garvimex.common.dateString
import com.garvimex.common.dateTimeString
import com.garvimex.common.formatTimeHmsMaskInputOrCanonical
import com.garvimex.common.localeRU
import com.garvimex.common.parseDateTimeFlexible
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.common.parseTimeHmsFlexible
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The picker callbacks only ask the caller to open a dialog, and a picked value comes back through
 * dateValue or timeValue.
 */
@Composable
fun DeviceDateTimeInputRow(
    label: String,
    dateValue: String,
    timeValue: String,
    onDateChange: (String) -> Unit,
    onTimeChange: (String) -> Unit,
    onOpenDatePicker: () -> Unit,
    onOpenTimePicker: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on the incoming value, so a change from the caller rebuilds the field with the caret
    // at the end.
    var dateField by remember(dateValue) { mutableStateOf(TextFieldValue(dateValue, TextRange(dateValue.length))) }
    // The time is masked before display, with an empty previous text, so the field always shows
    // the masked form of what the caller holds.
    var timeField by remember(timeValue) {
        val canonical = formatTimeHmsMaskInputOrCanonical(timeValue, "")
        mutableStateOf(TextFieldValue(canonical, TextRange(canonical.length)))
    }
    // Resyncs the field only when the caller's value differs from what is shown, so an echo of the
    // same text keeps the current state.
    LaunchedEffect(dateValue) {
        if (dateField.text != dateValue) {
            dateField = TextFieldValue(dateValue, TextRange(dateValue.length))
        }
    }
    LaunchedEffect(timeValue) {
        // Compares against the masked form so that text equal after masking is not overwritten.
        val synced = formatTimeHmsMaskInputOrCanonical(timeValue, "")
        if (timeField.text != synced) {
            timeField = TextFieldValue(synced, TextRange(synced.length))
        }
    }
    // The label carries the shared date-time hint in parentheses after the caller's text.
    Column(modifier = modifier) {
        Text(
            text = "$label (${t(TrKey.COMMON_DATETIME_FIELD_HINT)})",
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each change is masked against the text shown before it, which lets the mask tell a
            // deletion from typing. The caret is moved to the end even after an edit in the
            // middle, and the masked text is what the caller receives.
            DsCompactOutlinedField(
                value = dateField,
                onValueChange = {
                    val formatted = formatDateMaskInput(it.text, dateField.text)
                    dateField = TextFieldValue(formatted, TextRange(formatted.length))
                    onDateChange(formatted)
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
                placeholder = t(TrKey.COMMON_DATE_PLACEHOLDER),
                textStyle = MaterialTheme.typography.bodySmall,
                trailingIcon = {
                    IconButton(
                        onClick = onOpenDatePicker,
                        modifier = Modifier.size(28.dp),
                    ) { Icon(Icons.Outlined.CalendarMonth, null, modifier = Modifier.size(14.dp)) }
                },
            )
            // Follows the same flow as the date field but with the time mask, and a fully typed
            // time is normalized further when focus leaves.
            DsCompactOutlinedField(
                value = timeField,
                onValueChange = {
                    val canonical = formatTimeHmsMaskInputOrCanonical(it.text, timeField.text)
                    timeField = TextFieldValue(canonical, TextRange(canonical.length))
                    onTimeChange(canonical)
                },
                isDark = isDark,
                modifier = Modifier
                    .widthIn(min = 112.dp, max = 148.dp)
                    .onFocusChanged { st ->
                        // On focus loss, normalize a fully typed time to its canonical form
                        if (!st.isFocused) {
                            // Only a time with at least 6 digits is normalized on blur. Partial
                            // input stays as typed, and the callback fires only when the text
                            // actually changes.
                            val digits = timeField.text.filter { ch -> ch.isDigit() }
                            if (digits.length >= 6) {
                                val canon = canonicalizeTimeHmsInput(timeField.text)
                                if (canon != timeField.text) {
                                    timeField = TextFieldValue(canon, TextRange(canon.length))
                                    onTimeChange(canon)
                                }
                            }
                        }
                    },
                placeholder = t(TrKey.COMMON_TIME_PLACEHOLDER),
                textStyle = MaterialTheme.typography.bodySmall,
                trailingIcon = {
                    IconButton(
                        onClick = onOpenTimePicker,
                        modifier = Modifier.size(28.dp),
                    ) { Icon(Icons.Outlined.Schedule, null, modifier = Modifier.size(14.dp)) }
                },
            )
        }
    }
}

fun deviceFmtDateTime(instant: Instant): String {
    // An epoch second of zero or less is treated as unset and shown as a dash.
    if (instant.epochSecond <= 0L) return "—"
    return dateTimeString(instant)
}

/**
 * Uses the same unset rule as deviceFmtDateTime but shows the date only.
 */
fun deviceFmtDate(instant: Instant): String {
    if (instant.epochSecond <= 0L) return "—"
    return dateString(instant)
}

/**
 * The accepted formats are those of parseDateTimeFlexible.
 */
fun deviceParseDateTime(s: String): Instant? {
    return parseDateTimeFlexible(s)
}

/**
 * The date is taken at midnight, and the result is null when it does not parse.
 */
fun deviceParseDateOnly(date: String): Instant? {
    return parseDateTimeForDeviceFields(date, "00:00:00")
}

/**
 * The date is parsed at midnight, then read back as a calendar date in the given zone.
 */
fun parseDeviceDateToLocalDate(date: String, zone: ZoneId): LocalDate? =
    parseDateTimeForDeviceFields(date, "00:00:00")?.atZone(zone)?.toLocalDate()

/**
 * Returns null for unreadable text, and the card passes that as the picker's initial time.
 */
fun parseInputTimeHms(s: String): LocalTime? = parseTimeHmsFlexible(s)

/**
 * Uses the 24-hour clock with seconds, the same pattern as fmtInputTime.
 */
fun fmtInputTimeFromLocalTime(t: LocalTime): String =
    t.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))

/**
 * Простая маска даты для полей ввода:
 * - допускает только цифры;
 * - автоматически добавляет точки как пользователь пишет сам.
 */
fun formatDateMaskInput(input: String, previous: String): String {
    // At most 8 digits are kept, as dd, MM and yyyy. Every non-digit, typed dots included, is
    // dropped, and the dots are rebuilt below.
    val digits = input.filter { it.isDigit() }.take(8)
    // Any input shorter than the previous text counts as deleting, pasting a shorter value
    // included.
    val deleting = input.length < previous.length
    // Digits 1–2 are the day, 3–4 the month and 5–8 the year, so "123456" splits into 12, 34 and
    // 56 and comes out as "12.34.56".
    val d = digits.take(2)
    val m = digits.drop(2).take(2)
    val y = digits.drop(4).take(4)
    return buildString {
        append(d)
        // A dot is added as soon as 2 or 4 digits are typed, but not while deleting. Typing "1203"
        // gives "12.03." and backspacing from "12.03." gives "12.03", so the dot is not re-added.
        if (digits.length > 2 || (!deleting && digits.length == 2)) {
            append('.')
            append(m)
        }
        // The same rule applies at the year boundary: "12345" has 5 digits and gives "12.34.5".
        if (digits.length > 4 || (!deleting && digits.length == 4)) {
            append('.')
            append(y)
        }
    }
}

fun fmtInputDate(instant: Instant): String {
    // Unset instants give an empty field instead of a dash, so the placeholder shows.
    if (instant.epochSecond <= 0L) return ""
    // Formats in the device's default time zone.
    return DateTimeFormatter.ofPattern("dd.MM.yyyy", localeRU)
        .withZone(java.time.ZoneId.systemDefault())
        .format(instant)
}

/**
 * Uses the same unset rule and system time zone as fmtInputDate, formatted as 24-hour HH:mm:ss.
 */
fun fmtInputTime(instant: Instant): String {
    if (instant.epochSecond <= 0L) return ""
    return DateTimeFormatter.ofPattern("HH:mm:ss")
        .withZone(java.time.ZoneId.systemDefault())
        .format(instant)
}

/**
 * Integer division truncates to a single unit: 90 gives "1 min" and 7199 gives "1 h". Negative
 * values fall into the seconds branch.
 */
fun devicePeriodStr(seconds: Int, lang: AppLanguage): String {
    // Russian gets Russian unit abbreviations, and every other language gets s, min and h.
    val s = if (lang == AppLanguage.RU) "с" else "s"
    val m = if (lang == AppLanguage.RU) "мин" else "min"
    val h = if (lang == AppLanguage.RU) "ч" else "h"
    return when {
        seconds < 60 -> "$seconds $s"
        // For example, 59 gives "59 s", 300 gives "5 min" and 3600 gives "1 h".
        seconds < 3600 -> "${seconds / 60} $m"
        else -> "${seconds / 3600} $h"
    }
}
