/*
 * Shows a time-of-day picker with hour, minute and second wheels inside a dialog. The entry
 * composable clamps the starting time into the bounds, holds each unit in its own int state and
 * hands those states to a panel and then to a content composable. The wheels write to the same
 * states through onSelect, and confirmSelection reads them back into a LocalTime and clamps it
 * again before passing it to onConfirm. Closing the dialog without confirming calls only
 * onDismiss.
 */
package com.garvimex.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import java.time.LocalTime

/**
 * The minimum is applied before the maximum, so if the bounds are inverted the maximum wins. A
 * null bound is skipped. For example, 08:00 with bounds 09:00–17:00 gives 09:00.
 */
private fun LocalTime.clamp(minTimeInclusive: LocalTime?, maxTimeInclusive: LocalTime?): LocalTime {
    var t = this
    if (minTimeInclusive != null && t.isBefore(minTimeInclusive)) t = minTimeInclusive
    if (maxTimeInclusive != null && t.isAfter(maxTimeInclusive)) t = maxTimeInclusive
    return t
}

/**
 * LocalTime.of throws DateTimeException for an out-of-range unit, so the states must hold 0–23,
 * 0–59 and 0–59.
 */
private fun current(hour: MutableIntState, minute: MutableIntState, second: MutableIntState): LocalTime =
    LocalTime.of(hour.intValue, minute.intValue, second.intValue)

/** Done button of the wheel dialog: the wheels' time, held inside the bounds. */
internal fun confirmSelection(
    onConfirm: (LocalTime) -> Unit,
    hour: MutableIntState,
    minute: MutableIntState,
    second: MutableIntState,
    minTimeInclusive: LocalTime?,
    maxTimeInclusive: LocalTime?,
) = onConfirm(current(hour, minute, second).clamp(minTimeInclusive, maxTimeInclusive))

/**
 * Time-of-day dialog with seconds (the desktop one; `.4.kt` holds an Android copy). The wheels start
 * at [initialTime], noon when null, held inside the bounds.
 */
@Composable
internal fun ReportTimeSecondsWheelDialog(
    initialTime: LocalTime?,
    minTimeInclusive: LocalTime,
    maxTimeInclusive: LocalTime,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (LocalTime) -> Unit,
) {
    // With a null initialTime and bounds 13:00–18:00, noon is raised to 13:00:00.
    val seed = (initialTime ?: LocalTime.NOON).clamp(minTimeInclusive, maxTimeInclusive)
    // Keying on seed resets all three wheels when a different starting time arrives. Otherwise the
    // user's picks survive recomposition.
    val hour = remember(seed) { mutableIntStateOf(seed.hour) }
    val minute = remember(seed) { mutableIntStateOf(seed.minute) }
    val second = remember(seed) { mutableIntStateOf(seed.second) }
    // A back press or outside tap ends here without calling onConfirm.
    Dialog(onDismissRequest = onDismiss) {
        reportTimeSecondsWheelDialogPanel(isDark, hour, minute, second, onDismiss, onConfirm, minTimeInclusive, maxTimeInclusive)
    }
}

@Composable
private fun reportTimeSecondsWheelDialogPanel(
    isDark: Boolean,
    hour: MutableIntState,
    minute: MutableIntState,
    second: MutableIntState,
    onDismiss: () -> Unit,
    onConfirm: (LocalTime) -> Unit,
    minTimeInclusive: LocalTime?,
    maxTimeInclusive: LocalTime?,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = Radius.panelShape,
        color = DS.surface(isDark),
        tonalElevation = 6.dp,
    ) {
        reportTimeSecondsWheelDialogContent(
            isDark = isDark,
            hour = hour,
            minute = minute,
            second = second,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
            minTimeInclusive = minTimeInclusive,
            maxTimeInclusive = maxTimeInclusive,
        )
    }
}

/**
 * Emits one selectable row per value in range, with the current value highlighted.
 */
private fun LazyListScope.timeWheelItems(
    range: IntRange,
    value: Int,
    onSelect: (Int) -> Unit,
    isDark: Boolean,
) {
    // Keys are the values themselves, so row identity stays stable. With range 0..59 there are 60
    // rows, and i = 5 gives v = 5.
    items(
        count = range.count(),
        key = { range.first + it },
    ) { i ->
        val v = range.first + i
        // At most one row is highlighted; a value outside range highlights none.
        val selected = v == value
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clickable { onSelect(v) }
                .then(
                    if (selected) {
                        // The tint is stronger on the dark surface so the highlight stays visible.
                        Modifier.background(
                            DS.blue600.copy(alpha = if (isDark) 0.35f else 0.18f),
                            Radius.chipShape,
                        )
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // padStart turns 7 into "07" and leaves 12 unchanged, keeping every row two digits
            // wide.
            Text(
                text = v.toString().padStart(2, '0'),
                color = if (selected) DS.blue600 else DS.textPrimary(isDark),
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
