/*
 * Shows the device time string handed in by the caller next to two buttons that call the
 * instrument behind manager. The read button calls getDeviceTime(true) and the sync button calls
 * setDeviceTime(). Neither result is used here, so the label changes only when the caller
 * recomposes this row with a new deviceTimeLabel.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.device.DeviceGateway
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

// Device time block of the settings screen: the device time label, the read and sync buttons.
@Composable
internal fun ColumnScope.SettingsTimeRow(
    isDark: Boolean,
    deviceTimeLabel: String,
    manager: DeviceGateway,
) {
    // SpaceBetween pins the time label to the left edge and the button pair to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 2 dp spacing keeps the caption tight above the value, so the pair reads as one unit
        // beside the buttons.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(t(TrKey.SETTINGS_TIME_DEVICE), color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
            // Monospace gives every digit the same width, so the label keeps its width as the time
            // value changes.
            Text(deviceTimeLabel, color = if (isDark) Color.White else DS.textPrimaryLight, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
        }
        // The buttons sit in their own row, so SpaceBetween treats them as one block and they keep
        // an 8 dp gap between each other.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // remember(manager) keeps the same click lambda across recompositions and makes a new
            // one only when manager changes, so the buttons are not handed a fresh callback on
            // every redraw.
            SecondaryButton(t(TrKey.SETTINGS_TIME_READ), onClick = remember(manager) { { manager.instrument.getDeviceTime(true) } }, isDark = isDark)
            // Sync passes nothing to setDeviceTime, and this PrimaryButton takes no isDark, the
            // same as the Apply buttons in the other sections.
            PrimaryButton(t(TrKey.SETTINGS_TIME_SYNC_PC), onClick = remember(manager) { { manager.instrument.setDeviceTime() } })
        }
    }
}
