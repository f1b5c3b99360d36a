/*
 * Builds the app's root Compose UI and its start and shutdown hooks. appOnStart starts logging and
 * the audit log, and appOnExit tears them down and stops the device service, at most once per
 * process. App creates the language state and hands it to AppRoot. AppRoot provides the language
 * and an AppDependencies instance through composition locals and collects the device manager's
 * StateFlows. It then shows either the welcome screen or the screen chosen in NavigationState,
 * with modal dialogs layered on top. The dialog buttons call back into the manager, and the new
 * flow values then recompose the UI.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.macOS_icon
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.Platform
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.common.currentPlatform
import com.garvimex.device.localizedTitle
import com.garvimex.hid.DeviceService
import com.garvimex.hid.deviceops.LegacyDeviceOps
import com.garvimex.logging.AppLogger
import com.garvimex.logging.LogLevel
import com.garvimex.theme.AppTheme
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.Spacing
import com.garvimex.ui.navigation.AppNavigation
import com.garvimex.ui.settings.SettingsScreen
import com.garvimex.update.UpdateAvailableDialog
import com.garvimex.update.UpdateUiCoordinator
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.compose.resources.painterResource

// Ensures the shutdown sequence runs only once.
private val appExitStarted = AtomicBoolean(false)

@Suppress("FunctionName")
@Composable
fun appTitle(): String =
    t(TrKey.APP_TITLE)

/**
 * Loads the icon from the generated resources through painterResource, which is composable, so
 * this can only be called during composition.
 */
@Composable
fun appIcon(): Painter = painterResource(Res.drawable.macOS_icon)

/**
 * Shuts down audit, logging and the device layer in that order, and stops after the first call.
 */
fun appOnExit() {
    // compareAndSet flips the flag only for the first caller, so a second or concurrent call
    // returns here without logging or stopping anything twice.
    if (!appExitStarted.compareAndSet(false, true)) return
    // Each log call is wrapped in runCatching, so a failure while writing the shutdown records
    // does not skip the steps after it.
    runCatching { AuditLogger.log(AuditAction.APP_STOP, "Application shutdown") }
    runCatching { AppLogger.info("App", "Application shutdown") }
    // The logger is shut down only after the shutdown message has been handed to it.
    AppLogger.shutdown()
    // On Android only the manager's instrument is stopped. Every other platform stops the whole
    // DeviceService. A failure in either is swallowed by runCatching.
    when (currentPlatform) {
        Platform.ANDROID -> runCatching { DeviceService.manager.instrument.stop() }
        else -> runCatching { DeviceService.stop() }
    }
}

/**
 * Sets the minimum level before starting the logger, then writes the start entries to both the app
 * log and the audit log.
 */
fun appOnStart() {
    AppLogger.minLevel = LogLevel.INFO
    AppLogger.start()
    AppLogger.info("App", "Application start: Eclerk 2.0")
    AuditLogger.log(AuditAction.APP_START, "Application start: Eclerk 2.0")
}

/**
 * The entry composable wraps everything in AppTheme and passes the theme callback through to
 * AppRoot unchanged.
 */
@Preview
@Composable
fun App(
    onThemeChanged: @Composable (Boolean) -> Unit = {},
) {
    AppTheme(onThemeChanged = onThemeChanged) {
        // The saved preference is read only on first composition. After that the language lives in
        // this state, which the Settings screen updates.
        val appLanguageState = remember { mutableStateOf(UiLanguagePrefs.language()) }
        AppRoot(
            onThemeChanged = onThemeChanged,
            appLanguageState = appLanguageState,
        )
    }
}

/**
 * Wires the device manager's state into dialogs, navigation and the content area. It recomposes
 * whenever a collected flow, the language or the display-units epoch changes.
 */
@Composable
private fun AppRoot(
    onThemeChanged: @Composable (Boolean) -> Unit,
    appLanguageState: MutableState<AppLanguage>,
) {
    // Keyed on Unit, so it runs once each time AppRoot enters composition and sets the JVM's
    // DISPLAY-category default locale from the saved language.
    LaunchedEffect(Unit) {
        Locale.setDefault(Locale.Category.DISPLAY, UiLanguagePrefs.language().toLocale())
    }
    // Starts at 0L until DisplayUnitsPrefs.version emits. Each new value bumps the epoch.
    val displayUnitsEpoch by DisplayUnitsPrefs.version.collectAsState(initial = 0L)
    val manager = DeviceService.manager
    // Keyed on the manager instance, so dependencies are rebuilt only if DeviceService hands out a
    // different manager.
    val dependencies = remember(manager) { AppDependencies(manager) }
    CompositionLocalProvider(
        LocalAppLanguage provides appLanguageState.value,
        LocalAppDependencies provides dependencies,
    ) {
        // Reading the epoch recomposes this content when display units change.
        displayUnitsEpoch
        // Remembered without keys, so the selected screen survives recomposition but resets if
        // AppRoot leaves composition.
        val navigationState = remember { NavigationState() }
        // Keeps the Data and Chart screen state alive across tab switches. It is rebuilt only for
        // a new manager.
        val mainScreensRetained = remember(manager) { MainScreensRetained(manager) }

        // Each collected StateFlow recomposes this content on every new value, and the dialogs
        // below appear or vanish with them.
        val pendingDecision by manager.legacy.pendingLegacyNonOffDecision.collectAsState()
        val isDeviceLoading by manager.isLoadingState.collectAsState()
        val hazardLatchAlert by manager.hazard.pendingHazardLatchAlert.collectAsState()
        val dataFlow by manager.dataFlow.collectAsState()

        Scaffold { padding ->
            val isDark = LocalThemeIsDark.current.value
            val bgColor = DS.bg(isDark)
            val uiDevice by manager.ecl.uiDevice.collectAsState()
            // With no device config loaded (uiDevice is null), the welcome screen may replace the
            // selected screen.
            val showWelcome = uiDevice == null

            // Some screens report that they can open without a loaded config. For those, the
            // welcome screen is skipped even when no device is loaded.
            val canOpenWithoutDevice = navigationState.currentScreen.openWithoutLoadedEclConfig()
            val currentScreen = navigationState.currentScreen

            // Relaunches with the new values whenever the welcome flag or the selected screen
            // changes.
            LaunchedEffect(showWelcome, currentScreen) {
                applyWelcomeState(showWelcome, navigationState)
            }

            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(bgColor),
            ) {
                // Compares the padded width against 1080.dp. For example, a 1000.dp wide area
                // gives true and a 1200.dp one gives false.
                val autoCollapse = maxWidth <= 1080.dp
                // Keyed on the boolean rather than the width, so resizing only reruns it when the
                // 1080.dp threshold is crossed.
                LaunchedEffect(autoCollapse) {
                    runAutoCollapse(navigationState, autoCollapse)
                }

                // Shown for as long as the manager holds a pending decision. "Continue" clears the
                // decision straight away.
                pendingDecision?.let { decision ->
                    LegacyNonOffDecisionDialog(
                        isDark = isDark,
                        decision = decision,
                        isBusy = isDeviceLoading,
                        onContinue = { manager.legacy.dismissPendingLegacyNonOffDecision() },
                        onSafeSaveAndOff = {
                            manager.legacy.saveCurrentSessionSafelyAndSwitchOff { ok, _ ->
                                if (ok) {
                                    // The decision is cleared only when the save-and-off callback
                                    // reports success. On failure the dialog stays open for
                                    // another attempt.
                                    manager.legacy.dismissPendingLegacyNonOffDecision()
                                }
                            }
                        },
                    )
                }

                // A null summary becomes an empty string, which the dialog's blank check then
                // hides.
                hazardLatchAlert?.let { alert ->
                    HazardLatchAlertDialog(
                        isDark = isDark,
                        message = alert.summaryText.orEmpty(),
                        isBusy = isDeviceLoading,
                        onDismiss = { manager.hazard.dismissHazardLatchAlert() },
                        onOpenReport = {
                            manager.hazard.dismissHazardLatchAlert()
                            navigationState.currentScreen = Screen.Report
                            manager.hazard.requestReportViolationsTab()
                            if (dataFlow?.sessions.isNullOrEmpty()) {
                                // Sessions are requested only when none are loaded, whether the
                                // flow value or its session list is null or empty. The dialog is
                                // dismissed and the screen switched to Report first.
                                manager.instrument.getSessions(true)
                            }
                        },
                    )
                }

                // The update dialog is driven by the coordinator's pending manifest. Dismissing
                // goes back through the coordinator, which then changes that value.
                val pendingUpdate by UpdateUiCoordinator.pendingManifest.collectAsState()
                // Keyed on Unit, so the update check starts once when this block enters
                // composition, not on each recomposition.
                LaunchedEffect(Unit) {
                    checkUpdates()
                }
                pendingUpdate?.let { manifest ->
                    UpdateAvailableDialog(
                        manifest = manifest,
                        isDark = isDark,
                        onDismiss = { UpdateUiCoordinator.dismissUpdateDialog() },
                    )
                }

                // Refreshes the hazard alert when the language, the loaded device's serial or the
                // session count changes. For example, the count going from 3 to 4 relaunches it,
                // but replacing a session at the same count does not.
                LaunchedEffect(
                    appLanguageState.value,
                    uiDevice?.serialNumber,
                    dataFlow?.sessions?.size,
                ) {
                    refreshHazardAlert(manager, appLanguageState)
                }

                // The navigation sits at the left and the rest of the row holds the top bar above
                // the content area.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    AppNavigation(navigationState = navigationState)
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        AppTopBar()
                        // weight(1f) gives the content box all the height left below the top bar.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(Spacing.md),
                        ) {
                            // The welcome screen appears only when no device is loaded and the
                            // selected screen needs one. A null result from the file picker loads
                            // nothing.
                            if (showWelcome && !canOpenWithoutDevice) {
                                WelcomeScreen(
                                    isDark = isDark,
                                    onLoadEcl = {
                                        pickOpenEclFileAsync { file ->
                                            if (file != null) manager.ecl.loadEclConfig(file)
                                        }
                                    },
                                )
                            } else {
                                // Only the Data and Charts screens receive retained state, so only
                                // they keep it across switches.
                                when (currentScreen) {
                                    is Screen.Device -> DeviceParameterTableScreen()
                                    is Screen.Online -> OnlineScreen()
                                    is Screen.Data -> DataScreen(mainScreensRetained.data)
                                    is Screen.Chart -> ChartsScreen(mainScreensRetained.chart)
                                    is Screen.Report -> ReportScreen()
                                    is Screen.Calibration -> CalibrationScreenLegacy()
                                    is Screen.Audit -> AuditScreen()
                                    is Screen.OurDevices -> OurDevicesScreen()
                                    is Screen.Instruction -> InstructionScreen()
                                    is Screen.Settings -> SettingsScreen { lang ->
                                        appLanguageState.value = lang
                                        // The state is set before the preference is saved, so
                                        // LocalAppLanguage consumers recompose with the new
                                        // language without waiting for the write.
                                        UiLanguagePrefs.setLanguage(lang)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Asks whether to keep the current legacy mode or save the session and switch off. Dismissing by
 * tapping outside or pressing back counts as "continue".
 */
@Composable
private fun LegacyNonOffDecisionDialog(
    isDark: Boolean,
    decision: LegacyDeviceOps.LegacyNonOffDecision,
    isBusy: Boolean,
    onContinue: () -> Unit,
    onSafeSaveAndOff: () -> Unit,
) {
    Dialog(onDismissRequest = onContinue) {
        Column(
            modifier = Modifier
                .widthIn(min = 480.dp, max = 600.dp)
                .background(DS.surface(isDark), Radius.dialogShape)
                .border(1.dp, DS.border(isDark), Radius.dialogShape)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = t(TrKey.APP_LEGACY_RECORDING_TITLE),
                style = MaterialTheme.typography.titleMedium,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.surface(isDark), Radius.panelShape)
                    .border(1.dp, DS.border(isDark), Radius.panelShape)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = t(TrKey.APP_LEGACY_CURRENT_MODE_LABEL),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                )
                // The mode title is localized with the language from LocalAppLanguage, so it
                // follows a language change made in Settings.
                Text(
                    text = decision.status.localizedTitle(LocalAppLanguage.current),
                    style = MaterialTheme.typography.titleSmall,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                text = t(TrKey.APP_LEGACY_SAVE_OR_CONTINUE),
                style = MaterialTheme.typography.bodyMedium,
                color = DS.textSub(isDark),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This button is not disabled while busy, but its onClick ignores clicks until
                // isBusy is false.
                SecondaryButton(
                    text = t(TrKey.DEVICE_STATUS_CHANGE_CONTINUE_RECORDING),
                    onClick = { if (!isBusy) onContinue() },
                    isDark = isDark,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 42.dp),
                )
                // Disabled while busy, and the click handler checks isBusy again as well.
                PrimaryButton(
                    text = t(TrKey.APP_LEGACY_SAVE_AND_OFF),
                    onClick = { if (!isBusy) onSafeSaveAndOff() },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 42.dp),
                    enabled = !isBusy,
                )
            }
            // The busy note explains why the buttons do nothing while a device operation runs.
            if (isBusy) {
                Text(
                    text = t(TrKey.APP_DEVICE_OPERATION_BUSY),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                )
            }
        }
    }
}

/**
 * Reports a latched hazard limit and offers to close the alert or open the report.
 */
@Composable
private fun HazardLatchAlertDialog(
    isDark: Boolean,
    message: String,
    isBusy: Boolean,
    onDismiss: () -> Unit,
    onOpenReport: () -> Unit,
) {
    // Unlike the buttons, a dismiss request from outside the dialog calls onDismiss without
    // checking isBusy.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(min = 400.dp, max = 480.dp)
                .background(DS.surface(isDark), Radius.dialogShape)
                .border(1.dp, DS.border(isDark), Radius.dialogShape)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = t(TrKey.APP_HAZARD_LIMIT_EXCEEDED),
                style = MaterialTheme.typography.titleMedium,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
            )
            // A blank message, including the empty string substituted for a null summary, shows no
            // body text.
            if (message.isNotBlank()) {
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = DS.textSub(isDark),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons are disabled while busy and also check isBusy in their click
                // handlers.
                SecondaryButton(
                    text = t(TrKey.DATA_CLOSE),
                    onClick = { if (!isBusy) onDismiss() },
                    isDark = isDark,
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy,
                )
                PrimaryButton(
                    text = t(TrKey.APP_OPEN_REPORT),
                    onClick = { if (!isBusy) onOpenReport() },
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy,
                )
            }
        }
    }
}
