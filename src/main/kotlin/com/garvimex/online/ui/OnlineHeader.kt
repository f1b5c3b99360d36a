/*
 * Draws the Online screen header from hoisted state; it holds no state of its own, and every
 * toggle goes through a callback. The monitoring phase chooses the status text, and isRunning and
 * deviceOn choose the colour of the dot. BoxWithConstraints measures the available width to decide
 * on compact mode: in compact mode the chart section leaves the row, and filterMenu is called with
 * compact set to true, so the menu can show it inside the popup. OnlineHeaderChartSection draws
 * the mode buttons and the sync-wheel checkbox, either in a row or stacked.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DangerButton
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.PrimaryOutlineButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_settings
import org.jetbrains.compose.resources.painterResource

/**
 * Шапка экрана «Online»: статус мониторинга, режим графика, окно отображения и порогов, экспорт,
 * очистка буфера и старт/стоп. Below 1100 dp the chart mode moves into the popup (compact).
 */
@Composable
fun OnlineHeader(
    isDark: Boolean,
    isRunning: Boolean,
    monitoringPhase: OnlineMonitoringPhase,
    deviceOn: Boolean,
    measurementCount: Int,
    chartMode: OnlineChartMode,
    onChartModeChange: (OnlineChartMode) -> Unit,
    splitSyncWheel: Boolean,
    onSplitSyncWheelChange: (Boolean) -> Unit,
    filterOpen: Boolean,
    onFilterOpenChange: (Boolean) -> Unit,
    filterMenu: @Composable (compact: Boolean) -> Unit,
    exportStatus: String?,
    exportStatusTone: ExportStatusTone,
    onExportClick: () -> Unit,
    onlineReportAvailable: Boolean,
    onStartStop: () -> Unit,
    onClearHistory: () -> Unit,
) {
    // The points label is built from the count and the current app language, and every phase
    // except Idle uses it.
    val points = pointsInTableLabel(measurementCount, LocalAppLanguage.current)
    // This when is used as a value, so it must cover every phase, and a new phase will not compile
    // until it has a branch here.
    val status = when (monitoringPhase) {
        OnlineMonitoringPhase.Idle -> t(TrKey.ONLINE_STATUS_STOPPED)
        OnlineMonitoringPhase.Active -> t(TrKey.ONLINE_STATUS_ACTIVE_POINTS, points)
        OnlineMonitoringPhase.PausedOpenSession -> t(TrKey.ONLINE_STATUS_PAUSED_POINTS, points)
        OnlineMonitoringPhase.StoppedWithBuffer -> t(TrKey.ONLINE_STATUS_STOPPED_POINTS, points)
        OnlineMonitoringPhase.StoppedSaved -> t(TrKey.ONLINE_STATUS_SAVED_POINTS, points)
    }
    // Green while polling a logger that is ON, amber while waiting for it to turn on.
    val dotColor = if (!isRunning) DS.textMuted(isDark) else if (deviceOn) DS.green600 else DS.amber500
    // Popup offsets are in pixels, so 46dp is converted through the current density; at density 2
    // this gives 92px.
    val popupY = with(LocalDensity.current) { 46.dp.roundToPx() }
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At a maxWidth of 1000dp, compact is true, so the chart section below is skipped and
            // is left to the popup menu.
            val compact = maxWidth < 1100.dp
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title column takes the width left over after the fixed controls, so it
                // narrows first, and the export status text is ellipsized.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        t(TrKey.ONLINE_MONITORING_TITLE),
                        color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(8.dp).background(dotColor, CircleShape))
                        Text(status, color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
                    }
                    // A null export status adds no line, so the column shows only the title and
                    // the status row.
                    exportStatus?.let {
                        val color = when (exportStatusTone) {
                            ExportStatusTone.NEUTRAL -> DS.textMuted(isDark)
                            ExportStatusTone.SUCCESS -> DS.green600
                            ExportStatusTone.ERROR -> DS.red600
                        }
                        // One line with an ellipsis keeps a long export message from growing the
                        // header's height.
                        Text(it, color = color, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (!compact) {
                    // The full-width form always passes compactLayout = false, so the chart
                    // section is drawn as a single row here.
                    OnlineHeaderChartSection(isDark, chartMode, onChartModeChange, splitSyncWheel, onSplitSyncWheelChange, false)
                }
                // Wrapping the button and the popup in one Box anchors the popup to this button's
                // position.
                Box(contentAlignment = Alignment.TopStart) {
                    // The click toggles the hoisted filterOpen value; the header only reports the
                    // new value through onFilterOpenChange.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(Radius.cardShape)
                            .border(1.dp, DS.border(isDark), Radius.cardShape)
                            .background(DS.surface(isDark), Radius.cardShape)
                            .clickable { onFilterOpenChange(!filterOpen) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon tint turns blue while the menu is open, so the button's state
                        // shows at a glance.
                        Icon(
                            painterResource(Res.drawable.ic_nav_settings),
                            contentDescription = t(TrKey.ONLINE_FILTER_A11Y),
                            modifier = Modifier.size(18.dp),
                            tint = if (filterOpen) DS.blue600 else DS.textMuted(isDark),
                        )
                    }
                    // The popup shows only while the caller passes filterOpen as true; a dismiss
                    // request reports false, and the caller must then pass the new value back.
                    if (filterOpen) {
                        // Opens below the button and grows to the left, towards the screen.
                        Popup(
                            alignment = Alignment.TopEnd,
                            offset = IntOffset(0, popupY),
                            onDismissRequest = { onFilterOpenChange(false) },
                            properties = PopupProperties(focusable = true),
                        ) {
                            // The menu fills the width it is given, so it is given at most 420 dp.
                            Box(Modifier.widthIn(max = 420.dp)) { filterMenu(compact) }
                        }
                    }
                }
                // Export stays clickable while unavailable, so the click can say why.
                if (onlineReportAvailable) {
                    // Both export variants call the same onExportClick; availability changes only
                    // the button's style.
                    PrimaryOutlineButton(t(TrKey.ONLINE_EXPORT_REPORT), onExportClick, isDark)
                } else {
                    SecondaryButton(t(TrKey.ONLINE_EXPORT_REPORT), onExportClick, isDark)
                }
                // Clearing is disabled while the count is 0, so an empty buffer cannot be cleared.
                SecondaryButton(t(TrKey.ONLINE_CLEAR), onClearHistory, isDark, enabled = measurementCount > 0)
                // Stop and start or resume share onStartStop, so the caller decides what each
                // click means for the current phase.
                if (isRunning) {
                    DangerButton(t(TrKey.ONLINE_STOP), onStartStop, isDark)
                } else {
                    // Only PausedOpenSession turns the label into Resume; every other stopped
                    // phase shows Start.
                    val paused = monitoringPhase == OnlineMonitoringPhase.PausedOpenSession
                    PrimaryButton(t(if (paused) TrKey.ONLINE_RESUME else TrKey.ONLINE_START), onStartStop)
                }
            }
        }
    }
}

/**
 * Chart layout: combined or split, and in split mode whether the wheel zooms all channels
 * together (synced) or each chart alone. The compact form stacks for the popup.
 */
@Composable
fun OnlineHeaderChartSection(
    isDark: Boolean,
    chartMode: OnlineChartMode,
    onChartModeChange: (OnlineChartMode) -> Unit,
    splitSyncWheel: Boolean,
    onSplitSyncWheelChange: (Boolean) -> Unit,
    compactLayout: Boolean,
) {
    // The mode buttons are defined once as a composable lambda and reused by both layouts; the
    // selected mode takes its label from the _SEL key. Clicking the selected mode calls
    // onChartModeChange again with the same mode.
    val modeButtons: @Composable () -> Unit = {
        SecondaryButton(
            t(if (chartMode == OnlineChartMode.COMBINED) TrKey.ONLINE_CHART_COMBINED_SEL else TrKey.ONLINE_CHART_COMBINED),
            { onChartModeChange(OnlineChartMode.COMBINED) },
            isDark,
        )
        SecondaryButton(
            t(if (chartMode == OnlineChartMode.SPLIT) TrKey.ONLINE_CHART_SPLIT_SEL else TrKey.ONLINE_CHART_SPLIT),
            { onChartModeChange(OnlineChartMode.SPLIT) },
            isDark,
        )
    }
    // Outside SPLIT mode this lambda draws nothing, so combined mode shows no sync option.
    val syncWheel: @Composable () -> Unit = {
        if (chartMode == OnlineChartMode.SPLIT) {
            Row(
                Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox writes only through onSplitSyncWheelChange; the checked value
                // always comes from the caller.
                DsCheckbox(splitSyncWheel, onSplitSyncWheelChange, Modifier.size(18.dp), isDark = isDark)
                Text(t(TrKey.ONLINE_SYNC_WHEEL), color = DS.textPrimary(isDark), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    val label = t(TrKey.ONLINE_CHART_PREFIX)
    // The compact form stacks the label, the buttons and the checkbox with 10dp spacing, for the
    // narrow popup.
    if (compactLayout) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(label, color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { modeButtons() }
            syncWheel()
        }
    } else {
        // The inline form has a plain label and keeps every part on one vertically centred row.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
            modeButtons()
            syncWheel()
        }
    }
}
