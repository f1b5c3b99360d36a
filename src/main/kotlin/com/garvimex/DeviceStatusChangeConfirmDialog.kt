/*
 * Shows a modal confirmation dialog that offers two choices, each wired to its own callback:
 * continue recording or stop and save. The message is built from a translated prefix, the target
 * status's localized title in bold quotes, and a translated suffix. The quote style follows the
 * current app language. The dialog keeps no state of its own, so the caller decides when to stop
 * showing it.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DS
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.LocalThemeIsDark

@Composable
fun DeviceStatusChangeConfirmDialog(
    targetStatus: DeviceStatus,
    isDark: Boolean = LocalThemeIsDark.current.value,
    onKeepRecording: () -> Unit,
    onStopAndSave: () -> Unit
) {
    // Dismissing the dialog by back press or outside tap calls onKeepRecording, so dismissal
    // counts the same as choosing to continue.
    Dialog(onDismissRequest = onKeepRecording) {
        AppDialogCard(
            isDark = isDark,
            modifier = Modifier.widthIn(min = 560.dp, max = 600.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    text = buildStopRecordingMessage(targetStatus.localizedTitle()),
                    color = DS.textPrimary(isDark),
                    lineHeight = 22.sp,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The 0.42 and 0.58 weights split the row's width left after the 10dp gap. For
                // example, 500dp left gives 210dp to the secondary button and 290dp to the primary
                // one.
                DialogButtonRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SecondaryButton(
                        text = t(TrKey.DEVICE_STATUS_CHANGE_CONTINUE_RECORDING),
                        onClick = onKeepRecording,
                        isDark = isDark,
                        modifier = Modifier.weight(0.42f)
                    )
                    PrimaryButton(
                        text = t(TrKey.DEVICE_STATUS_CHANGE_STOP_AND_SAVE),
                        onClick = onStopAndSave,
                        modifier = Modifier.weight(0.58f)
                    )
                }
            }
        }
    }
}

/**
 * This only reads values and emits no UI, which is why it can be marked ReadOnlyComposable.
 */
@Composable
@ReadOnlyComposable
private fun buildStopRecordingMessage(modeTitle: String): AnnotatedString = buildAnnotatedString {
    append(t(TrKey.DEVICE_STATUS_CHANGE_STOP_RECORDING_PREFIX))
    // Only the quoted title is bold. Any text around it lives in the translated prefix and suffix,
    // so each language can order the sentence its own way.
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
        append(quotedModeLabel(modeTitle))
    }
    append(t(TrKey.DEVICE_STATUS_CHANGE_STOP_RECORDING_SUFFIX))
}

// English uses curly double quotes, every other language uses guillemets.
@Composable
@ReadOnlyComposable
private fun quotedModeLabel(modeTitle: String): String =
    if (LocalAppLanguage.current == AppLanguage.EN) "“$modeTitle”" else "«$modeTitle»"
