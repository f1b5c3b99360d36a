/*
 * Renders a toolbar section that switches a chart between combined and split layout by writing the
 * choice straight into chartState.layoutMode. The compact flag picks between two arrangements: a
 * vertical stack with a caption above a button row, or a single inline row. Both show the same two
 * mode buttons. The wheel-sync checkbox appears only while the mode is SPLIT, and its checked
 * value comes from the caller, which receives changes through onSplitSyncWheel.
 */
package com.garvimex.ui.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.ChartState
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.SecondaryButton

/**
 * The checkbox does not hold its own value, so the caller must store what onSplitSyncWheel reports
 * and pass it back as splitSyncWheel, or the box will not change.
 */
@Composable
internal fun ChartToolbarLayoutSection(
    isDark: Boolean,
    chartState: ChartState,
    splitSyncWheel: Boolean,
    onSplitSyncWheel: (Boolean) -> Unit,
    compact: Boolean,
) {
    if (compact) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                t(TrKey.CHART_LAYOUT_MODE),
                color = DS.textMuted(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The selected mode is shown only by swapping the label to its _SEL key, not by a
                // different button style. For example, with layoutMode COMBINED this button shows
                // ONLINE_CHART_COMBINED_SEL and the split button shows the plain
                // ONLINE_CHART_SPLIT. Clicking the button that is already selected just assigns
                // the same mode again.
                SecondaryButton(
                    if (chartState.layoutMode == ChartState.LayoutMode.COMBINED) t(TrKey.ONLINE_CHART_COMBINED_SEL) else t(TrKey.ONLINE_CHART_COMBINED),
                    { chartState.layoutMode = ChartState.LayoutMode.COMBINED },
                    isDark,
                )
                SecondaryButton(
                    if (chartState.layoutMode == ChartState.LayoutMode.SPLIT) t(TrKey.ONLINE_CHART_SPLIT_SEL) else t(TrKey.ONLINE_CHART_SPLIT),
                    { chartState.layoutMode = ChartState.LayoutMode.SPLIT },
                    isDark,
                )
            }
            // The sync option only applies to split layout, so it is hidden otherwise.
            // splitSyncWheel keeps whatever value the caller holds while hidden, and it shows that
            // value again when SPLIT is chosen.
            if (chartState.layoutMode == ChartState.LayoutMode.SPLIT) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    DsCheckbox(
                        checked = splitSyncWheel,
                        onCheckedChange = onSplitSyncWheel,
                        Modifier.size(18.dp),
                        isDark = isDark,
                    )
                    Text(
                        t(TrKey.ONLINE_SYNC_WHEEL),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    } else {
        // The wide variant puts caption, buttons and checkbox in one row with tighter 6.dp
        // spacing. It uses the CHART_VIEW_LABEL caption instead of CHART_LAYOUT_MODE.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(t(TrKey.CHART_VIEW_LABEL), color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
            SecondaryButton(
                if (chartState.layoutMode == ChartState.LayoutMode.COMBINED) t(TrKey.ONLINE_CHART_COMBINED_SEL) else t(TrKey.ONLINE_CHART_COMBINED),
                { chartState.layoutMode = ChartState.LayoutMode.COMBINED },
                isDark,
            )
            SecondaryButton(
                if (chartState.layoutMode == ChartState.LayoutMode.SPLIT) t(TrKey.ONLINE_CHART_SPLIT_SEL) else t(TrKey.ONLINE_CHART_SPLIT),
                { chartState.layoutMode = ChartState.LayoutMode.SPLIT },
                isDark,
            )
            // This is the same condition as the compact branch. The inner row has no fillMaxWidth,
            // so it takes only the space left in the outer row, and its label uses labelSmall
            // rather than bodySmall.
            if (chartState.layoutMode == ChartState.LayoutMode.SPLIT) {
                Row(
                    Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    DsCheckbox(splitSyncWheel, onSplitSyncWheel, Modifier.size(18.dp), isDark = isDark)
                    Text(t(TrKey.ONLINE_SYNC_WHEEL), color = DS.textPrimary(isDark), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
