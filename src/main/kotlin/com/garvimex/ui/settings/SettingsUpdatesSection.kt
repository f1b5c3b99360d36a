/*
 * Renders the update settings card. On platforms where updates are unsupported it shows only a
 * notice; otherwise it shows an auto-check switch, the current check status, the time of the last
 * check and buttons that start a manual check. Status is collected from a flow on
 * UpdateUiCoordinator, and the buttons also write to it, so the card recomposes as a check moves
 * from Checking to its result. The last-check time is held in local state read from UpdatePrefs
 * and reread after each check run from this card. Each status is turned into a small presentation
 * value that a separate row composable draws.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.DsSwitch
import com.garvimex.theme.SectionTitle
import com.garvimex.update.AppUpdate
import com.garvimex.update.SettingsUpdateStatus
import com.garvimex.update.UpdateCheckResult
import com.garvimex.update.UpdatePrefs
import com.garvimex.update.UpdateUiCoordinator

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Holds the glyph, translated message and accent color for one status case, so the when below
 * yields a single value per case.
 */
private data class UpdateStatusPresentation(
    val icon: String,
    val text: String,
    val color: Color,
)

@Composable
fun SettingsUpdatesSection(isDark: Boolean) {
    /**
     * The early return skips creating the coroutine scope and the state below, so unsupported
     * platforms get only the title and a muted notice.
     */
    if (!AppUpdate.isSupported()) {
        AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            SectionTitle(t(TrKey.SETTINGS_UPDATES_SECTION), isDark)
            Text(
                t(TrKey.SETTINGS_UPDATES_NOT_SUPPORTED),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textMuted(isDark),
            )
        }
        return
    }

    val scope = rememberCoroutineScope()
    /**
     * Seeded once from prefs and kept across recompositions by remember. The switch callback
     * writes both this state and the pref, which keeps them in step.
     */
    var autoCheck by remember { mutableStateOf(UpdatePrefs.autoCheckEnabled()) }
    val status by UpdateUiCoordinator.settingsStatus.collectAsState()
    /**
     * No flow feeds this value. Only applyCheckResult changes it, so a check finished elsewhere
     * does not show here until the composable is re-entered or a check runs from this card.
     */
    val lastCheckMs = remember { mutableStateOf(UpdatePrefs.lastCheckEpochMs()) }

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.SETTINGS_UPDATES_SECTION), isDark)
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        t(TrKey.SETTINGS_UPDATES_AUTO),
                        style = MaterialTheme.typography.bodyMedium,
                        color = DS.textPrimary(isDark),
                    )
                    Text(
                        t(TrKey.SETTINGS_UPDATES_AUTO_HINT),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark),
                    )
                }
                DsSwitch(
                    checked = autoCheck,
                    onCheckedChange = {
                        autoCheck = it
                        UpdatePrefs.setAutoCheckEnabled(it)
                    },
                    isDark = isDark,
                )
            }

            Spacer(Modifier.height(Dimens.sm))

            // Idle maps to null, so no status row is drawn. Available and Error carry data, the
            // version and the message, which is formatted into the translated text.
            val statusText = when (val s = status) {
                SettingsUpdateStatus.Idle -> null
                SettingsUpdateStatus.Checking -> UpdateStatusPresentation(
                    icon = "↻",
                    text = t(TrKey.SETTINGS_UPDATES_CHECKING),
                    color = DS.blue600,
                )
                SettingsUpdateStatus.UpToDate -> UpdateStatusPresentation(
                    icon = "✓",
                    text = t(TrKey.SETTINGS_UPDATES_UP_TO_DATE),
                    color = DS.green600,
                )
                is SettingsUpdateStatus.Available -> UpdateStatusPresentation(
                    icon = "↓",
                    text = t(TrKey.SETTINGS_UPDATES_AVAILABLE, s.versionSemver),
                    color = DS.blue600,
                )
                SettingsUpdateStatus.Offline -> UpdateStatusPresentation(
                    icon = "!",
                    text = t(TrKey.SETTINGS_UPDATES_NO_NETWORK),
                    color = DS.warningAmber,
                )
                is SettingsUpdateStatus.Error -> UpdateStatusPresentation(
                    icon = "×",
                    text = t(TrKey.SETTINGS_UPDATES_ERROR, s.message),
                    color = DS.red600,
                )
            }

            // The small spacer goes with the row, so an idle state leaves no extra gap above the
            // last-check line.
            if (statusText != null) {
                UpdateStatusRow(status = statusText, isDark = isDark)
                Spacer(Modifier.height(Dimens.xs))
            }

            Text(
                t(TrKey.SETTINGS_UPDATES_LAST_CHECK, formatLastCheck(lastCheckMs.value)),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
            )

            Spacer(Modifier.height(Dimens.sm))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Checking is set before the suspending call. That disables this button through
                // its enabled check until applyCheckResult hands the result to the coordinator.
                SecondaryButton(
                    text = t(TrKey.SETTINGS_UPDATES_CHECK_NOW),
                    onClick = {
                        scope.launch {
                            UpdateUiCoordinator.setSettingsStatus(SettingsUpdateStatus.Checking)
                            val result = AppUpdate.checkForUpdates(manual = true)
                            applyCheckResult(
                                lastCheckMs = lastCheckMs,
                                result = result,
                            )
                        }
                    },
                    isDark = isDark,
                    enabled = status !is SettingsUpdateStatus.Checking,
                )
                // Shown only while the status is Available. Its click runs the same manual check
                // and result handling as the button beside it.
                if (status is SettingsUpdateStatus.Available) {
                    PrimaryButton(
                        text = t(TrKey.UPDATE_DIALOG_INSTALL),
                        onClick = {
                            scope.launch {
                                UpdateUiCoordinator.setSettingsStatus(SettingsUpdateStatus.Checking)
                                val result = AppUpdate.checkForUpdates(manual = true)
                                applyCheckResult(
                                    lastCheckMs = lastCheckMs,
                                    result = result,
                                )
                            }
                        },
                        enabled = status !is SettingsUpdateStatus.Checking,
                    )
                }
            }
        }
    }
}

/**
 * Draws the glyph in bold next to the message. The message takes the remaining width, so long
 * error text wraps instead of pushing the glyph away.
 */
@Composable
private fun UpdateStatusRow(status: UpdateStatusPresentation, isDark: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            status.icon,
            style = MaterialTheme.typography.titleSmall,
            color = status.color,
            fontWeight = FontWeight.Bold,
        )
        Text(
            status.text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = when (status.color) {
                // Compares color values. Only the green up-to-date tint is swapped for a lighter
                // shade in dark mode, and every other color is used as given.
                DS.green600 -> if (isDark) DS.green400 else DS.green600
                else -> status.color
            },
        )
    }
}

/**
 * Turns stored epoch milliseconds into a day.month.year hours:minutes string, using the default
 * locale and time zone.
 */
private fun formatLastCheck(ms: Long): String {
    // Zero or a negative value means no check has been stored. For example, 0 gives the dash
    // instead of a 1970 date.
    if (ms <= 0L) return "—"
    val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    return fmt.format(Date(ms))
}

/**
 * Called by both buttons once checkForUpdates returns, on the composable's coroutine scope.
 */
private fun applyCheckResult(
    lastCheckMs: MutableState<Long>,
    result: UpdateCheckResult,
) {
    // The time is read back from prefs rather than taken from the clock, so the card shows exactly
    // what the check stored. The result is then forwarded with showDialog set to true.
    lastCheckMs.value = UpdatePrefs.lastCheckEpochMs()
    UpdateUiCoordinator.applyCheckResult(result, showDialog = true)
}
