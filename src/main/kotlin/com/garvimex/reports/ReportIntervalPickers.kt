/*
 * Shows a modal month-grid calendar for choosing one report date within optional inclusive bounds.
 * Arrow buttons change the visible month, tapping a day changes the selection, and OK reports the
 * selection, while Cancel or dismissal reports nothing. Weekday headers and the month title come
 * from the app language. The wrapper at the end turns Instant bounds into local dates in the
 * system zone and delegates to the same dialog. Two theme-derived text styles for a time picker
 * are also defined here.
 */
package com.garvimex.reports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.localeRU
import com.garvimex.LocalAppLanguage
import com.garvimex.theme.CornerRadius
import com.garvimex.theme.DarkProfileColors
import com.garvimex.theme.Dimensions
import com.garvimex.theme.Elevation
import com.garvimex.theme.LightDateTimePickerColors
import com.garvimex.theme.LightProfileRefined
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats a date as two-digit day, two-digit month and four-digit year separated by dots.
 */
private val reportDateHeadlineFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * The labels run from Monday to Sunday because the grid below puts Monday in its first column;
 * changing this order would put the headers over the wrong columns.
 */
internal fun reportCalendarWeekdayLabels(lang: AppLanguage): List<String> =
    listOf(
        I18n.string(lang, TrKey.REPORT_WEEKDAY_MON),
        I18n.string(lang, TrKey.REPORT_WEEKDAY_TUE),
        I18n.string(lang, TrKey.REPORT_WEEKDAY_WED),
        I18n.string(lang, TrKey.REPORT_WEEKDAY_THU),
        I18n.string(lang, TrKey.REPORT_WEEKDAY_FRI),
        I18n.string(lang, TrKey.REPORT_WEEKDAY_SAT),
        I18n.string(lang, TrKey.REPORT_WEEKDAY_SUN),
    )

/**
 * "LLLL" is the standalone month name, which in Russian is the nominative form used alone rather
 * than the form used after a day number; every language other than EN uses localeRU.
 */
internal fun reportCalendarMonthTitle(
    ym: YearMonth,
    lang: AppLanguage,
): String =
    ym.format(
        DateTimeFormatter.ofPattern(
            "LLLL yyyy",
            if (lang == AppLanguage.EN) Locale.ENGLISH else localeRU,
        ),
    )

/**
 * Holds the visible month and the selected date as local state. Tapping a cell only updates the
 * selection, and onDateConfirmed runs only when OK is pressed, with whatever is selected then.
 */
@Composable
fun LocalDatePickerDialog(
    initialDate: LocalDate,
    minSelectableDate: LocalDate? = null,
    maxSelectableDate: LocalDate? = null,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onDateConfirmed: (LocalDate) -> Unit,
) {
    // Missing bounds fall back to a wide fixed range.
    val minLd = minSelectableDate ?: LocalDate.of(1970, 1, 1)
    val maxLd = maxSelectableDate ?: LocalDate.of(2100, 12, 31)
    // Clamping keeps the first month shown and the preselected day inside the bounds; for example,
    // an initialDate later than maxLd starts the dialog on maxLd. The keys recompute the value
    // when any of the three inputs change.
    val initial = remember(initialDate, minLd, maxLd) { initialDate.coerceIn(minLd, maxLd) }
    val appLang = LocalAppLanguage.current

    // Keyed on the clamped initial date, so a new initial date resets both the month and the
    // selection, while user navigation survives ordinary recompositions.
    var visibleMonth by remember(initial) { mutableStateOf(YearMonth.from(initial)) }
    var selected by remember(initial) { mutableStateOf(initial) }
    // Captured once while the dialog stays in composition, so the today highlight does not move if
    // the dialog is left open past midnight.
    val today = remember { LocalDate.now(ZoneId.systemDefault()) }

    // Applies the initial date again to the month and the selection each time it changes.
    LaunchedEffect(initial) {
        visibleMonth = YearMonth.from(initial)
        selected = initial
    }

    // Comparing whole months disables the arrows on the month that contains a bound, so navigation
    // never shows a month entirely outside minLd..maxLd.
    val canPrevMonth = visibleMonth > YearMonth.from(minLd)
    val canNextMonth = visibleMonth < YearMonth.from(maxLd)

    // Turning off the platform default width lets the card fill the window width minus its
    // horizontal padding, up to 440 dp, so the square day cells keep the dialog within the window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val neutral = if (isDark) DarkProfileColors else LightProfileRefined
        val fg = neutral.black
        val fgVariant = neutral.mediumGray
        // chrome fills the card, and calendarSurface fills only today's cell when it is not
        // selected.
        val chrome = if (isDark) neutral.chrome else LightDateTimePickerColors.CHROME
        val calendarSurface = if (isDark) neutral.sbBg else LightDateTimePickerColors.CALENDAR_SURFACE

        val calendarRadius = CornerRadius.M
        val cellRadius = CornerRadius.S
        val accentCyan = if (isDark) DarkProfileColors.iconTintPrimary else LightProfileRefined.iconTintPrimary

        Card(
            modifier = Modifier
                .padding(horizontal = Dimensions.spaceMd)
                .widthIn(max = 440.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(calendarRadius),
            colors = CardDefaults.cardColors(containerColor = chrome),
            elevation = CardDefaults.cardElevation(defaultElevation = Elevation.L),
        ) {
            Column(Modifier.padding(Dimensions.spaceMd)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the visible month changes, so the selection can stay in a month that is
                    // no longer shown.
                    IconButton(
                        onClick = { visibleMonth = visibleMonth.minusMonths(1) },
                        enabled = canPrevMonth,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                            contentDescription = I18n.string(appLang, TrKey.REMINDER_PICKER_PREV_MONTH),
                            tint = fg,
                        )
                    }
                    Text(
                        text = reportCalendarMonthTitle(visibleMonth, appLang),
                        style = MaterialTheme.typography.titleSmall,
                        color = fg,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                    )
                    IconButton(
                        onClick = { visibleMonth = visibleMonth.plusMonths(1) },
                        enabled = canNextMonth,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                            contentDescription = I18n.string(appLang, TrKey.REMINDER_PICKER_NEXT_MONTH),
                            tint = fg,
                        )
                    }
                }
                Spacer(Modifier.height(Dimensions.spaceXs))
                Row(Modifier.fillMaxWidth()) {
                    reportCalendarWeekdayLabels(appLang).forEach { d ->
                        Text(
                            text = d,
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall,
                            color = fgVariant,
                        )
                    }
                }
                Spacer(Modifier.height(Dimensions.spaceXs))
                // Blank cells before the first day so that weeks start on Monday.
                val firstDow = visibleMonth.atDay(1).dayOfWeek
                // DayOfWeek values run from 1 for Monday to 7 for Sunday. A month starting on
                // Wednesday gives (3 - 1 + 7) % 7 = 2 blanks, on Monday 0, and on Sunday (7 - 1 +
                // 7) % 7 = 6.
                val leading = (firstDow.value - DayOfWeek.MONDAY.value + 7) % 7
                val daysInMonth = visibleMonth.lengthOfMonth()
                // Nulls for the leading blanks, then every day of the month in order; the size is
                // at most 6 + 31 = 37, which fills at most six rows.
                val cells = buildList {
                    repeat(leading) { add(null) }
                    for (day in 1..daysInMonth) {
                        add(visibleMonth.atDay(day))
                    }
                }
                // Walks the cells seven at a time, one Row per week; getOrNull turns positions
                // past the end into blanks, so 37 cells give rows starting at 0, 7, ..., 35, and
                // the last row has 2 days and 5 blanks.
                var index = 0
                while (index < cells.size) {
                    Row(Modifier.fillMaxWidth()) {
                        for (col in 0 until 7) {
                            val date = cells.getOrNull(index + col)
                            // Every real date is clickable, including dates outside minLd..maxLd;
                            // choosing one highlights it and leaves OK disabled.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .padding(1.dp)
                                    .then(
                                        if (date != null) Modifier.clickable { selected = date }
                                        else Modifier,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (date == null) {
                                    Box(Modifier.fillMaxSize())
                                } else {
                                    // Both bounds are inclusive, and the range is used for dimming
                                    // here and for enabling OK below.
                                    val enabled = date in minLd..maxLd
                                    val isSelected = date == selected
                                    val isToday = date == today
                                    // Selection takes precedence over today in every style below,
                                    // so a selected today looks the same as any other selected
                                    // day.
                                    val bg = when {
                                        isSelected -> accentCyan
                                        isToday -> calendarSurface
                                        else -> Color.Transparent
                                    }
                                    val borderWidth = when {
                                        isSelected -> 2.dp
                                        isToday -> 2.dp
                                        else -> 0.dp
                                    }
                                    // Today gets a foreground-coloured outline on the surface
                                    // fill, and the selected day gets an outline in its own accent
                                    // fill colour.
                                    val borderColor = when {
                                        isSelected -> accentCyan
                                        isToday -> fg
                                        else -> Color.Transparent
                                    }
                                    // A selected out-of-range date still uses white text, because
                                    // the selected case is checked before the enabled check.
                                    val textColor = when {
                                        isSelected -> neutral.white
                                        !enabled -> fgVariant.copy(alpha = 0.38f)
                                        else -> fg
                                    }
                                    Surface(
                                        shape = RoundedCornerShape(cellRadius),
                                        color = bg,
                                        border = if (borderWidth > 0.dp) BorderStroke(borderWidth, borderColor) else null,
                                    ) {
                                        Text(
                                            text = date.dayOfMonth.toString(),
                                            style = MaterialTheme.typography.labelLarge,
                                            color = textColor,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(vertical = Dimensions.spaceXs),
                                            textAlign = TextAlign.Center,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Moves to the first cell of the next week, which ends the loop once index
                    // reaches or passes cells.size.
                    index += 7
                }
                Spacer(Modifier.height(Dimensions.spaceMd))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onDismiss) {
                        Text(I18n.string(appLang, TrKey.CANCEL))
                    }
                    Spacer(Modifier.width(Dimensions.spaceXs))
                    // Stays disabled while the selection is outside the bounds, so onDateConfirmed
                    // only ever receives an in-range date.
                    TextButton(
                        onClick = { onDateConfirmed(selected) },
                        enabled = selected in minLd..maxLd,
                    ) {
                        Text(I18n.string(appLang, TrKey.OK))
                    }
                }
            }
        }
    }
}

/**
 * The getter is composable because it reads MaterialTheme, and it builds a fresh bold bodyMedium
 * style on each read.
 */
private val reportTimePickerLabelStyle: TextStyle
    @Composable
    get() = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)

/**
 * Large display text in the theme's onSurface colour, centred, derived from the current theme on
 * each read.
 */
private val reportTimeFieldTextStyle: TextStyle
    @Composable
    get() = MaterialTheme.typography.displaySmall.copy(
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Center,
    )

/**
 * Converts the three Instants to dates in the system zone, so each bound covers its whole local
 * day: any instant during a day makes that entire day selectable.
 */
@Composable
fun ReportRangeDatePickerDialog(
    initialInstant: Instant,
    minInstant: Instant,
    maxInstant: Instant,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onDateConfirmed: (LocalDate) -> Unit,
) {
    // Read on each composition, so the dates follow the device zone that is current when the
    // dialog recomposes.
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
