/*
 * Draws one channel's chart for the asynchronous split card, where each channel has its own
 * ChartState. The auto-zoom button therefore zooms only this chart, and no shared cursor is
 * requested. A null state stands for a channel whose state is not ready yet.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garvimex.ChartState
import com.garvimex.EclerkLineChart
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.SecondaryButton

// Shows a placeholder while the chart state is missing, otherwise the single-channel
// chart with an auto-zoom button above it.
@Composable
fun AsyncSplitChartContent(
    st: ChartState?,
    chIdx: Int,
    isDark: Boolean,
) {
    // A null state shows a centred muted ellipsis instead of an empty chart.
    if (st == null) {
        // fillMaxSize centres the placeholder within whatever slot the caller provides, whether
        // that is a fixed 320dp box or a weighted box.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The ellipsis is a literal and is not run through the translation lookup.
            Text("…", color = DS.textMuted(isDark))
        }
    } else {
        // Top arrangement stacks the button row first, and the chart follows below it.
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Arrangement.End pushes the single button to the right edge of the full-width row.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The click lambda is remembered per state instance, so a new ChartState gets a
                // fresh lambda that zooms it rather than a stale earlier one.
                SecondaryButton(
                    text = t(TrKey.ONLINE_AUTO),
                    onClick = remember(st) { { st.autoZoom() } },
                    isDark = isDark,
                )
            }
            // Weighted at 1f, the chart takes all height left below the button row, and only the
            // channel at chIdx is drawn.
            EclerkLineChart(
                state = st,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                visibleChannels = setOf(chIdx),
            )
        }
    }
}
