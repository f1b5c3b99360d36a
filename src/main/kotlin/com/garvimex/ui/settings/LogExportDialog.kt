/*
 * Shows a modal that exports the app's logs as a password-protected ZIP. Pressing Export starts a
 * coroutine that reads the ZIP password on the IO dispatcher, asks the user for a save path and
 * writes the archive through PlatformLogging.exportLogsZip, also on IO. The busy and feedback
 * state is shared by the click handlers and the layout. While busy is true, the Export button is
 * disabled and every dismiss route is ignored. On success the code logs the export, optionally
 * writes an audit entry, notifies the caller and dismisses.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.garvimex.pickSaveReportFile
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.logging.AppLogger
import com.garvimex.logging.LogExportPasswordOutcome
import com.garvimex.logging.PlatformLogging
import com.garvimex.logging.readLogExportZipPassword
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Модалка «Экспорт логов»: чтение пароля для ZIP, выбор пути, экспорт ZIP через [PlatformLogging],
 * запись в [AuditLogger] при успехе.
 */
@Composable
fun LogExportDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    isDark: Boolean,
    appLang: AppLanguage,
    zipNamePrefix: String = "eclerk-logs",
    saveDialogTitleKey: TrKey = TrKey.SETTINGS_LOG_EXPORT_SAVE_DIALOG_TITLE,
    auditOnSuccess: AuditAction? = null,
    onExportSuccess: (String) -> Unit = {},
) {
    // The early return skips the remember calls below, so busy and feedback are dropped while the
    // dialog is hidden. Each reopening therefore starts idle with no message.
    if (!visible) return
    var busy by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // This lambda is keyed only on onDismiss, yet it still sees the current busy value because it
    // reads the delegated state on each call. Closing is refused while an export runs.
    val onCancel = remember(onDismiss) { { if (!busy) onDismiss() } }
    // The lambda is rebuilt whenever any captured input changes, so a click always uses the latest
    // language, prefix and callbacks.
    val onExport = remember(
        appLang,
        saveDialogTitleKey,
        scope,
        zipNamePrefix,
        auditOnSuccess,
        onExportSuccess,
        onDismiss,
    ) {
        {
            // The messages are resolved with the explicit appLang when the click happens, before
            // launching, so the coroutine only uses ready strings.
            val prepareFailedMsg = com.garvimex.I18n.string(appLang, TrKey.SETTINGS_LOG_EXPORT_PREPARE_FAILED)
            val exportUnavailableMsg = com.garvimex.I18n.string(appLang, TrKey.SETTINGS_DIAG_EXPORT_UNAVAILABLE)
            val saveDialogTitle = com.garvimex.I18n.string(appLang, saveDialogTitleKey)
            val donePrefix = com.garvimex.I18n.string(appLang, TrKey.SETTINGS_LOG_EXPORT_DONE_PREFIX)
            val exportFailedMsg = com.garvimex.I18n.string(appLang, TrKey.SETTINGS_LOG_EXPORT_FAILED)
            scope.launch {
                // Setting busy first disables Export, which prevents a second concurrent launch,
                // and clearing feedback hides the previous result.
                busy = true
                feedback = ""
                val pwdResult = withContext(Dispatchers.IO) { readLogExportZipPassword() }
                // The three preparation failures share one message, while an unsupported platform
                // gets its own. Every early return resets busy so the dialog stays usable.
                val pwd = when (pwdResult) {
                    LogExportPasswordOutcome.MissingFile,
                    LogExportPasswordOutcome.SecretTooShort,
                    LogExportPasswordOutcome.ReadFailed,
                    -> {
                        busy = false
                        feedback = prepareFailedMsg
                        return@launch
                    }

                    LogExportPasswordOutcome.UnsupportedPlatform -> {
                        busy = false
                        feedback = exportUnavailableMsg
                        return@launch
                    }

                    is LogExportPasswordOutcome.Ok -> pwdResult.password
                }
                // Instant.toString gives an ISO-8601 UTC value, and colons and dots are replaced
                // so it is file-name safe. For example, a time part of 10:15:30.5Z becomes
                // 10-15-30-5Z.
                val stamp = java.time.Instant.now().toString().replace(':', '-').replace('.', '-')
                val defaultName = "$zipNamePrefix-$stamp.zip"
                // A null result means the user cancelled the picker. This is treated as a silent
                // abort, with no feedback message.
                val target = pickSaveReportFile(defaultName, "zip", saveDialogTitle)
                if (target == null) {
                    busy = false
                    return@launch
                }
                // exportLogsZip returns a Result, so failures arrive through fold rather than as
                // thrown exceptions.
                val res = withContext(Dispatchers.IO) {
                    PlatformLogging.exportLogsZip(target, pwd)
                }
                // Busy is cleared before handling either outcome, which re-enables Export after a
                // failure so the user can retry.
                busy = false
                res.fold(
                    onSuccess = {
                        AppLogger.info("Diagnostics", "Log export OK: ${target.name}")
                        if (auditOnSuccess != null) {
                            // Only the file name is recorded, not the full path.
                            AuditLogger.log(auditOnSuccess, target.name)
                        }
                        onExportSuccess(target.name)
                        onDismiss()
                        feedback = donePrefix + target.name
                    },
                    onFailure = {
                        AppLogger.warn("Diagnostics", "Log export failed: ${it.message}", it)
                        feedback = exportFailedMsg
                    },
                )
            }
        }
    }

    // Back presses and outside taps go through onCancel, so they are ignored while busy.
    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier = Modifier
                .widthIn(min = 340.dp, max = 440.dp)
                .clip(Radius.dialogShape)
                .background(DS.surface(isDark), Radius.dialogShape)
                .border(1.dp, DS.border(isDark), Radius.dialogShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = com.garvimex.t(TrKey.SETTINGS_LOG_EXPORT_TITLE),
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = com.garvimex.t(TrKey.SETTINGS_LOG_EXPORT_CHOOSE_PATH),
                color = DS.textMuted(isDark),
                lineHeight = 18.sp,
                style = MaterialTheme.typography.bodySmall,
            )
            // The message row appears only after an attempt has produced a message, which happens
            // on success, on a failure, or when preparation is refused.
            if (feedback.isNotBlank()) {
                Text(
                    text = feedback,
                    color = if (feedback.startsWith(com.garvimex.t(TrKey.SETTINGS_LOG_EXPORT_DONE_PREFIX))) {
                        DS.green600
                    } else {
                        DS.red600
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This button stays enabled, but onCancel ignores clicks while busy.
                SecondaryButton(
                    text = com.garvimex.t(TrKey.SETTINGS_CANCEL),
                    onClick = onCancel,
                    isDark = isDark,
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                )
                // Export is disabled during a run, so onExport cannot be invoked twice
                // concurrently.
                PrimaryButton(
                    text = com.garvimex.t(TrKey.SETTINGS_LOG_EXPORT_BTN),
                    onClick = { onExport() },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                )
            }
        }
    }
}
