/*
 * Shows the device screen as one scrolling column, redrawn from the manager's current UI device
 * and its loading flag. While loading, a progress bar sits at the top. With no device, only the
 * no-device card appears; otherwise the info and time-sync cards always show. The hazard and
 * config cards appear only when the device is not an offline copy without a live connection.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.device.ui.DeviceConfigCard
import com.garvimex.device.ui.DeviceHazardCard
import com.garvimex.device.ui.DeviceInfoCard
import com.garvimex.device.ui.DeviceNoDeviceCard
import com.garvimex.device.ui.DeviceTimeSyncCard
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark

@Composable
fun DeviceParameterTableScreen() {
    val appDeps = LocalAppDependencies.current
    val manager = appDeps.manager
    // Both flows are collected as Compose state, so each new value they emit redraws this screen.
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    val isLoading by manager.isLoadingState.collectAsState()
    val isDark = LocalThemeIsDark.current.value

    val columnModifier = Modifier
        .fillMaxSize()
        .background(DS.bg(isDark))
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 2.dp)

    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (isLoading) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 0.dp),
                color = DS.blue600,
                trackColor = DS.progressTrackColor(isDark)
            )
        }

        // Copying the delegated value into a local lets Kotlin smart-cast it to non-null in the
        // else branch.
        val device = uiDevice
        if (device == null) {
            DeviceNoDeviceCard(isDark)
        } else {
            // No live connection, only an offline copy of the device is shown
            val viewingCachedBt = manager.device == null && manager.ecl.offlineDevice.value != null
            // For example, with manager.device null and an offline device present, canEdit is
            // false and the info card is told the device is not online.
            val canEdit = !viewingCachedBt
            DeviceInfoCard(device = device, isDark = isDark, isOnlineDevice = canEdit)
            DeviceTimeSyncCard(isDark = isDark)
            if (!viewingCachedBt) {
                // The hazard card is added only when supportsLegacyHazardExid returns true; the
                // config card follows either way.
                if (device.supportsLegacyHazardExid()) {
                    DeviceHazardCard(device = device, isDark = isDark)
                }
                DeviceConfigCard(device = device, isDark = isDark)
            }
        }
    }
}
