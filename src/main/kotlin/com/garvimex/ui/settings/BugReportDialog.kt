/*
 * Shows a bug-report dialog with the organisation's name, site and support address, a localized
 * intro, the build version and a privacy hint, and offers to export logs. The dialog keeps three
 * pieces of state: whether the log-export dialog is open, whether the "copied" label is shown, and
 * the file name from the last successful export. Clicking the address or its button goes through
 * copyEmail, which copies the address, sets the copied flag and clears it after a delay. The
 * export button opens LogExportDialog, and its success callback stores the file name, which brings
 * up a closable alert.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.garvimex.AppBuildInfo
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.logging.AppLogger
import com.garvimex.platform.copyTextToClipboard
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BugReportDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    isDark: Boolean,
    appLang: AppLanguage,
) {
    // The early return takes every remembered value below out of composition while the dialog is
    // hidden, so each time it is shown again the state starts fresh: export closed, no success
    // alert, label not copied.
    if (!visible) return
    var showLogExport by remember { mutableStateOf(false) }
    var emailCopied by remember { mutableStateOf(false) }
    var exportedLogFileName by remember { mutableStateOf<String?>(null) }
    // This scope is tied to the composition, so a pending reset from copyEmail is cancelled once
    // the dialog is hidden.
    val scope = rememberCoroutineScope()
    // visible is always true here and the key never changes while the dialog is composed, so the
    // effect runs once each time the dialog is shown. It resets the copied label and records the
    // opening in both the app log and the audit log.
    LaunchedEffect(visible) {
        if (visible) {
            emailCopied = false
            AppLogger.info("BugReport", "Dialog opened")
            AuditLogger.log(AuditAction.BUG_REPORT_OPEN, "")
        }
    }
    // AppLanguage.EN gets the Latin name; every other language gets the Cyrillic one.
    val orgName = if (appLang == AppLanguage.EN) "EXAMPLE CORP" else "НПК «Пример»"
    // The support address and the build version are passed as format arguments to localized
    // templates rather than joined to the text.
    val intro = I18n.string(appLang, TrKey.BUG_REPORT_INTRO, "support@company.example")
    val versionLine = I18n.string(appLang, TrKey.BUG_REPORT_VERSION_LINE, AppBuildInfo.versionBuild)
    val bodyStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 22.sp)
    // The muted style is bodyStyle with the primary text colour at 85% opacity, not the separate
    // muted colour used by hintStyle.
    val mutedBodyStyle = bodyStyle.copy(color = DS.textPrimary(isDark).copy(alpha = 0.85f))
    val hintStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, lineHeight = 19.sp, color = DS.textMuted(isDark))
    // A back press or an outside tap only calls onDismiss; the caller must set visible to false
    // for the dialog to close.
    Dialog(onDismissRequest = onDismiss) {
        // Clipping comes before the background and border so that content and fill both follow the
        // dialog's rounded shape.
        Column(
            Modifier
                .widthIn(min = 380.dp, max = 520.dp)
                .clip(Radius.dialogShape)
                .background(DS.surface(isDark), Radius.dialogShape)
                .border(width = 1.dp, color = DS.border(isDark), shape = Radius.dialogShape)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                t(TrKey.BUG_REPORT_TITLE),
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp),
                fontWeight = FontWeight.SemiBold,
                color = DS.textPrimary(isDark),
            )
            Column(
                Modifier.fillMaxWidth()
                    .background(DS.container(isDark), RoundedCornerShape(10.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(orgName, style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp), fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
                Text(
                    "https://company.example",
                    style = bodyStyle.copy(color = DS.blue600),
                )
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // weight(1f) lets the address take the free width, which keeps the copy button
                    // at the row's end. Clicking the text and clicking the button both run the
                    // same copy path.
                    Text(
                        "support@company.example",
                        modifier = Modifier
                            .weight(1f)
                            .clickable { copyEmail(scope) { emailCopied = it } },
                        style = bodyStyle.copy(color = DS.blue600, fontWeight = FontWeight.Medium),
                    )
                    TextButton(
                        onClick = { copyEmail(scope) { emailCopied = it } },
                        modifier = Modifier.heightIn(min = 36.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    ) {
                        // The label shows the copied text only while emailCopied is true. A single
                        // line with an ellipsis keeps a long translation from making the button
                        // taller.
                        Text(
                            if (emailCopied) t(TrKey.BUG_REPORT_COPIED) else t(TrKey.BUG_REPORT_COPY_EMAIL),
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp),
                        )
                    }
                }
            }
            Text(
                intro,
                style = mutedBodyStyle,
            )
            Text(
                versionLine,
                style = hintStyle.copy(color = DS.textPrimary(isDark), fontWeight = FontWeight.Medium),
            )
            Text(
                t(TrKey.BUG_REPORT_PRIVACY_HINT),
                style = hintStyle,
            )
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // This only raises showLogExport; the export dialog itself is composed after the
                // Dialog block, not inside it.
                Button(
                    onClick = { showLogExport = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 50.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DS.blue600,
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
                ) {
                    Text(
                        t(TrKey.SETTINGS_LOG_EXPORT_BUTTON),
                        style = MaterialTheme.typography.labelLarge.copy(fontSize = 16.sp),
                    )
                }
                // Cancel takes the same dismiss path as a back press or an outside tap.
                SecondaryButton(
                    text = t(TrKey.SETTINGS_CANCEL),
                    isDark = isDark,
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                )
            }
        }
    }
    // The export is configured with a ZIP name prefix, a title key for the save dialog and the
    // audit action to record on success. onExportSuccess stores the returned name, which opens the
    // alert below.
    LogExportDialog(
        visible = showLogExport,
        onDismiss = { showLogExport = false },
        isDark = isDark,
        appLang = appLang,
        zipNamePrefix = "eclerk-bugreport",
        saveDialogTitleKey = TrKey.BUG_REPORT_LOG_SAVE_TITLE,
        auditOnSuccess = AuditAction.BUG_REPORT_EXPORT,
        onExportSuccess = { exportedLogFileName = it },
    )
    // The alert appears whenever a file name is stored. For example, if an export reports
    // "eclerk-bugreport.zip", that name goes into the success text, and both the close button and
    // dismissing the alert clear the name to hide it again.
    exportedLogFileName?.let { fileName ->
        AlertDialog(
            onDismissRequest = { exportedLogFileName = null },
            confirmButton = {
                TextButton(onClick = { exportedLogFileName = null }) { Text(t(TrKey.SETTINGS_CLOSE)) }
            },
            title = { Text(t(TrKey.SETTINGS_LOG_EXPORT_SUCCESS_TITLE)) },
            text = { Text(t(TrKey.SETTINGS_LOG_EXPORT_SUCCESS_TEXT, fileName), color = DS.textPrimary(isDark)) },
            containerColor = DS.surface(isDark),
            titleContentColor = DS.textPrimary(isDark),
            textContentColor = DS.textPrimary(isDark),
        )
    }
}

// Copies the support address; on success shows the "copied" state and clears it after a short delay.
private fun copyEmail(scope: CoroutineScope, setCopied: (Boolean) -> Unit) {
    // The copied label is shown only when the clipboard helper reports success. If it returns
    // false, nothing changes and the button keeps its "copy" label.
    if (copyTextToClipboard("support@company.example")) {
        setCopied(true)
        // The flag is set at once and cleared 2500 ms later in the dialog's scope. For example, a
        // click at 0 ms shows "copied" until 2500 ms, unless the dialog is hidden first and the
        // coroutine is cancelled.
        scope.launch {
            delay(2500)
            setCopied(false)
        }
    }
}
