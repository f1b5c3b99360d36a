/*
 * Draws the data-management danger block inside the caller's column: two buttons that only set a
 * caller-owned flag to true, and an optional status line. The flags have the same types that the
 * erase and error-reset confirm dialogs take and clear. The status is the kind of state their
 * handlers write, so this block shows the latest outcome without any logic of its own.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.t
import com.garvimex.theme.DangerButton
import com.garvimex.theme.PrimaryOutlineButton
import com.garvimex.theme.SubSectionTitle
import com.garvimex.theme.feedbackMessageTextColor
import com.garvimex.theme.feedbackMessageTone
import com.garvimex.TrKey
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_rotate_right
import org.jetbrains.compose.resources.painterResource

// Danger-zone block of the settings screen: the erase and error-reset buttons,
// which only open their confirmation dialogs, and the status line for device operations.
@Composable
internal fun ColumnScope.DangerZoneSection(
    isDark: Boolean,
    showEraseConfirm: MutableState<Boolean>,
    showErrorResetConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>,
) {
    SubSectionTitle(t(TrKey.SETTINGS_DATA_DANGER), isDark)
    // The row has no width modifier, so it is only as wide as the two buttons plus the 10 dp gap.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both buttons are fixed at 40 dp and centred vertically, so they keep the same height in
        // the row whatever their labels.
        DangerButton(
            text = t(TrKey.SETTINGS_DATA_ERASE),
            onClick = { showEraseConfirm.value = true },
            isDark = isDark,
            modifier = Modifier.height(40.dp),
            icon = painterResource(Res.drawable.ic_rotate_right),
        )
        // Shares the erase button's icon but opens the legacy error-reset confirmation, not the
        // erase one.
        PrimaryOutlineButton(
            text = t(TrKey.SETTINGS_LEGACY_MR_YES_BUTTON),
            onClick = { showErrorResetConfirm.value = true },
            isDark = isDark,
            modifier = Modifier.height(40.dp),
            icon = painterResource(Res.drawable.ic_rotate_right),
        )
    }
    // A blank or whitespace-only status hides both the spacer and the text, so no empty gap is
    // left under the buttons.
    if (deviceOpsStatus.value.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        // The colour tone is worked out from the message text itself, so callers pass no separate
        // success or error flag.
        val tone = feedbackMessageTone(deviceOpsStatus.value)
        // Plain coloured text with no banner background and no width modifier, unlike the report
        // panel's status banner.
        Text(
            deviceOpsStatus.value,
            color = feedbackMessageTextColor(tone, isDark),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
