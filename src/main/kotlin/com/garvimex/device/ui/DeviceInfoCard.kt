/*
 * Draws one device's card: a header with the type, the quoted name and a status badge that opens
 * an OFF/WAIT/ON menu, then a grid of device facts, then a button that fetches a verification
 * summary. Status changes either start at once or first set pendingStatusChange, which shows a
 * confirmation dialog that starts the job itself. Per-card state lives in remembered MutableState
 * values; the verification values are keyed on the serial number so they reset when the card shows
 * another device. applyStatusChange raises an in-progress flag, applies the target status, queries
 * the instrument status and then records success or a localized error.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvimex.DeviceStatusChangeConfirmDialog
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.SecondaryButton
import com.garvimex.verification.MeterVerificationSummary
import com.garvimex.verification.fetchMeterVerificationSummary

import kotlinx.coroutines.launch

@Composable
fun DeviceInfoCard(
    device: Device,
    isDark: Boolean,
    isOnlineDevice: Boolean,
) {
    val manager = LocalAppDependencies.current.manager
    // Read only to recompose: a status change elsewhere keeps the same Device object.
    manager.devicePresentationRevision.collectAsState().value
    val uiScope = rememberCoroutineScope()
    val appLang = LocalAppLanguage.current
    // statusMenuExpanded drives the dropdown, statusApplyInProgress disables the badge, and a
    // non-null pendingStatusChange keeps the confirmation dialog on screen.
    val statusMenuExpanded = remember { mutableStateOf(false) }
    val statusChangeError = remember { mutableStateOf<String?>(null) }
    val statusApplyInProgress = remember { mutableStateOf(false) }
    val pendingStatusChange = remember { mutableStateOf<DeviceStatus?>(null) }
    // The failure text is resolved here in the current language and passed into the coroutine
    // jobs, which run outside composition.
    val msgErr = I18n.string(appLang, TrKey.DEVICE_STATUS_CHANGE_FAILED)

    // Keyed by serialNumber: when the card is reused for a device with another serial, the busy
    // flag, summary and error start fresh instead of showing the previous device's result.
    val verificationBusy = remember(device.serialNumber) { mutableStateOf(false) }
    val verificationSummary = remember(device.serialNumber) { mutableStateOf<MeterVerificationSummary?>(null) }
    val verificationError = remember(device.serialNumber) { mutableStateOf<String?>(null) }

    AppCard(isDark, Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text(device.typeTitle, color = DS.textPrimary(isDark), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("\"${device.name}\"", color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
            }
            Box {
                // The badge only opens the menu when the device is online and no apply is running
                // (statusApplyInProgress false).
                DeviceStatusSelectorBadge(
                    status = device.status,
                    isDark = isDark,
                    enabled = isOnlineDevice && !statusApplyInProgress.value,
                    onClick = { statusMenuExpanded.value = true },
                )
                DropdownMenu(
                    expanded = statusMenuExpanded.value,
                    onDismissRequest = { statusMenuExpanded.value = false },
                ) {
                    // Options appear in the fixed order OFF, WAIT, ON. Picking the current status
                    // only closes the menu and starts nothing.
                    listOf(DeviceStatus.OFF, DeviceStatus.WAIT, DeviceStatus.ON).forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.localizedTitle()) },
                            onClick = {
                                statusMenuExpanded.value = false
                                if (option == device.status) return@DropdownMenuItem
                                val needConfirm = manager.online.deviceStatusChangeNeedsRecordingConfirm(device.status, option)
                                if (needConfirm) {
                                    // Storing the target opens the confirmation dialog below; no
                                    // change is started until the user chooses to stop and save.
                                    pendingStatusChange.value = option
                                } else {
                                    uiScope.launch { runStatusChangeJob(option, manager, msgErr, statusApplyInProgress, statusChangeError) }
                                }
                            },
                        )
                    }
                }
            }
        }
        // The error stays under the header until a later job replaces or clears it.
        statusChangeError.value?.let { err ->
            Spacer(Modifier.height(6.dp))
            Text(err, color = DS.red600, style = MaterialTheme.typography.labelSmall)
        }
        // Keep recording just drops the pending target. Stop and save clears it first, so the
        // dialog closes, and then starts the job with the captured target.
        pendingStatusChange.value?.let { target ->
            DeviceStatusChangeConfirmDialog(
                targetStatus = target,
                isDark = isDark,
                onKeepRecording = { pendingStatusChange.value = null },
                onStopAndSave = {
                    pendingStatusChange.value = null
                    uiScope.launch { runStatusChangeJobSecond(target, manager, msgErr, statusApplyInProgress, statusChangeError) }
                },
            )
        }
        AppDivider(isDark, Modifier.padding(vertical = 14.dp))
        // A stored epochSecond of 0 or less counts as unset, so the row shows "—" instead of a
        // date at the epoch.
        val manufactureDate = device.config.dateManufactured.takeIf { it.epochSecond > 0 }
        // Each inner list is one visual row of label/value pairs: two pairs per row, except the
        // last row, which holds only the manufacture date.
        val infoRows = listOf(
            listOf(
                t(TrKey.DEVICE_TYPE_LABEL) to device.typeTitle,
                t(TrKey.DEVICE_SERIAL_LABEL) to device.serialNumber.toString(),
            ),
            listOf(
                t(TrKey.DEVICE_FIRMWARE_LABEL) to device.firmwareVersion,
                t(TrKey.DEVICE_STATUS_LABEL) to device.status.localizedTitle(),
            ),
            listOf(t(TrKey.DEVICE_MANUFACTURE_DATE_LABEL) to (manufactureDate?.let { deviceFmtDate(it) } ?: "—")),
        )
        Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
            infoRows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair gets weight 1, so two pairs split the row width equally.
                    row.forEach { (title, value) ->
                        Column(modifier = Modifier.weight(1f)) {
                            Text(title, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
                            Text(value, color = DS.textPrimary(isDark), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // A single pair gets a weighted spacer beside it, so the manufacture date
                    // takes the left half and lines up with the left column of the rows above
                    // instead of spanning the full width.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            t(TrKey.DEVICE_VERIFICATION_ARSHIN),
            color = DS.textMuted(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Clicking clears any previous summary and error before the fetch starts, so at most
            // one result from the latest attempt is shown. The button is disabled while
            // verificationBusy is true.
            SecondaryButton(
                text = t(TrKey.DEVICE_CHECK_VERIFICATION),
                onClick = {
                    verificationSummary.value = null
                    verificationError.value = null
                    uiScope.launch {
                        verificationBusy.value = true
                        try {
                            verificationSummary.value = fetchMeterVerificationSummary(device, appLang)
                        } catch (e: Exception) {
                            // Any exception becomes the displayed error. If its message is null,
                            // nothing is shown, because the error block below only renders
                            // non-null text.
                            verificationError.value = e.message
                        } finally {
                            // Runs on success and on failure alike, so the button is enabled again
                            // and the spinner disappears.
                            verificationBusy.value = false
                        }
                    }
                },
                isDark = isDark,
                enabled = !verificationBusy.value,
            )
            if (verificationBusy.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = DS.blue600,
                    strokeWidth = 2.dp,
                )
            }
        }
        verificationError.value?.let { err ->
            Spacer(Modifier.height(8.dp))
            Text(err, color = DS.red600, style = MaterialTheme.typography.bodySmall, lineHeight = 18.sp)
        }
        verificationSummary.value?.let { summary ->
            Spacer(Modifier.height(8.dp))
            DeviceVerificationResultCard(
                summary = summary,
                appLang = appLang,
                isDark = isDark,
            )
        }
    }
}

/**
 * Marks the operation in progress for its whole duration, so callers that pass the same
 * MutableState see the badge disabled until it finishes.
 */
internal suspend fun applyStatusChange(
    manager: DeviceGateway,
    msgErr: String,
    applyInProgress: MutableState<Boolean>,
    applyError: MutableState<String?>,
    target: DeviceStatus,
) {
    applyInProgress.value = true
    val ok = manager.online.applyDeviceStatusChange(target)
    // The instrument status is queried after every attempt, successful or not; its return value is
    // not used here.
    manager.instrument.getStatus()
    // Success clears an error left by an earlier attempt. Failure shows the localized text passed
    // in by the caller.
    applyError.value = if (ok) null else msgErr
    applyInProgress.value = false
}
