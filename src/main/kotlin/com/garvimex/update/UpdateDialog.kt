/*
 * Shows the prompt for an available update and lets the user defer it or download and apply it,
 * with live progress and error text. The download state lives in remembered Compose state. The
 * primary button starts a coroutine that calls AppUpdate.downloadAndApply, and its progress
 * callback writes that state so the dialog recomposes. When the call finishes, the app either
 * exits for an in-place install or the dialog closes, and a failure shows its message instead. The
 * private helpers build the progress line in English or Russian, scaling byte counts to KB or MB
 * with one decimal.
 */
package com.garvimex.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.Dimens
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

import kotlinx.coroutines.launch

@Composable
fun UpdateAvailableDialog(
    manifest: UpdateManifest,
    isDark: Boolean,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf(0f) }
    var downloadedBytes by remember { mutableStateOf(0L) }
    // Seeded from the manifest so the progress line already has a total before the first callback
    // arrives, for example "Downloaded 0 KB of 12,3 МБ (0%)".
    var totalBytes by remember { mutableStateOf(manifest.sizeBytes) }
    var errorText by remember { mutableStateOf<String?>(null) }
    val isEnglish = LocalAppLanguage.current == AppLanguage.EN
    // These checks are not remembered, so they run again on each recomposition.
    val inPlace = AppUpdate.canInstallInPlace()
    val unsafe = AppUpdate.isUnsafeToUpdateNow()
    // Resolved during composition so the coroutine's failure branch can fall back to it when an
    // exception carries no message.
    val installFailedMsg = t(TrKey.UPDATE_INSTALL_FAILED)

    Dialog(
        onDismissRequest = {
            // Closing is ignored while a download is running; it does not record the version as skipped.
            if (!downloading) onDismiss()
        },
    ) {
        AppDialogCard(isDark = isDark, modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm)) {
                Text(
                    t(TrKey.UPDATE_DIALOG_TITLE, manifest.versionSemver),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                )
                if (manifest.releaseNotes(isEnglish).isNotBlank()) {
                    Text(
                        manifest.releaseNotes(isEnglish),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textSub(isDark),
                    )
                }
                // The portable hint shows when the update cannot be installed in place. The admin
                // hint shows only for in-place installs that need elevation.
                if (!inPlace) {
                    Text(
                        t(TrKey.UPDATE_PORTABLE_HINT),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark),
                    )
                } else if (AppUpdate.requiresAdminForInstall()) {
                    Text(
                        t(TrKey.UPDATE_INSTALL_ADMIN_HINT),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark),
                    )
                }
                // The same flag also disables the primary button, and its click handler ignores
                // it.
                if (unsafe) {
                    Text(
                        t(TrKey.UPDATE_UNSAFE_BUSY),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.red600,
                    )
                }
                errorText?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = DS.red600)
                }
                if (downloading) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = DS.blue600,
                        trackColor = DS.progressTrackColor(isDark),
                    )
                    Text(
                        downloadProgressText(downloadedBytes, totalBytes, progress, isEnglish),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark),
                    )
                }
                DialogButtonRow {
                    // Unlike closing from outside, "Later" stores this version as dismissed before
                    // closing.
                    SecondaryButton(
                        text = t(TrKey.UPDATE_DIALOG_LATER),
                        onClick = {
                            UpdatePrefs.setDismissedVersionSemver(manifest.versionSemver)
                            onDismiss()
                        },
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                        enabled = !downloading,
                    )
                    PrimaryButton(
                        text = if (inPlace) {
                            t(TrKey.UPDATE_DIALOG_INSTALL)
                        } else {
                            t(TrKey.UPDATE_DIALOG_DOWNLOAD)
                        },
                        onClick = {
                            if (unsafe) return@PrimaryButton
                            downloading = true
                            errorText = null
                            scope.launch {
                                // The callback can run many times during the download. Each call
                                // overwrites the byte counts and the fraction.
                                val result = AppUpdate.downloadAndApply(manifest) { done, total ->
                                    downloadedBytes = done
                                    totalBytes = total
                                    // The fraction is clamped to 0..1. For example, 5,242,880 of
                                    // 10,485,760 bytes gives 0.5. A total of zero or less gives 0,
                                    // which avoids dividing by zero.
                                    progress = if (total > 0L) {
                                        (done.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                                    } else {
                                        0f
                                    }
                                }
                                // Cleared before the result is handled, so after a failure both
                                // buttons are enabled again and the error text is shown.
                                downloading = false
                                result
                                    .onSuccess {
                                        // After an in-place apply the app exits. Otherwise the
                                        // download is complete and only the dialog closes.
                                        if (inPlace) {
                                            exitApplicationForUpdate()
                                        } else {
                                            onDismiss()
                                        }
                                    }
                                    .onFailure { errorText = it.message ?: installFailedMsg }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !downloading && !unsafe,
                    )
                }
            }
        }
    }
}

/**
 * The percent comes from the fraction, not the bytes, and is truncated and clamped to 0..100, so
 * 0.456 gives 45. Without a known total, only the downloaded amount is shown.
 */
private fun downloadProgressText(downloadedBytes: Long, totalBytes: Long, progress: Float, isEnglish: Boolean): String {
    val done = formatDownloadBytes(downloadedBytes, isEnglish)
    val percent = (progress * 100).toInt().coerceIn(0, 100)
    return if (totalBytes > 0L) {
        val total = formatDownloadBytes(totalBytes, isEnglish)
        if (isEnglish) "Downloaded $done of $total ($percent%)"
        else "Загружено $done из $total ($percent%)"
    } else {
        if (isEnglish) "Downloaded $done" else "Загружено $done"
    }
}

/**
 * Uses binary units. 1,572,864 bytes is 1.5 MiB and prints as 1.5 MB. 900,000 bytes is under 1
 * MiB, so it prints as whole truncated kilobytes, 878 KB. Negative counts print as 0 KB.
 */
private fun formatDownloadBytes(bytes: Long, isEnglish: Boolean): String {
    val mb = bytes / 1_048_576.0
    if (mb >= 1.0) {
        val text = formatOneDecimal(mb, isEnglish)
        return if (isEnglish) "$text MB" else "$text МБ"
    }
    val kb = (bytes / 1024).coerceAtLeast(0)
    return if (isEnglish) "$kb KB" else "$kb КБ"
}

/**
 * Rounds to one decimal and then splits it into whole and tenths parts joined by the language's
 * separator. For example, 2.46 rounds to 2.5, giving whole 2 and tenths 5, which prints "2.5" in
 * English and "2,5" in Russian.
 */
private fun formatOneDecimal(value: Double, isEnglish: Boolean): String {
    val rounded = kotlin.math.round(value * 10) / 10.0
    val whole = rounded.toLong()
    val frac = ((rounded - whole) * 10).toInt()
    val sep = if (isEnglish) "." else ","
    return "$whole$sep$frac"
}
