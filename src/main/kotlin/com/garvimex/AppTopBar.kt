package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.device.ui.deviceFmtDateTime
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.DsConnectionKind
import com.garvimex.theme.DsConnectionTheme
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bar above every screen: the active logger or the opened file, the connection and logger status,
 * the device clock, and the choice between several connected loggers.
 */
@Composable
fun AppTopBar() {
    val manager = LocalAppDependencies.current.manager
    val isDark = LocalThemeIsDark.current.value
    val scope = rememberCoroutineScope()
    val device by manager.ecl.uiDevice.collectAsState()
    val fromFile by manager.ecl.isOfflineFromEclFile.collectAsState()
    val fileName by manager.ecl.offlineEclFileName.collectAsState()
    val paths by manager.ecl.usbHidPaths.collectAsState()
    val activePath by manager.ecl.activeUsbHidPath.collectAsState()
    // Read only to recompose: the menu labels come from the hints, and a status change keeps the
    // same Device object.
    manager.ecl.usbPathSerialHints.collectAsState().value
    manager.devicePresentationRevision.collectAsState().value
    val deviceTime by manager.deviceTime.collectAsState()
    val onlineActive by manager.onlineMonitoringActiveForActiveDevice.collectAsState()
    val uiPaused by manager.online.onlineUiPaused.collectAsState()
    var pathMenuOpen by remember { mutableStateOf(false) }
    var pendingSwitchPath by remember { mutableStateOf<String?>(null) }
    val connected = device != null && !fromFile
    // The facade reads the clock at most every 10 s however often it is asked.
    LaunchedEffect(connected) {
        while (connected) {
            manager.instrument.getDeviceTime()
            delay(1000)
        }
    }

    val kind = when {
        fromFile -> DsConnectionKind.OfflineEcl
        device != null -> DsConnectionKind.Connected
        else -> DsConnectionKind.Disconnected
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(DS.surface(isDark)).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .background(DsConnectionTheme.background(isDark, kind), RoundedCornerShape(20.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(7.dp).background(DsConnectionTheme.dot(isDark, kind), CircleShape))
            Text(
                t(when (kind) {
                    DsConnectionKind.OfflineEcl -> TrKey.TOPBAR_STATUS_FROM_FILE
                    DsConnectionKind.Connected -> TrKey.TOPBAR_STATUS_ONLINE
                    DsConnectionKind.Disconnected -> TrKey.TOPBAR_STATUS_OFFLINE
                }),
                color = DsConnectionTheme.foreground(isDark, kind),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        val d = device
        Box {
            val canSwitch = connected && paths.size > 1
            Column(if (canSwitch) Modifier.clickable { pathMenuOpen = true } else Modifier) {
                Text(
                    when {
                        fromFile -> t(TrKey.TOPBAR_OFFLINE_FILE_PREFIX) + fileName.orEmpty()
                        d != null -> "${d.typeTitle} · SN ${d.serialNumber}" + if (canSwitch) " ▾" else ""
                        else -> t(TrKey.TOPBAR_NOT_CONNECTED_SHORT)
                    },
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (d != null) {
                    Text(
                        if (d.status == DeviceStatus.ON) t(TrKey.TOPBAR_DEVICE_RECORDING) else d.status.localizedTitle(),
                        color = if (d.status == DeviceStatus.ON) DS.green600 else DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            DropdownMenu(expanded = pathMenuOpen, onDismissRequest = { pathMenuOpen = false }) {
                paths.forEach { path ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                manager.ecl.usbPathDisplayLabel(path),
                                fontWeight = if (path == activePath) FontWeight.Bold else FontWeight.Normal,
                            )
                        },
                        onClick = {
                            pathMenuOpen = false
                            when {
                                path == activePath -> Unit
                                // Switching stops online monitoring, so it is confirmed first.
                                onlineActive -> pendingSwitchPath = path
                                else -> scope.launch { switchUsbDeviceAtPath(manager, path) }
                            }
                        },
                    )
                }
            }
        }
        if (fromFile) {
            SecondaryButton(
                text = t(TrKey.TOPBAR_OTHER_FILE),
                onClick = { pickOpenEclFileAsync { file -> if (file != null) manager.ecl.loadEclConfig(file) } },
                isDark = isDark,
            )
        }
        Spacer(Modifier.weight(1f))
        if (uiPaused) {
            Text(t(TrKey.TOPBAR_UI_PAUSED), color = DS.amber500, style = MaterialTheme.typography.labelMedium)
        }
        if (connected) {
            Column(horizontalAlignment = Alignment.End) {
                Text(t(TrKey.TOPBAR_DEVICE_TIME), color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
                Text(
                    deviceTime?.let { deviceFmtDateTime(it) } ?: "—",
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    pendingSwitchPath?.let { target ->
        Dialog(onDismissRequest = { pendingSwitchPath = null }) {
            AppDialogCard(isDark = isDark, modifier = Modifier.widthIn(min = 420.dp, max = 520.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        t(TrKey.TOPBAR_USB_SWITCH_ONLINE_TITLE),
                        color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(t(TrKey.TOPBAR_USB_SWITCH_ONLINE_BODY), color = DS.textSub(isDark), style = MaterialTheme.typography.bodyMedium)
                    DialogButtonRow(horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
                        SecondaryButton(text = t(TrKey.CANCEL), onClick = { pendingSwitchPath = null }, isDark = isDark)
                        PrimaryButton(
                            text = t(TrKey.TOPBAR_USB_SWITCH_CONFIRM),
                            onClick = {
                                pendingSwitchPath = null
                                scope.launch { switchUsbDeviceToTarget(manager, target) }
                            },
                        )
                    }
                }
            }
        }
    }
}
