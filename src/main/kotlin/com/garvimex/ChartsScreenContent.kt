/*
 * Lays out the charts screen header as one row. On the left is a scrolling group with the title,
 * the session selector, the layout section and the filter button with its popup, and on the right
 * are fixed action buttons. The header width from BoxWithConstraints decides the compact
 * breakpoints and also caps the popup width. Open and closed state and the popup's Y offset live
 * in chartRetained. The filter button's layout callback writes the offset, and its click toggles
 * the flag that composes the Popup. Most controls are hidden while chartState is null or loading
 * is in progress, and the refresh button is the only one that is always shown.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.ui.chart.ChartSessionSelector
import com.garvimex.ui.chart.ChartToolbarLayoutSection
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_settings
import org.jetbrains.compose.resources.painterResource

// Composable content of the chart screen's BoxWithConstraints body: the toolbar row with the
// title, the session selector, the filter button and popup, and the action buttons.
@Composable
internal fun BoxWithConstraintsScope.ChartsScreenContent(
    isDark: Boolean,
    chartState: ChartState?,
    catalogSize: Int,
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    chartSessionNotLoadedLabel: String,
    isLoading: State<Boolean>,
    availableSessions: State<List<SessionInfo>>,
    data: State<DeviceData?>,
    derivedHygroConfig: DerivedHygroConfig?,
    appLang: AppLanguage,
    chartSplitScrollablePref: Boolean,
    chartSplitFitHoverTip: String,
    chartSplitScrollHoverTip: String,
    chartShowAh: Boolean,
    chartAhLabel: String,
    chartShowDew: Boolean,
    chartTdLabel: String,
    density: Float,
    chartLayoutCoords: MutableState<LayoutCoordinates?>,
    exportResult: MutableState<String?>,
) {
    // maxWidth is the incoming constraint width of the BoxWithConstraints. The same value is later
    // passed to chartPopupContent as its width cap.
    val chartHeaderMaxWidth = maxWidth
    // Two breakpoints on the header width. Below 1180dp the session selector goes compact and is
    // capped at 190dp instead of 360dp. Below 1280dp the layout section leaves the inline toolbar.
    val compactSessionSelector = chartHeaderMaxWidth < 1180.dp
    val compactChartToolbar = chartHeaderMaxWidth < 1280.dp
    // The toolbar group's scroll position is remembered here, so it survives recompositions caused
    // by selection or loading changes.
    val chartToolbarScroll = rememberScrollState()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives this group only the width left over by the action buttons on the right,
        // and horizontalScroll keeps its overflow reachable. widthIn(min = 0.dp) lets it shrink to
        // nothing instead of pushing the actions off screen.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .horizontalScroll(chartToolbarScroll)
                    .widthIn(min = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title is capped at 140dp with an ellipsis so a long translation cannot crowd out
            // the selector.
            Text(
                t(TrKey.CHART_TITLE),
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 140.dp),
            )
            // The selector gets its own Row, so the 8dp spacing applies inside it while the outer
            // group keeps its 10dp spacing.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The selector appears only when there is more than one catalog entry to switch
                // between, and it is hidden while loading.
                if (chartState != null && catalogSize > 1 && !chartsScreenIsLoading(isLoading)) {
                    // Prefer the catalog list. If it is empty, fall back to the sessions carried
                    // in the current device data, and to an empty list when there is no data.
                    val catalogSnapshot = chartsScreenAvailableSessions(availableSessions)
                    val sessions =
                        if (catalogSnapshot.isNotEmpty()) {
                            catalogSnapshot
                        } else {
                            chartsScreenData(data)?.sessions.orEmpty()
                        }
                    // onRequestLoadIdx narrows the selection to one index and fetches its data,
                    // while onCatalogSelectionChanged only records the new set. Both lambdas are
                    // remembered, so they stay the same instances for as long as chartRetained and
                    // manager do.
                    ChartSessionSelector(
                        state = chartState,
                        catalogSessions = sessions,
                        onRequestLoadIdx = remember(chartRetained, manager) { { syncCatalogSessionSelection(chartRetained, manager, it) } },
                        onCatalogSelectionChanged = remember(chartRetained) { { syncSessionIndexSelection(chartRetained, it) } },
                        isDark = isDark,
                        notLoadedLabel = chartSessionNotLoadedLabel,
                        compactMode = compactSessionSelector,
                        modifier = Modifier.widthIn(max = if (compactSessionSelector) 190.dp else 360.dp),
                    )
                }
            }
            // This 1×28dp divider is drawn even when the layout and filter controls after it are
            // hidden.
            Box(
                Modifier
                    .width(1.dp)
                    .height(28.dp)
                    .background(DS.border(isDark)),
            )
            // Layout and filter controls need both a chart state and loaded device data.
            if (chartState != null && chartsScreenData(data) != null) {
                // Density is read here during composition because the onGloballyPositioned
                // callback runs outside it and cannot read composition locals.
                val localDensity = LocalDensity.current
                // The layout section and the filter button stay together in a Row spaced 8dp apart
                // inside the scrolling group.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // On narrow headers the layout section is not drawn inline.
                    // compactChartToolbar is also handed to the popup content.
                    if (!compactChartToolbar) {
                        // The toggle lambda is remembered on chartRetained, so recompositions
                        // reuse the same instance while that object stays the same.
                        ChartToolbarLayoutSection(
                            isDark = isDark,
                            chartState = chartState,
                            splitSyncWheel = chartRetained.splitSyncWheel,
                            onSplitSyncWheel = remember(chartRetained) { { v -> setSplitSyncWheelFromToggle(chartRetained, v) } },
                            false,
                        )
                    }
                    // The Box anchors the Popup at its top-left corner. Together with the offset
                    // from updateChartsFilterMenuOffset, this opens the popup 4dp below the
                    // button's bottom edge. onGloballyPositioned runs after each layout pass, so a
                    // change in button height updates the offset.
                    Box(contentAlignment = Alignment.TopStart) {
                        Row(
                            modifier =
                                Modifier
                                    .onGloballyPositioned { coords ->
                                        updateChartsFilterMenuOffset(chartRetained, localDensity, coords)
                                    }.heightIn(min = 40.dp)
                                    .clip(Radius.cardShape)
                                    .border(1.dp, DS.border(isDark), Radius.cardShape)
                                    .background(DS.surface(isDark), Radius.cardShape)
                                    .clickable {
                                        // Each click toggles the popup, so a second click on the
                                        // button closes it.
                                        chartRetained.chartsFilterOpen = !chartRetained.chartsFilterOpen
                                    }.padding(horizontal = 12.dp, vertical = 0.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon turns blue600 while the popup is open, so the button shows
                            // its open state.
                            Icon(
                                painter = painterResource(Res.drawable.ic_nav_settings),
                                contentDescription = t(TrKey.ONLINE_FILTER_A11Y),
                                tint = if (chartRetained.chartsFilterOpen) DS.blue600 else DS.textMuted(isDark),
                                modifier = Modifier.size(16.dp),
                            )
                            Text(
                                t(TrKey.ONLINE_FILTER_A11Y),
                                color = DS.textPrimary(isDark),
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                        if (chartRetained.chartsFilterOpen) {
                            // With focusable = true the popup takes focus, and a dismiss request,
                            // such as a click outside it, closes it by clearing the same flag the
                            // button toggles.
                            Popup(
                                onDismissRequest = { chartRetained.chartsFilterOpen = false },
                                alignment = Alignment.TopStart,
                                offset = IntOffset(0, chartRetained.chartsFilterMenuY),
                                properties = PopupProperties(focusable = true),
                            ) {
                                // The popup receives the same compactChartToolbar value, so the
                                // layout section appears either inline or in the popup, never in
                                // both.
                                chartPopupContent(
                                    chartHeaderMaxWidth = chartHeaderMaxWidth,
                                    isDark = isDark,
                                    compactChartToolbar = compactChartToolbar,
                                    chartState = chartState,
                                    chartRetained = chartRetained,
                                    derivedHygroConfig = derivedHygroConfig,
                                    appLang = appLang,
                                    chartSplitScrollablePref = chartSplitScrollablePref,
                                    chartSplitFitHoverTip = chartSplitFitHoverTip,
                                    chartSplitScrollHoverTip = chartSplitScrollHoverTip,
                                    chartShowAh = chartShowAh,
                                    chartAhLabel = chartAhLabel,
                                    chartShowDew = chartShowDew,
                                    chartTdLabel = chartTdLabel,
                                )
                            }
                        }
                    }
                }
            }
        }
        // This divider separates the scrollable group from the fixed action buttons.
        Box(
            Modifier
                .width(1.dp)
                .height(28.dp)
                .background(DS.border(isDark)),
        )
        // This Row is outside the weighted, scrolling group, so the action buttons always keep
        // their full width.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Auto zoom is offered only when there is a state to zoom and nothing is loading.
            if (chartState != null && !chartsScreenIsLoading(isLoading)) {
                val autoHint = t(TrKey.ONLINE_AUTO)
                SecondaryButton(
                    text = autoHint,
                    onClick =
                        remember(chartState, chartRetained) {
                            {
                                // In split mode with the wheel unsynced, each chart is zoomed on
                                // its own. In every other case one autoZoom covers the whole
                                // state.
                                if (chartState.layoutMode == ChartState.LayoutMode.SPLIT && !chartRetained.splitSyncWheel) {
                                    // The remember keys are chartState and chartRetained, but
                                    // layoutMode and splitSyncWheel are read inside the lambda at
                                    // click time, so the branch always follows the current mode.
                                    chartRetained.autoZoomSplitCharts(chartState)
                                } else {
                                    chartState.autoZoom()
                                }
                            }
                        },
                    isDark = isDark,
                )
            }
            if (chartState != null && !chartsScreenIsLoading(isLoading)) {
                // The texts are resolved in composition and used as remember keys, so a language
                // change rebuilds the click handler with the new strings.
                val pngSavedPrefix = t(TrKey.CHART_SAVED_PREFIX)
                val pngSaveFailed = t(TrKey.CHART_SAVE_FAILED)
                val pngTooltip = t(TrKey.CHART_SAVE_PNG)
                // The PNG button has the same visibility rule as auto zoom.
                SecondaryButton(
                    text = pngTooltip,
                    onClick =
                        remember(density, pngSavedPrefix, pngSaveFailed) {
                            {
                                // exportChart receives the same chartLayoutCoords holder that
                                // ChartsScreenMainCard passes to the layout callback of its top or
                                // single chart, and it reports its result through exportResult.
                                exportChart(
                                    density = density,
                                    savedPrefix = pngSavedPrefix,
                                    saveFailedText = pngSaveFailed,
                                    chartLayoutCoords = chartLayoutCoords,
                                    exportResult = exportResult,
                                )
                            }
                        },
                    isDark = isDark,
                )
            }
            // The sessions button needs only a chart state and stays available during loading.
            if (chartState != null) {
                // openSessionPicker reads availableSessions when it is called, and the State
                // itself is a remember key.
                SecondaryButton(
                    text = t(TrKey.CHART_SESSIONS_BTN),
                    onClick = remember(chartRetained, availableSessions, manager) { { openSessionPicker(chartRetained, manager, availableSessions) } },
                    isDark = isDark,
                )
            }
            // Refresh is composed even when chartState is null, in which case it passes null to
            // refreshChartSessions. It stays visible during loading but is disabled until loading
            // ends.
            PrimaryButton(
                text = t(TrKey.CHART_REFRESH),
                onClick =
                    remember(availableSessions, data, chartRetained, chartState, manager) {
                        { refreshChartSessions(chartRetained, chartState, manager, availableSessions, data) }
                    },
                enabled = !chartsScreenIsLoading(isLoading),
            )
        }
    }
}
