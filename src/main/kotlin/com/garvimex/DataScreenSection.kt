/*
 * Draws the Data screen's display settings panel: a title, optional derived-column checkboxes and
 * a block summarizing the sessions shown in the table. It reads the shared DataNavigationRetained
 * state and writes back only through onDerivedDewPointToggled and onDerivedAhToggled, so each
 * checkbox flag and its stored preference change together. The session label is built from
 * selectedTableSessionIndexes and the loaded session count. Every other summary line comes from
 * the precomputed TableSessionsAggregateStats passed in.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.common.AppLanguage
import com.garvimex.data.TableSessionsAggregateStats
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.Radius
import com.garvimex.ui.data.DataMetaChip
import com.garvimex.ui.data.DataMonoInfoChip

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_clock
import norvonix.common.generated.resources.ic_measurements
import norvonix.common.generated.resources.ic_timer

/**
 * Every value shown comes from the parameters or from retained; the only state kept here is the
 * two remembered checkbox callbacks.
 */
@Composable
internal fun dataScreenSection(
    isDark: Boolean,
    derivedCfg: DerivedHygroConfig?,
    appLang: AppLanguage,
    retained: DataNavigationRetained,
    data: DeviceData,
    tableStats: TableSessionsAggregateStats?
) {
    // The width stays between 320 and 460 dp whatever the parent offers. Background and border
    // share the panel shape so their corners line up.
    Column(
        modifier = Modifier
            .widthIn(min = 320.dp, max = 460.dp)
            .background(DS.surface(isDark), Radius.panelShape)
            .border(1.dp, DS.border(isDark), Radius.panelShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title sits in the outer spacedBy column, so it gets a 10 dp gap to the checkbox
        // group or, without derivedCfg, to the session summary.
        Text(
            text = t(TrKey.DATA_DISPLAY_SETTINGS),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        // Without a derived-value config, neither the dew point nor the absolute humidity toggle
        // is shown, and no help text is built.
        if (derivedCfg != null) {
            // Only the dew point row uses this text; the absolute humidity row has no help icon.
            val dewHelp = dewPointCalculationDescription(derivedCfg, appLang)
            // The tighter 4 dp spacing keeps the two checkbox rows grouped, set apart from the 10
            // dp gaps of the outer column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp, vertical = 2.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // remember(retained) keeps one callback per retained holder, so recomposition
                    // does not hand the checkbox a new lambda each time. If a different holder is
                    // passed in, a new lambda is built that writes to that holder.
                    DsCheckbox(
                        checked = retained.showDerivedDewPoint,
                        onCheckedChange = remember(retained) {
                            { checked: Boolean -> onDerivedDewPointToggled(retained, checked) }
                        },
                        modifier = Modifier.size(18.dp),
                        isDark = isDark,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = t(TrKey.REPORT_DERIVED_TD_COL),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.width(4.dp))
                    // The tooltip shows the dew point description built above from derivedCfg and
                    // appLang. It is rebuilt on each recomposition of this block, so it follows a
                    // language change.
                    HoverInfoIcon(tooltip = dewHelp, isDark = isDark)
                }
                // This row mirrors the dew point row, but its callback stores the absolute
                // humidity flag and no info icon follows the label.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsCheckbox(
                        checked = retained.showDerivedAbsoluteHumidity,
                        onCheckedChange = remember(retained) {
                            { checked: Boolean -> onDerivedAhToggled(retained, checked) }
                        },
                        modifier = Modifier.size(18.dp),
                        isDark = isDark,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = t(TrKey.REPORT_DERIVED_AH_COL),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // This block is always shown, even without derivedCfg, because the session label needs
        // only data and retained.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // applySessionSelection fills this set with loaded-session indexes. Only its size
            // feeds the label, not which sessions it holds.
            val selSess = retained.selectedTableSessionIndexes
            // An empty selection stands for every session, so the label gets only the total. With
            // 2 of 5 sessions picked, it gets both counts, 2 and 5.
            val sessLabel = when {
                selSess.isEmpty() -> t(TrKey.DATA_TABLE_ALL, data.sessions.size)
                else -> t(TrKey.DATA_TABLE_SELECTED, selSess.size, data.sessions.size)
            }
            Text(
                text = sessLabel,
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
            )

            // Without aggregate stats only the session label is shown. Start, end, count, interval
            // and channel ranges all come from the same object, so they appear or vanish together.
            if (tableStats != null) {
                // Start and end share the clock icon and differ only by label. Both texts arrive
                // preformatted in tableStats.
                DataMetaChip(
                    iconRes = Res.drawable.ic_clock,
                    label = t(TrKey.DATA_META_START),
                    value = tableStats.startText,
                    isDark = isDark,
                )
                DataMetaChip(
                    iconRes = Res.drawable.ic_clock,
                    label = t(TrKey.DATA_META_END),
                    value = tableStats.endText,
                    isDark = isDark,
                )
                // The count is turned into text with toString, so it shows no grouping separators
                // or unit.
                DataMetaChip(
                    iconRes = Res.drawable.ic_measurements,
                    label = t(TrKey.DATA_META_COUNT),
                    value = tableStats.totalMeasures.toString(),
                    isDark = isDark,
                )
                // The interval uses periodLabel as given. When stats exist, these four fixed chips
                // always come before any channel range chips.
                DataMetaChip(
                    iconRes = Res.drawable.ic_timer,
                    label = t(TrKey.DATA_META_INTERVAL),
                    value = tableStats.periodLabel,
                    isDark = isDark,
                )

                // One chip per channel range, in list order, as the channel name and its min/max
                // text. An empty list adds no chips.
                tableStats.channelRanges.forEach { st ->
                    DataMonoInfoChip(
                        text = st.chName + ": " + st.minMaxText,
                        isDark = isDark,
                    )
                }
            }
        }
    }
}
