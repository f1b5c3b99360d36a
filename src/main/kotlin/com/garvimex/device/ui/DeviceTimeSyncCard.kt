/*
 * Shows the host clock next to the device clock in a card, with buttons to re-read the device time
 * and to set it. The device value comes from the manager's `deviceTime` flow and redraws whenever
 * that flow emits. The host value is local state that a coroutine rewrites every second while the
 * card is on screen. Both buttons call the same `manager.instrument` object that the coroutine
 * calls once on entry.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppDependencies
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.time.Instant

@Composable
fun DeviceTimeSyncCard(isDark: Boolean) {
    // Reads the nearest provided dependencies from the composition local, so the card works only
    // inside a tree that provides them.
    val deps = LocalAppDependencies.current
    val manager = deps.manager

    // `collectAsState()` with no initial value requires a `StateFlow`; a null value is shown as a
    // dash below.
    val deviceTime = manager.deviceTime.collectAsState()
    // Starts empty, so the host column is blank for the first frame, until the effect runs its
    // first tick.
    var sysTime by remember { mutableStateOf("") }

    // Tick system clock every second while the card is composed.
    LaunchedEffect(Unit) {
        // Runs one device-time request without `force` each time the card enters composition; the
        // `Unit` key keeps recompositions from repeating it.
        manager.instrument.getDeviceTime()
        // `isActive` goes false, and `delay` throws, once the card leaves composition, which ends
        // the loop.
        while (isActive) {
            sysTime = deviceFmtDateTime(Instant.now())
            delay(1000)
        }
    }

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.SETTINGS_TIME_SECTION), isDark)

        InnerContainer(
            isDark = isDark,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both columns use weight 1f, so they split the row's width equally after the 16
                // dp gap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        t(TrKey.DEVICE_SYSTEM_TIME),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        sysTime,
                        color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        t(TrKey.SETTINGS_TIME_DEVICE),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        deviceTime.value?.let { deviceFmtDateTime(it) } ?: "—",
                        color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryButton(
                t(TrKey.CHART_REFRESH),
                onClick = { manager.instrument.getDeviceTime(force = true) },
                isDark = isDark,
            )
            PrimaryButton(
                t(TrKey.SETTINGS_TIME_SYNC_PC),
                onClick = { manager.instrument.setDeviceTime() },
            )
        }
    }
}
