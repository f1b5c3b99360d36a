/*
 * Renders a month-grid date picker whose selected date and visible month live in caller-owned
 * MutableState, and turns a date and time into the report interval wire string in the device's
 * zone. The month arrows shift visibleMonth only when the caller's canPrevMonth or canNextMonth
 * flag allows it. Day cells write selected directly and may move visibleMonth as well. Select
 * passes the selected date, clamped to minDate..maxDate, to onDateConfirmed, while Cancel only
 * calls onDismiss.
 */
package com.garvimex.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

/**
 * Headline pattern with day, month and four-digit year, each zero-padded, so day 5 of month 3
 * renders as 05.03 followed by the year.
 */
private val reportDateHeadlineFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Joins date and time into a local date-time, resolves it in the system default zone and hands the
 * resulting Instant to formatReportIntervalInput. In a daylight-saving gap java.time shifts the
 * time forward by the gap length, and in an overlap it takes the earlier offset.
 */
fun reportWireFromDateAndTime(date: LocalDate, time: LocalTime): String {
    // The zone is read on every call, so the same date and time can yield a different instant if
    // the device zone changes.
    val zone = ZoneId.systemDefault()
    val instant = date.atTime(time).atZone(zone).toInstant()
    return formatReportIntervalInput(instant)
}

// Date picker dialog content: month header, weekday labels, day grid and action buttons.
@Composable
private fun DatePickerContent(
    isDark: Boolean,
    selected: MutableState<LocalDate>,
    canPrevMonth: Boolean,
    visibleMonth: MutableState<YearMonth>,
    appLang: AppLanguage,
    canNextMonth: Boolean,
    minDate: LocalDate,
    maxDate: LocalDate,
    today: LocalDate,
    onDismiss: () -> Unit,
    onDateConfirmed: (LocalDate) -> Unit,
) {
    // Each of the six week rows is this tall, so the grid height stays constant whatever the
    // month.
    val rowHeight = 40.dp
    val cellShape = CircleShape

    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = t(TrKey.REPORT_PICK_DATE_TITLE),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Shows selected, not visibleMonth, so it changes on each day tap even while the grid
        // shows another month.
        Text(
            text = selected.value.format(reportDateHeadlineFormatter),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When canPrevMonth is false the click is disabled and the glyph is dimmed to 40%
            // alpha. This composable does not compare the month against minDate itself.
            Text(
                text = "<",
                style = MaterialTheme.typography.titleLarge,
                color = if (canPrevMonth) DS.textPrimary(isDark) else DS.textMuted(isDark).copy(alpha = 0.4f),
                modifier =
                    Modifier
                        .clip(Radius.microShape)
                        .clickable(enabled = canPrevMonth) {
                            // Changing visibleMonth recomposes the grid and changes the key of the
                            // remembered Monday below.
                            visibleMonth.value = visibleMonth.value.minusMonths(1)
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
            )
            // The title takes all remaining width via weight, which pushes the two arrows to the
            // row edges.
            Text(
                text = reportCalendarMonthTitle(visibleMonth.value, appLang),
                style = MaterialTheme.typography.titleMedium,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
            )
            Text(
                text = ">",
                style = MaterialTheme.typography.titleLarge,
                color = if (canNextMonth) DS.textPrimary(isDark) else DS.textMuted(isDark).copy(alpha = 0.4f),
                modifier =
                    Modifier
                        .clip(Radius.microShape)
                        .clickable(enabled = canNextMonth) {
                            // Mirrors the previous arrow: the step happens only when canNextMonth
                            // is true.
                            visibleMonth.value = visibleMonth.value.plusMonths(1)
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each label gets weight 1f like the day cells, so the headers line up with the
            // columns when there are seven labels.
            reportCalendarWeekdayLabels(appLang).forEach { label ->
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // The grid starts on the Monday on or before the first day of the visible month.
        val monday = remember(visibleMonth.value) {
            // Example: if the first of the month is a Thursday, the grid starts three days
            // earlier, in the previous month.
            visibleMonth.value.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        }
        // Six rows of seven give 42 cells. A month starting on a Sunday with 31 days needs 6 + 31
        // = 37 cells, so every month fits, and trailing days of the next month fill the rest.
        repeat(6) { weekRow ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                repeat(7) { dayCol ->
                    val date = monday.plusDays((weekRow * 7 + dayCol).toLong())
                    // Only the month is compared, not the year. Within a 42-day span the same
                    // month value cannot recur in a different year, so this is enough.
                    val inMonth = date.month == visibleMonth.value.month
                    // Both bounds are inclusive, so minDate and maxDate themselves can be tapped.
                    val selectable = !date.isBefore(minDate) && !date.isAfter(maxDate)
                    val isSelected = date == selected.value
                    val isToday = date == today
                    // Out-of-range cells get no click handler at all. Tapping a visible day from a
                    // neighbouring month also moves visibleMonth there, which re-anchors the grid.
                    val cellClickable =
                        if (selectable) {
                            Modifier.clickable {
                                selected.value = date
                                if (!inMonth) {
                                    visibleMonth.value = YearMonth.from(date)
                                }
                            }
                        } else {
                            Modifier
                        }
                    // The range check is tested first, so a day that is both out of range and
                    // outside the month gets the stronger 0.35 dimming rather than 0.55.
                    val textColor =
                        when {
                            !selectable -> DS.textMuted(isDark).copy(alpha = 0.35f)
                            !inMonth -> DS.textMuted(isDark).copy(alpha = 0.55f)
                            else -> DS.textPrimary(isDark)
                        }
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(rowHeight)
                                .then(cellClickable),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The filled circle is drawn whenever the date equals selected, even if it
                        // lies outside minDate..maxDate. Clamping happens only when Select is
                        // pressed.
                        if (isSelected) {
                            Box(
                                modifier =
                                    Modifier
                                        .size(36.dp)
                                        .background(DS.blue600, cellShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = date.dayOfMonth.toString(),
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        } else {
                            // Today gets its tinted circle only when it is inside the allowed
                            // range; otherwise it looks like any other day.
                            val todayHasHighlight = isToday && selectable
                            Box(
                                modifier =
                                    Modifier
                                        .size(36.dp)
                                        .then(
                                            if (todayHasHighlight) {
                                                Modifier.background(
                                                    DS.blue600.copy(alpha = if (isDark) 0.2f else 0.12f),
                                                    cellShape,
                                                )
                                            } else {
                                                Modifier
                                            },
                                        ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = date.dayOfMonth.toString(),
                                    color = if (todayHasHighlight) DS.blue600 else textColor,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = if (todayHasHighlight) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel does not restore the earlier selection. Day taps have already written the
            // caller's MutableState, and only onDismiss is called here.
            SecondaryButton(
                text = t(TrKey.SETTINGS_CANCEL),
                onClick = onDismiss,
                isDark = isDark,
                modifier = Modifier.weight(1f),
            )
            // coerceIn returns minDate or maxDate when the selection lies outside them. It throws
            // IllegalArgumentException if minDate is after maxDate, so the caller must keep
            // minDate no later than maxDate.
            PrimaryButton(
                text = t(TrKey.COMMON_SELECT),
                onClick = { onDateConfirmed(selected.value.coerceIn(minDate, maxDate)) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
