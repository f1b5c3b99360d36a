/*
 * Renders a stateless card with a small spinner beside a waiting-for-connection title and a muted
 * detail line below; only the theme flag changes its look.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS

/** Shown on the device screen while no logger is connected and no file is open. */
@Composable
fun DeviceNoDeviceCard(isDark: Boolean) {
    AppCard(isDark, Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no progress argument the indicator is indeterminate, so it spins for as long as
            // the card is shown.
            CircularProgressIndicator(Modifier.size(22.dp), color = DS.blue600, strokeWidth = 2.dp)
            Text(t(TrKey.DEVICE_WAITING_CONNECTION), color = DS.textPrimary(isDark), style = MaterialTheme.typography.titleSmall)
        }
        // The detail text sits outside the Row, so it spans the card's width below the spinner and
        // the title, 8dp lower.
        Text(t(TrKey.OPS_DEVICE_NOT_CONNECTED_DETAIL), Modifier.padding(top = 8.dp), color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
    }
}
