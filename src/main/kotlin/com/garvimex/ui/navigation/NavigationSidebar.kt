/*
 * Renders the app's side navigation panel. Its width animates between a 56 dp rail when collapsed
 * and a 240 dp panel when expanded, and it keeps the selected screen in line with what the current
 * logger data supports. State comes from navigationState and from the flows of the manager in
 * LocalAppDependencies. Launched effects fetch sessions once per device and move the user off
 * Calibration or Online when those screens are not offered. The layout runs top to bottom: a
 * header with the wordmark and toggle, a sessions card with loading progress, the main screen
 * list, a footer group with an optional bug-report entry, the dialog host and a caption.
 */
package com.garvimex.ui.navigation

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.NavigationState
import com.garvimex.Screen
import com.garvimex.TrKey
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.t
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.logging.AppLogger
import com.garvimex.logging.PlatformLogging
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.settings.BugReportDialog
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.eclerk_wordmark
import norvonix.common.generated.resources.ic_sidebar_menu
import org.jetbrains.compose.resources.painterResource

/**
 * Only two values are local: the bug-report dialog flag and the per-device session-request flag.
 * Everything else is read from navigationState or collected from manager flows, so the sidebar
 * recomposes whenever those change.
 */
@Composable
internal fun AppNavigation(
    navigationState: NavigationState,
    modifier: Modifier = Modifier
) {
    val isDark = LocalThemeIsDark.current.value
    // Decides the animated width target, the horizontal paddings, and whether the wordmark,
    // sessions card and caption are composed at all.
    val collapsed = navigationState.sidebarCollapsed

    // ── Ширина сайдбара ─────────────────────────────────────────
    val bg = DS.surface(isDark)
    val border = DS.border(isDark)
    // The value of collapsed changes at once, but the width tweens over 200 ms. On expand, the
    // full content is composed immediately and laid out inside a column that is still growing from
    // 56 dp.
    val sidebarWidth by animateDpAsState(
        targetValue = if (collapsed) 56.dp else 240.dp,
        animationSpec = tween(200),
        label = "sidebar_width"
    )

    val ds = LocalAppDependencies.current
    val manager = ds.manager

    // Each collectAsState below subscribes to a manager flow, and a new emission recomposes this
    // function.
    val sessionsCount by manager.sessions.sessionsCount.collectAsState()
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    val offlineFromEcl by manager.ecl.isOfflineFromEclFile.collectAsState()
    val isRunningOnline by manager.onlineMonitoringActiveForActiveDevice.collectAsState()
    val monitoringPhase by manager.online.onlineMonitoringPhase.collectAsState()
    val onlineHistory by manager.online.onlineHistory.collectAsState()
    // This is a plain call rather than a collected flow. It is re-evaluated only when something
    // else triggers a recomposition.
    val showOpenSessionBadge = manager.online.hasUnfinishedDeviceRecordingSession()
    // Точка у «Онлайн»: фаза PausedOpenSession или прибор включён, мониторинг не идёт, а история не пуста.
    val showOnlineNavDot =
        monitoringPhase == OnlineMonitoringPhase.PausedOpenSession ||
            (uiDevice?.status == DeviceStatus.ON && !isRunningOnline && onlineHistory.isNotEmpty())
    // If either this flag or loadingProg.isLoading is true, the progress block is shown in the
    // sessions card.
    val isLoadingSessions by manager.isLoadingState.collectAsState()
    val loadingProg by manager.loadingProgress.collectAsState()
    val pendingLegacyNonOff by manager.legacy.pendingLegacyNonOffDecision.collectAsState()
    val appLang = LocalAppLanguage.current
    // Held with remember and no key, so the flag survives recompositions but returns to false if
    // the sidebar leaves composition.
    var showBugReport by remember { mutableStateOf(false) }
    // Read on every composition. It decides whether the bug-report item is composed in the footer.
    val bugReportEnabled = PlatformLogging.supportsEncryptedLogExport

    // Guards the automatic fetch. Once it is true, the effect below does not call getSessions
    // again until a different manager.device resets it.
    var sessionsRequestedForCurrentDevice by remember { mutableStateOf(false) }
    // Keyed on manager.device. A new device instance restarts this effect and clears the flag, so
    // each device gets its own automatic fetch.
    LaunchedEffect(manager.device) {
        sessionsRequestedForCurrentDevice = false
    }
    // While a legacy decision is pending, the flag is marked as requested. After the decision
    // clears, no automatic fetch runs for this device.
    LaunchedEffect(pendingLegacyNonOff) {
        if (pendingLegacyNonOff != null) {
            sessionsRequestedForCurrentDevice = true
        }
    }
    // The checks run in order: a pending decision blocks everything, and eager-loading devices
    // only set the flag. Example: a device is connected, nothing is loading, sessionsCount is 0
    // and the flag is false, so the flag is set and getSessions(false) runs. If the count later
    // drops to 0 again, the flag is still true and nothing is re-fetched.
    LaunchedEffect(manager.device, isLoadingSessions, sessionsCount, pendingLegacyNonOff) {
        if (pendingLegacyNonOff != null) return@LaunchedEffect
        // Devices that load all sessions on connect need no request from here. Marking the flag
        // stops the branch below from adding one.
        if (manager.device?.eagerLoadAllSessionsOnConnect() == true) {
            sessionsRequestedForCurrentDevice = true
            return@LaunchedEffect
        }
        if (!sessionsRequestedForCurrentDevice &&
            !isLoadingSessions &&
            manager.device != null &&
            sessionsCount == 0
        ) {
            // The flag is set before the call. If a key change cancels and restarts this effect
            // while getSessions is suspended, the restarted run sees true and does not issue a
            // second request.
            sessionsRequestedForCurrentDevice = true
            manager.instrument.getSessions(false)
        }
    }

    // Calibration is offered only for the logger types that have it (2PT, K, P).
    val calibratable = !offlineFromEcl && uiDevice?.type in listOf(DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_K, DeviceType.ECLERK_M_P)
    // Легаси-маршрут Calibration: редирект на Device.
    LaunchedEffect(navigationState.currentScreen, calibratable) {
        // Screen.Calibration is left as the current screen only while it is offered. Otherwise it
        // is logged and replaced with Device on the next effect run.
        if (navigationState.currentScreen == Screen.Calibration && !calibratable) {
            AppLogger.info("Nav", "Redirect Screen.Calibration -> Screen.Device (legacy route)")
            navigationState.currentScreen = Screen.Device
        }
    }

    // Online is left out of the list when data comes from an ECL file. If it is the current screen
    // at that moment, the selection falls back to Device.
    LaunchedEffect(offlineFromEcl, navigationState.currentScreen) {
        if (offlineFromEcl && navigationState.currentScreen == Screen.Online) {
            navigationState.currentScreen = Screen.Device
        }
    }
    // ── Корень ──────────────────────────────────────────────────
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(sidebarWidth)
            .background(bg)
    ) {

        // ── Шапка ───────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (collapsed) 8.dp else 16.dp,
                    vertical = 14.dp
                ),
            horizontalArrangement = if (collapsed) Arrangement.Center else Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When collapsed, the header holds only the toggle button, which Arrangement.Center
            // places in the middle of the rail.
            if (!collapsed) {
                Column {
                    // The wordmark is tinted white in the dark theme and a fixed grey in the light
                    // theme. It is 13 dp high and capped at 84 dp wide, and ContentScale.Fit keeps
                    // its aspect ratio inside that box.
                    Image(
                        painter = painterResource(Res.drawable.eclerk_wordmark),
                        contentDescription = t(TrKey.SIDEBAR_BRAND),
                        modifier = Modifier
                            .padding(bottom = 2.dp)
                            .height(13.dp)
                            .widthIn(max = 84.dp),
                        alignment = Alignment.CenterStart,
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(
                            if (isDark) Color.White else Color(0xFF353535)
                        )
                    )
                    Text(
                        text = t(TrKey.SIDEBAR_SUBTITLE),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            // The toggle changes sidebarCollapsed inside navigationState. Because collapsed is
            // read from there, the width animation picks up the new target.
            IconButton(
                onClick = { navigationState.toggleSidebarByUser() },
                modifier = Modifier.size(32.dp)
            ) {
                // The description names the action the button will perform, expand or collapse,
                // depending on the current state.
                Icon(
                    painter = painterResource(Res.drawable.ic_sidebar_menu),
                    contentDescription = if (collapsed) t(TrKey.SIDEBAR_EXPAND) else t(TrKey.SIDEBAR_COLLAPSE),
                    modifier = Modifier.size(18.dp),
                    tint = DS.textMuted(isDark)
                )
            }
        }

        HorizontalDivider(color = border)

        // The sessions card and its divider exist only in the expanded layout; the collapsed rail
        // gets a 4 dp spacer instead.
        if (!collapsed) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .fillMaxWidth()
                    .background(DS.container(isDark), Radius.cardShape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column {
                    Text(
                        text = t(TrKey.SIDEBAR_SESSIONS_COUNT),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The block appears when either loading source is active, so progress still
                    // shows when only one of them reports loading.
                    if (isLoadingSessions || loadingProg.isLoading) {
                        Spacer(Modifier.height(4.dp))
                        // The fraction is scaled and truncated. Example: a progress of 0.427
                        // becomes 42.7, then 42, then " (42%)". When hasPercent is false, no
                        // suffix is added.
                        val percent = if (loadingProg.hasPercent) " (" + (loadingProg.progress * 100).toInt() + "%)" else ""
                        // Prefixes are tested in order against the message. Any message that
                        // matches none of them, including a blank one, gets the generic load
                        // label.
                        val stage = when {
                            loadingProg.message.startsWith("Шаг 1/3") -> t(TrKey.SIDEBAR_STAGE_PREP)
                            loadingProg.message.startsWith("Шаг 2/3") -> t(TrKey.SIDEBAR_STAGE_READ)
                            loadingProg.message.startsWith("Шаг 3/3") -> t(TrKey.SIDEBAR_STAGE_PROCESS)
                            loadingProg.message.startsWith("Очистка:") -> t(TrKey.SIDEBAR_STAGE_ERASE)
                            else -> t(TrKey.SIDEBAR_STAGE_LOAD)
                        }
                        Text(
                            text = stage + percent,
                            color = if (isDark) Color.White else DS.textPrimaryLight,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The raw message is shown under the stage label, ellipsized after two
                        // lines. A blank message is replaced by the default stage text.
                        Text(
                            text = loadingProg.message.ifBlank { t(TrKey.SIDEBAR_STAGE_DEFAULT) },
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        Spacer(Modifier.height(6.dp))
                        // With a known percentage, the bar is determinate and clamped to 0..1, so
                        // a value such as 1.2 draws as full. Without one, an indeterminate bar is
                        // shown.
                        if (loadingProg.hasPercent) {
                            LinearProgressIndicator(
                                progress = { loadingProg.progress.coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth().height(4.dp),
                                color = DS.blue600,
                                trackColor = DS.progressTrackColor(isDark)
                            )
                        } else {
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth().height(4.dp),
                                color = DS.blue600,
                                trackColor = DS.progressTrackColor(isDark)
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                    // The count is shown even while loading, so it reflects whatever sessionsCount
                    // holds during the fetch.
                    Text(
                        text = "$sessionsCount",
                        color = if (isDark) Color.White else DS.textPrimaryLight,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The amber badge follows showOpenSessionBadge, which is evaluated at
                    // composition time.
                    if (showOpenSessionBadge) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = t(TrKey.SIDEBAR_OPEN_SESSION_BADGE),
                            color = DS.warningAmber,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            HorizontalDivider(color = border)
        } else {
            // Компактный отступ в свёрнутом режиме
            Spacer(Modifier.height(4.dp))
        }

        // weight(1f) gives the main list all the leftover height and pushes the footer group and
        // caption to the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = if (collapsed) 4.dp else 8.dp)
        ) {
            // The screen order is fixed. Online is dropped for ECL-file data, and Calibration is
            // added only when calibratable. Example: with offlineFromEcl true, calibratable is
            // also false, so the list is Device, Data, Chart, Report, Audit.
            val screens = buildList {
                add(Screen.Device)
                if (!offlineFromEcl) add(Screen.Online)
                add(Screen.Data)
                add(Screen.Chart)
                add(Screen.Report)
                if (calibratable) add(Screen.Calibration)
                add(Screen.Audit)
            }
            // Selection compares against currentScreen, and only the Online item can show the
            // attention dot.
            screens.forEach { screen ->
                NavItem(
                    screen = screen,
                    isSelected = navigationState.currentScreen == screen,
                    isDark = isDark,
                    collapsed = collapsed,
                    showAttentionDot = screen == Screen.Online && showOnlineNavDot,
                    onClick = { navigationState.currentScreen = screen }
                )
            }
        }

        HorizontalDivider(color = border)

        // The footer items are always composed in the same order and select their screen the same
        // way the main list does.
        Column(
            modifier = Modifier.padding(horizontal = if (collapsed) 4.dp else 8.dp, vertical = 4.dp)
        ) {
            NavItem(
                screen = Screen.OurDevices,
                isSelected = navigationState.currentScreen == Screen.OurDevices,
                isDark = isDark,
                collapsed = collapsed,
                onClick = { navigationState.currentScreen = Screen.OurDevices }
            )
            NavItem(
                screen = Screen.Instruction,
                isSelected = navigationState.currentScreen == Screen.Instruction,
                isDark = isDark,
                collapsed = collapsed,
                onClick = { navigationState.currentScreen = Screen.Instruction }
            )
            NavItem(
                screen = Screen.Settings,
                isSelected = navigationState.currentScreen == Screen.Settings,
                isDark = isDark,
                collapsed = collapsed,
                onClick = { navigationState.currentScreen = Screen.Settings }
            )
            // Баг-репорт — только если платформа поддерживает экспорт зашифрованных логов.
            if (bugReportEnabled) {
                // The click only raises showBugReport; the dialog itself is hosted further down.
                BugReportNavItem(
                    isDark = isDark,
                    collapsed = collapsed,
                    onClick = { showBugReport = true }
                )
            }
        }
        // The dialog is composed on every pass, with showBugReport passed as visible. onDismiss
        // resets the flag, so the footer item can reopen it.
        BugReportDialog(
            visible = showBugReport,
            onDismiss = { showBugReport = false },
            isDark = isDark,
            appLang = appLang
        )

        // The caption is shown only when expanded. The collapsed rail keeps a 12 dp bottom gap
        // instead.
        if (!collapsed) {
            // Подпись версии; в светлой теме приглушена (alpha 0.75).
            val versionColor = DS.textMuted(isDark).copy(alpha = if (isDark) 1f else 0.75f)
            Text(
                text = "v2.0 · © 2026 Acme",
                modifier = Modifier.padding(start = 20.dp, top = 4.dp, bottom = 12.dp),
                color = versionColor,
                style = MaterialTheme.typography.labelSmall
            )
        } else {
            Spacer(Modifier.height(12.dp))
        }
    }
}
