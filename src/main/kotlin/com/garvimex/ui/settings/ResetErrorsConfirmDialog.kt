/*
 * Draws the legacy error-reset confirmation card with a title, an explanation and equal cancel and
 * confirm buttons. Cancel writes false to showErrorResetConfirm. Confirm calls
 * onErrorResetConfirm, which hides the card, writes either a not-connected or a started message
 * into deviceOpsStatus, and later the device's result. Unlike the erase card, it has no minimum
 * width or clip, uses the panel shape, and confirms with a primary rather than a danger button.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceGateway
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

// Confirmation panel: cancel hides it, confirm runs the device action.
@Composable
internal fun ResetErrorsConfirmDialog(isDark: Boolean, manager: DeviceGateway, appLang: AppLanguage, showErrorResetConfirm: MutableState<Boolean>, deviceOpsStatus: MutableState<String>) {
    // Background and border use the same shape so the outline follows the fill's corners; padding
    // comes last, so the 20dp inset sits inside the border.
    Column(
        Modifier
            .widthIn(max = 440.dp)
            .background(DS.surface(isDark), Radius.panelShape)
            .border(1.dp, DS.border(isDark), Radius.panelShape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            t(TrKey.SETTINGS_LEGACY_MR_YES_TITLE),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        // Uses textSub, not the textMuted used for the erase card's explanation.
        Text(
            t(TrKey.SETTINGS_LEGACY_MR_YES_TEXT),
            color = DS.textSub(isDark),
            style = MaterialTheme.typography.bodySmall
        )
        // Both buttons take weight 1f, so they split the row width equally.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The cancel lambda is remembered with no keys, so it keeps the showErrorResetConfirm
            // object from the first composition even if a different one is passed later.
            SecondaryButton(
                t(TrKey.SETTINGS_CANCEL),
                remember { { showErrorResetConfirm.value = false } },
                isDark,
                Modifier.weight(1f)
            )
            // Rebuilt only when manager or appLang changes; the two state objects are captured
            // once per key set and are not keys themselves.
            val resetAction =
                remember(manager, appLang) {
                    {
                        onErrorResetConfirm(manager, appLang, showErrorResetConfirm, deviceOpsStatus)
                    }
                }
            // No isDark is passed here, unlike the cancel button beside it; Alignment.Top lines
            // the two buttons up along their top edges.
            PrimaryButton(
                t(TrKey.SETTINGS_LEGACY_MR_YES_CONFIRM),
                resetAction,
                Modifier.weight(1f)
            )
        }
    }
}
