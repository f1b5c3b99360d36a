package com.garvimex.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import java.time.LocalTime

// Body of the report time-with-seconds wheel dialog: title, hint, three wheel columns
// for hour, minute and second, and the cancel and done buttons.
@Composable
internal fun reportTimeSecondsWheelDialogContent(
    isDark: Boolean,
    hour: MutableIntState,
    minute: MutableIntState,
    second: MutableIntState,
    onDismiss: () -> Unit,
    onConfirm: (LocalTime) -> Unit,
    minTimeInclusive: LocalTime?,
    maxTimeInclusive: LocalTime?,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            t(TrKey.REPORT_TIME_TITLE),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            t(TrKey.REPORT_TIME_HMS_HINT),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = DS.border(isDark))
        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Ranges follow LocalTime's fields (hour 0..23, minute and second 0..59), so every
            // combination of wheel positions is a valid time. Each onSelect lambda is remembered
            // per state object, so a wheel keeps the same callback instance across recompositions.
            TimeWheelColumn(
                label = t(TrKey.COMMON_HOUR_SHORT),
                range = 0..23,
                value = hour.intValue,
                onSelect = remember(hour) { { value: Int -> hour.intValue = value } },
                isDark = isDark
            )
            TimeWheelColumn(
                label = t(TrKey.COMMON_MINUTE_SHORT),
                range = 0..59,
                value = minute.intValue,
                onSelect = remember(minute) { { value: Int -> minute.intValue = value } },
                isDark = isDark
            )
            // Seconds stop at 59 because LocalTime has no leap-second value.
            TimeWheelColumn(
                label = t(TrKey.COMMON_SECOND_SHORT),
                range = 0..59,
                value = second.intValue,
                onSelect = remember(second) { { value: Int -> second.intValue = value } },
                isDark = isDark
            )
        }
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons take weight 1f, so they split the row width equally after the 8.dp gap.
            SecondaryButton(
                t(TrKey.SETTINGS_CANCEL),
                onDismiss,
                isDark,
                Modifier.weight(1f)
            )
            // The click handler is rebuilt only when the callback, a bound or a state object
            // changes. The values of the hour, minute and second states are read when the button
            // is pressed, so the latest wheel positions are used.
            PrimaryButton(
                text = t(TrKey.COMMON_DONE),
                onClick = remember(onConfirm, minTimeInclusive, maxTimeInclusive, hour, minute, second) {
                    {
                        confirmSelection(
                            onConfirm = onConfirm,
                            hour = hour,
                            minute = minute,
                            second = second,
                            minTimeInclusive = minTimeInclusive,
                            maxTimeInclusive = maxTimeInclusive
                        )
                    }
                },
                modifier = Modifier.weight(1f)
            )
        }
    }
}
