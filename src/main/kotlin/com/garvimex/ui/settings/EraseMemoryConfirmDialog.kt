/*
 * Draws the erase confirmation card: a title, a muted explanation and a row of cancel and erase
 * buttons. It holds no state. Cancel writes false to showEraseConfirm, and confirm passes manager,
 * appLang and both states to onEraseConfirm, which hides the card, checks for a connected device
 * and writes the outcome line into deviceOpsStatus. The card is not a window, so whatever composes
 * it decides where it appears. In the button row, cancel is fixed at 44 dp high while erase takes
 * its natural height, and CenterVertically lines them up on their centres.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceGateway
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DangerButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

// Erase confirmation dialog: title, explanation text, and the cancel and erase-confirm buttons.
@Composable
internal fun EraseMemoryConfirmDialog(
    isDark: Boolean,
    manager: DeviceGateway,
    appLang: AppLanguage,
    showEraseConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>
) {
    // The clip is applied before the background and border so content cannot draw past the rounded
    // dialog corners. The width stays between 360 and 440 dp whatever the parent offers.
    Column(
        modifier = Modifier
            .widthIn(min = 360.dp, max = 440.dp)
            .clip(Radius.dialogShape)
            .background(DS.surface(isDark), Radius.dialogShape)
            .border(1.dp, DS.border(isDark), Radius.dialogShape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The explicit SemiBold overrides the weight in titleMedium, so the title stays SemiBold
        // whatever the theme defines.
        Text(
            t(TrKey.SETTINGS_ERASE_TITLE),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // lineHeight 19 sp likewise overrides bodySmall's own line height and sets the spacing
        // when the explanation wraps over several lines.
        Text(
            t(TrKey.SETTINGS_ERASE_TEXT),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodySmall,
            lineHeight = 19.sp
        )
        // Both buttons take weight(1f), so they split the row into equal halves after the 10 dp
        // gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel only hides the dialog. It makes no gateway call and leaves deviceOpsStatus
            // untouched.
            SecondaryButton(
                text = t(TrKey.SETTINGS_CANCEL),
                onClick = { showEraseConfirm.value = false },
                isDark = isDark,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
            )
            // Unlike cancel, this button never clears showEraseConfirm itself. Any closing of the
            // dialog or status report goes through the handler, which receives both states.
            DangerButton(
                text = t(TrKey.SETTINGS_ERASE_CONFIRM),
                onClick = {
                    onEraseConfirm(manager, appLang, showEraseConfirm, deviceOpsStatus)
                },
                isDark = isDark,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
