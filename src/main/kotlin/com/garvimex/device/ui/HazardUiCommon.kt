/*
 * Shared Compose helpers for hazard screens: a warning row that pairs an alert icon with message
 * text, and the main channel label chosen by device type.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.device.DeviceType
import com.garvimex.theme.DS
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import org.jetbrains.compose.resources.painterResource

@Composable
internal fun HazardViolationRow(text: String, isDark: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // No content description is set, since the text beside the icon carries the message; the
        // tint stays amber in both themes.
        Icon(
            painterResource(Res.drawable.ic_alert_triangle),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = DS.amber500,
        )
        Text(
            text = text,
            color = if (isDark) Color(0xFFFCA5A5) else DS.red600,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * ECLERK_M_P gets the pressure label; every other device type falls back to the temperature label.
 */
@Composable
@ReadOnlyComposable
internal fun hazardChannelMainLabel(type: DeviceType): String =
    if (type == DeviceType.ECLERK_M_P) t(TrKey.HAZARD_PRESSURE_MMHG_LABEL) else t(TrKey.HAZARD_TEMP_C_LABEL)
