/*
 * Provides Compose dialogs for choosing a report's calendar day and time of day.
 * LocalDatePickerDialog holds the selected date and the visible month in saveable state, clamps
 * both into the selectable range, and passes them with their setters to
 * LocalDatePickerDialogContent for rendering. ReportRangeDatePickerDialog turns its instants into
 * local dates in the device zone and delegates to it. ReportTimeSecondsWheelDialog keeps hour,
 * minute and second as separate int states driven by three TimeWheel controls, and builds and
 * clamps a LocalTime from them on confirm.
 */
package com.garvimex.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.common.AppLanguage
import com.garvimex.common.LocalAppLanguage
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId

@Composable
internal fun LocalDatePickerDialog(
    initialDate: LocalDate,
    minSelectableDate: LocalDate = LocalDate.MIN,
    maxSelectableDate: LocalDate = LocalDate.MAX,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onDateConfirmed: (LocalDate) -> Unit,
) {
    val appLang = LocalAppLanguage.current
    // Read again on every recomposition, so it follows the device clock and default zone.
    val today = LocalDate.now(ZoneId.systemDefault())
    val minDate = minSelectableDate
    val maxDate = maxSelectableDate
    // Keyed only on initialDate, so a change in the bounds alone does not re-clamp the current
    // selection; an initialDate before minDate starts the selection at minDate.
    var selected by rememberSaveable(initialDate) {
        mutableStateOf(
            when {
                initialDate.isBefore(minDate) -> minDate
                initialDate.isAfter(maxDate) -> maxDate
                else -> initialDate
            },
        )
    }
    // YearMonth is Comparable, so coerceIn keeps the first shown month between the months of the
    // two bounds; a change to the initial date or either bound resets it.
    var visibleMonth by rememberSaveable(initialDate, minDate, maxDate) {
        mutableStateOf(YearMonth.from(initialDate).coerceIn(YearMonth.from(minDate), YearMonth.from(maxDate)))
    }
    // Month navigation stops at the months holding the selectable bounds.
    val canPrevMonth = visibleMonth.isAfter(YearMonth.from(minDate))
    val canNextMonth = visibleMonth.isBefore(YearMonth.from(maxDate))

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .widthIn(min = 320.dp, max = 400.dp)
                .padding(16.dp),
            shape = Radius.panelShape,
            color = DS.surface(isDark),
            tonalElevation = 6.dp,
        ) {
            LocalDatePickerDialogContent(
                isDark = isDark,
                selected = selected,
                onSelect = { selected = it },
                canPrevMonth = canPrevMonth,
                visibleMonth = visibleMonth,
                onVisibleMonthChange = { visibleMonth = it },
                appLang = appLang,
                canNextMonth = canNextMonth,
                minDate = minDate,
                maxDate = maxDate,
                today = today,
                onDismiss = onDismiss,
                onDateConfirmed = onDateConfirmed,
            )
        }
    }
}

@Composable
internal fun ReportRangeDatePickerDialog(
    initialInstant: Instant,
    minInstant: Instant,
    maxInstant: Instant,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onDateConfirmed: (LocalDate) -> Unit,
) {
    // Each instant is cut to its local date in the device zone, so two instants on the same local
    // day map to the same bound, and the confirmed value is a LocalDate with no time attached.
    val zone = ZoneId.systemDefault()
    LocalDatePickerDialog(
        initialDate = initialInstant.atZone(zone).toLocalDate(),
        minSelectableDate = minInstant.atZone(zone).toLocalDate(),
        maxSelectableDate = maxInstant.atZone(zone).toLocalDate(),
        isDark = isDark,
        onDismiss = onDismiss,
        onDateConfirmed = onDateConfirmed,
    )
}

@Composable
internal fun ReportTimeSecondsWheelDialog(
    onDismiss: () -> Unit,
    initialTime: LocalTime?,
    titleResInstant: String,
    minTimeInclusive: LocalTime,
    maxTimeInclusive: LocalTime,
    appLang: AppLanguage,
    isDark: Boolean,
    onConfirm: (LocalTime) -> Unit,
) {
    // Expects minTimeInclusive not after maxTimeInclusive; the result lies within those bounds,
    // inclusive.
    fun clampTime(t: LocalTime): LocalTime {
        return when {
            t.isBefore(minTimeInclusive) -> minTimeInclusive
            t.isAfter(maxTimeInclusive) -> maxTimeInclusive
            else -> t
        }
    }

    // The nano-of-day string stands in for initialTime as a key, a null time giving the key
    // "null"; with no initial time the seed is noon clamped, so bounds of 13:00 to 18:00 give
    // 13:00:00.
    val seed = remember(initialTime?.toNanoOfDay().toString(), minTimeInclusive, maxTimeInclusive, appLang) {
        clampTime(initialTime ?: LocalTime.of(12, 0, 0))
    }
    // Keyed on the seed, so a new seed resets all three wheels; plain remember keeps user edits
    // across recompositions but not across a configuration change.
    var hour by remember(seed, appLang) { mutableIntStateOf(seed.hour) }
    var minute by remember(seed, appLang) { mutableIntStateOf(seed.minute) }
    var second by remember(seed, appLang) { mutableIntStateOf(seed.second) }

    // The coercions keep LocalTime.of from throwing if a wheel ever reports a value outside its
    // field's range.
    fun current(): LocalTime {
        val h = hour.coerceIn(0, 23)
        val m = minute.coerceIn(0, 59)
        val s = second.coerceIn(0, 59)
        return LocalTime.of(h, m, s)
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = Radius.panelShape,
            color = DS.surface(isDark),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The parameter is shown as given, with no resource lookup.
                Text(text = titleResInstant)
                Row {
                    TimeWheel(value = hour, range = 0..23, isDark = isDark, onValueChange = { hour = it })
                    TimeWheel(value = minute, range = 0..59, isDark = isDark, onValueChange = { minute = it })
                    TimeWheel(value = second, range = 0..59, isDark = isDark, onValueChange = { second = it })
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Cancel only dismisses; onConfirm is not called, so the wheel values are
                    // dropped.
                    TextButton(onClick = onDismiss) {
                        Text(text = stringResource(android.R.string.cancel))
                    }
                    // The picked time is clamped into the allowed range before it is handed back.
                    TextButton(onClick = { onConfirm(clampTime(current())) }) {
                        Text(text = stringResource(android.R.string.ok))
                    }
                }
            }
        }
    }
}
