/*
 * Builds the body of the filter popup that ChartsScreenContent opens under its filter button.
 * Everything it shows arrives as parameters, and the only state it keeps is its own scroll
 * position. None of its controls changes a parameter directly. Clicks go to DisplayUnitsPrefs
 * setters or into chartRetained, and a selection or checkbox changes on screen only when the
 * caller recomposes this function with the new values. The sections always appear in a fixed
 * order: the compact toolbar section, the heading, the split fit or scroll choice, and then either
 * the derived humidity toggles or a note.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.HoverTooltipSplitOptionButton
import com.garvimex.theme.Radius
import com.garvimex.ui.chart.ChartToolbarLayoutSection

// Display options popup of the charts screen: toolbar layout (in compact mode),
// split-view mode and the derived humidity series toggles.

@Composable
internal fun chartPopupContent(
    chartHeaderMaxWidth: Dp,
    isDark: Boolean,
    compactChartToolbar: Boolean,
    chartState: ChartState,
    chartRetained: ChartNavigationRetained,
    derivedHygroConfig: DerivedHygroConfig?,
    appLang: AppLanguage,
    chartSplitScrollablePref: Boolean,
    chartSplitFitHoverTip: String,
    chartSplitScrollHoverTip: String,
    chartShowAh: Boolean,
    chartAhLabel: String,
    chartShowDew: Boolean,
    chartTdLabel: String,
) {
                // The Popup that hosts this content is composed only while chartsFilterOpen is
                // true, so this remembered scroll state is discarded on close and every reopen
                // starts at the top.
                val chartFilterPopupScroll = rememberScrollState()
                // The width is capped at 440dp or the header width, whichever is smaller, so the
                // popup never gets wider than the chart header. Height stops at 560dp, and
                // anything taller scrolls inside the popup.
                Column(
                    modifier = Modifier
                        .widthIn(max = minOf(440.dp, chartHeaderMaxWidth))
                        .heightIn(max = 560.dp)
                        .verticalScroll(chartFilterPopupScroll)
                        .background(DS.surface(isDark), Radius.panelShape)
                        .border(1.dp, DS.border(isDark), Radius.panelShape)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The toolbar layout controls appear here only in compact mode. The wheel-sync
                    // callback writes straight back into chartRetained, which is also where the
                    // displayed value is read from.
                    if (compactChartToolbar) {
                        // setSplitSyncWheelFromMenu and the inline toolbar's
                        // setSplitSyncWheelFromToggle both just assign
                        // chartRetained.splitSyncWheel, so a change made here has the same effect
                        // as one made in the wide toolbar.
                        ChartToolbarLayoutSection(
                            isDark = isDark,
                            chartState = chartState,
                            splitSyncWheel = chartRetained.splitSyncWheel,
                            onSplitSyncWheel = { setSplitSyncWheelFromMenu(chartRetained, it) },
                            compact = true,
                        )
                        // This divider is only needed when the toolbar section sits above the
                        // display options.
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = DS.border(isDark))
                    }
                    // The heading is always shown, whatever the layout mode or hygro
                    // configuration.
                    Text(
                        text = t(TrKey.CHART_DISPLAY_OPTIONS),
                        color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The fit and scroll choice applies only to the SPLIT layout, so it is hidden
                    // in every other mode.
                    if (chartState.layoutMode == ChartState.LayoutMode.SPLIT) {
                        // The Row fills the popup width, and the two buttons sit side by side with
                        // 8dp between them.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Both buttons read the same preference, so exactly one of them is
                            // always selected. A click only stores the preference, and the new
                            // selection shows once the caller passes the updated
                            // chartSplitScrollablePref back in.
                            HoverTooltipSplitOptionButton(
                                label = t(TrKey.CHART_SPLIT_FIT),
                                selected = !chartSplitScrollablePref,
                                tooltip = chartSplitFitHoverTip,
                                onClick = { DisplayUnitsPrefs.setChartSplitScrollable(false) },
                                isDark = isDark,
                            )
                            // ChartsScreenMainCard reads this same preference as
                            // chartSplitScrollablePref. true gives fixed 500dp rows inside a
                            // scroll, and false gives rows that share the height evenly.
                            HoverTooltipSplitOptionButton(
                                label = t(TrKey.CHART_SPLIT_SCROLL),
                                selected = chartSplitScrollablePref,
                                tooltip = chartSplitScrollHoverTip,
                                onClick = { DisplayUnitsPrefs.setChartSplitScrollable(true) },
                                isDark = isDark,
                            )
                        }
                    }
                    // The absolute humidity and dew point toggles are offered only when
                    // derivedHygroConfig exists. Otherwise a muted note is shown instead of the
                    // checkboxes.
                    if (derivedHygroConfig != null) {
                        // The tooltip text depends on both the config and appLang, so a language
                        // change rebuilds it.
                        val dewInfo = dewPointCalculationDescription(derivedHygroConfig, appLang)
                        // Both toggle rows share a Column with 4dp spacing and fill the popup
                        // width, so the labels line up after 20dp checkboxes and a 6dp gap.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Toggling this box calls setChartShowAh, but the checked state
                                // comes from chartShowAh as passed in.
                                DsCheckbox(checked = chartShowAh, onCheckedChange = { setChartShowAh(it) }, modifier = Modifier.size(20.dp), isDark = isDark)
                                Spacer(Modifier.width(6.dp))
                                Text(chartAhLabel, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
                            }
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // This box follows the same pattern as the one above. A toggle
                                // calls setChartShowDew, which only writes DisplayUnitsPrefs,
                                // while the checked state comes from chartShowDew.
                                DsCheckbox(checked = chartShowDew, onCheckedChange = { setChartShowDew(it) }, modifier = Modifier.size(20.dp), isDark = isDark)
                                Spacer(Modifier.width(6.dp))
                                Text(chartTdLabel, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
                                // The 4dp gap separates the label from the info icon that follows
                                // it.
                                Spacer(Modifier.width(4.dp))
                                // Only the dew point row carries an info icon, which explains how
                                // the value is calculated.
                                HoverInfoIcon(tooltip = dewInfo, isDark = isDark)
                            }
                        }
                    } else {
                        // The note uses the muted colour and a small label style, so it reads as
                        // an explanation rather than as a control.
                        Text(
                            t(TrKey.CHART_NO_HYGRO_PAIR),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
}
