/*
 * Builds a themed card that stacks a header row above a line chart, both tied to one shared
 * ChartState. The header shows a translated title, the poll-rate hint built from the record and
 * poll intervals, and a button that calls autoZoom on the same state object the chart receives.
 * Every themed piece gets isDark, which picks its colours.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.ChartState
import com.garvimex.EclerkLineChart
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

// Card with the readings header, the auto-zoom button, a divider and the line chart.
@Composable
fun LiveEclerkChartCard(
    state: ChartState,
    visibleChannelIndices: List<Int>,
    recordIntervalSec: Int,
    pollIntervalSec: Int,
    isDark: Boolean,
    modifier: Modifier,
) {
    // The caller's modifier comes first in the chain, so any padding it adds sits outside the
    // card's background and border. Both of those use the same card shape.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weighting the title group lets it take the leftover width, so the button keeps its
            // natural size at the right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = t(TrKey.ONLINE_CHART_READINGS),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                )
                OnlineChartPollRateHint(
                    recordIntervalSec = recordIntervalSec,
                    pollIntervalSec = pollIntervalSec,
                    isDark = isDark,
                )
            }
            // The click acts on the state object itself, so zoom changes reach the chart through
            // that shared object.
            SecondaryButton(
                text = t(TrKey.ONLINE_AUTO),
                onClick = { state.autoZoom() },
                isDark = isDark,
            )
        }
        HorizontalDivider(color = DS.border(isDark))
        // The weight gives the chart all the height left after the header and divider. Turning the
        // indices into a set drops duplicates and ignores order, and a new set is built on each
        // recomposition.
        EclerkLineChart(
            state = state,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(8.dp),
            visibleChannels = visibleChannelIndices.toSet(),
        )
    }
}
