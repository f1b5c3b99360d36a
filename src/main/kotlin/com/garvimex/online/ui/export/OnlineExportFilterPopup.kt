/*
 * Builds the settings popup for the online view: three hide toggles, an optional fit/scroll choice
 * for split charts, optional derived-humidity checkboxes and per-channel threshold editors. The
 * caller owns all state. Booleans arrive as parameters and changes go back through callbacks. The
 * channel filters are the exception: the popup writes them straight into the caller's mutable list
 * by index. channelLabels and channelFilters are matched by position, so the caller has to keep
 * them in the same order. OnlineHideCheckboxRow supplies the checkbox-plus-label row used by the
 * three hide toggles.
 */
package com.garvimex.online.ui.export

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.reports.ChannelFilter
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsTextFieldVariant
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.HoverTooltipSplitOptionButton
import com.garvimex.theme.Radius

/**
 * Stateless popup body: every visible value comes from a parameter, and apart from channelFilters
 * nothing changes until the caller feeds new values back through a recomposition. dewPointInfo
 * defaults to an empty string rather than null, and both end up as an empty tooltip.
 */
@Composable
internal fun OnlineFilterPopupContent(
    isDark: Boolean,
    prependSection: (@Composable () -> Unit)? = null,
    showSplitChartLayoutSection: Boolean,
    splitScrollable: Boolean,
    onSplitScrollableChange: (Boolean) -> Unit,
    canShowDerivedHygro: Boolean,
    dewPointInfo: String? = "",
    showDerivedAh: Boolean,
    onShowDerivedAhChange: (Boolean) -> Unit,
    showDerivedDewPoint: Boolean,
    onShowDerivedDewPointChange: (Boolean) -> Unit,
    hideLiveTiles: Boolean,
    onHideLiveTilesChange: (Boolean) -> Unit,
    hideTable: Boolean,
    onHideTableChange: (Boolean) -> Unit,
    hideCharts: Boolean,
    onHideChartsChange: (Boolean) -> Unit,
    channelLabels: List<Pair<String, String>>,
    channelFilters: MutableList<ChannelFilter>,
) {
    // Both split tooltips are resolved once per composition, before the layout, and passed to the
    // option buttons below.
    val splitFitTip = t(TrKey.CHART_SPLIT_FIT_TOOLTIP)
    val splitScrollTip = t(TrKey.CHART_SPLIT_SCROLL_TOOLTIP)
    // The outer column fixes the frame at 280 to 420 dp wide and at most 560 dp tall, and it
    // carries the background and border. Scrolling is done by the inner column, so the framed
    // panel stays put while its content scrolls inside it.
    Column(
        modifier = Modifier
            .widthIn(min = 280.dp, max = 420.dp)
            .fillMaxWidth()
            .heightIn(max = 560.dp)
            .background(DS.surface(isDark), Radius.panelShape)
            .border(1.dp, DS.border(isDark), Radius.panelShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
    // spacedBy(10.dp) puts 10 dp between every direct child, spacers included, which matters for
    // the gap before the thresholds section.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The caller's extra section goes above everything else, and the divider is drawn only
        // when that section exists.
        if (prependSection != null) {
            prependSection()
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = DS.border(isDark))
        }
        Text(
            t(TrKey.NAV_SETTINGS),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
        )
        // The three hide toggles sit 4 dp apart, tighter than the 10 dp between the popup's main
        // sections, so they read as one group.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
            OnlineHideCheckboxRow(
                checked = hideLiveTiles,
                onCheckedChange = onHideLiveTilesChange,
                label = t(TrKey.ONLINE_HIDE_LIVE_TILES),
                isDark = isDark,
            )
            OnlineHideCheckboxRow(
                checked = hideCharts,
                onCheckedChange = onHideChartsChange,
                label = t(TrKey.ONLINE_HIDE_CHARTS),
                isDark = isDark,
            )
            OnlineHideCheckboxRow(
                checked = hideTable,
                onCheckedChange = onHideTableChange,
                label = t(TrKey.ONLINE_HIDE_TABLE),
                isDark = isDark,
            )
        }
        // One boolean drives both buttons, so exactly one is shown as selected: Fit when
        // splitScrollable is false, Scroll when it is true. Clicking the button that is already
        // selected still fires the callback, with the value that is already current.
        if (showSplitChartLayoutSection) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                HoverTooltipSplitOptionButton(
                    label = t(TrKey.CHART_SPLIT_FIT),
                    selected = !splitScrollable,
                    tooltip = splitFitTip,
                    onClick = { onSplitScrollableChange(false) },
                    isDark = isDark,
                )
                HoverTooltipSplitOptionButton(
                    label = t(TrKey.CHART_SPLIT_SCROLL),
                    selected = splitScrollable,
                    tooltip = splitScrollTip,
                    onClick = { onSplitScrollableChange(true) },
                    isDark = isDark,
                )
            }
        }
        // Both derived-value checkboxes are hidden together when canShowDerivedHygro is false.
        // Each one reports through its own callback, so they toggle independently.
        if (canShowDerivedHygro) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    DsCheckbox(
                        checked = showDerivedAh,
                        onCheckedChange = onShowDerivedAhChange,
                        modifier = Modifier.size(20.dp),
                        isDark = isDark,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        t(TrKey.ONLINE_SHOW_DERIVED_AH),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textPrimary(isDark),
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    DsCheckbox(
                        checked = showDerivedDewPoint,
                        onCheckedChange = onShowDerivedDewPointChange,
                        modifier = Modifier.size(20.dp),
                        isDark = isDark,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        t(TrKey.ONLINE_SHOW_DERIVED_TD),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textPrimary(isDark),
                    )
                    // A 4 dp gap separates the dew-point label from its info icon. The
                    // absolute-humidity row has no icon.
                    Spacer(Modifier.width(4.dp))
                    // A null dewPointInfo shows as an empty tooltip.
                    HoverInfoIcon(tooltip = dewPointInfo.orEmpty(), isDark = isDark)
                }
            }
        }
        // Because this spacer is itself a child of the spacedBy(10.dp) column, the gap before the
        // thresholds title is 10 + 12 + 10 = 32 dp, not 12.
        Spacer(Modifier.height(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
            Text(
                t(TrKey.HAZARD_THRESHOLDS_TITLE),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = DS.textMuted(isDark),
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // An empty channel list shows a placeholder text instead of threshold rows.
            // channelFilters is not consulted in that case.
            if (channelLabels.isEmpty()) {
                Text(
                    t(TrKey.ONLINE_EXPORT_NO_CHANNELS),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark),
                )
            } else {
                // Each label pair is destructured into a channel name and a unit, and its index
                // selects the filter. For example, with three labels and two filters, the first
                // two channels render and the third is dropped.
                channelLabels.forEachIndexed { idx, (chName, unit) ->
                    // Channels without a matching filter entry are skipped
                    val filter = channelFilters.getOrNull(idx) ?: return@forEachIndexed
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.padding(bottom = 8.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Edits replace the list element at idx with a copy that changes one
                            // field. The filter captured here comes from the current composition,
                            // so every change is based on the values shown when the row was last
                            // drawn.
                            DsCheckbox(
                                checked = filter.enabled,
                                onCheckedChange = { channelFilters[idx] = filter.copy(enabled = it) },
                                modifier = Modifier.size(20.dp),
                                isDark = isDark,
                            )
                            Spacer(Modifier.width(6.dp))
                            // The header reads as name, comma, unit; for example, "Temp" and "°C"
                            // give "Temp, °C". In dark mode the color is fixed to white rather
                            // than taken from DS.textPrimary.
                            Text(
                                "$chName, $unit",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium,
                                color = if (isDark) Color.White else DS.textPrimaryLight,
                            )
                        }
                        // The min and max fields are composed only while the filter is enabled.
                        // Unchecking copies only the enabled flag, so minStr and maxStr are kept
                        // and reappear when the box is checked again.
                        if (filter.enabled) {
                            Spacer(Modifier.height(4.dp))
                            // Both columns use weight(1f), so the minimum and maximum fields split
                            // the row width equally, with 8 dp between them.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                                    Text(t(TrKey.COMMON_MINIMUM), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark))
                                    // The threshold is stored exactly as typed, as a string.
                                    // Nothing here parses or validates it, so blank or non-numeric
                                    // text goes straight into the list.
                                    DsCompactOutlinedField(
                                        value = filter.minStr,
                                        onValueChange = { channelFilters[idx] = filter.copy(minStr = it) },
                                        isDark = isDark,
                                        textStyle = MaterialTheme.typography.bodySmall.copy(color = DS.textPrimary(isDark)),
                                        variant = DsTextFieldVariant.Threshold,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                                    Text(t(TrKey.COMMON_MAXIMUM), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark))
                                    // The maximum field mirrors the minimum one and writes only
                                    // maxStr. Nothing here checks that the maximum is not below
                                    // the minimum.
                                    DsCompactOutlinedField(
                                        value = filter.maxStr,
                                        onValueChange = { channelFilters[idx] = filter.copy(maxStr = it) },
                                        isDark = isDark,
                                        textStyle = MaterialTheme.typography.bodySmall.copy(color = DS.textPrimary(isDark)),
                                        variant = DsTextFieldVariant.Threshold,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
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
 * Lays out a 20 dp checkbox, a 6 dp gap and a body-small label across the full width, the same
 * arrangement as the derived-value rows. It holds no state: the checkbox shows the checked value
 * it is given and passes every toggle unchanged to onCheckedChange.
 */
@Composable
fun OnlineHideCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    isDark: Boolean,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        DsCheckbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.size(20.dp),
            isDark = isDark,
        )
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark))
    }
}
