/*
 * Lays out one bordered box per visible channel, in list order, under the poll rate hint, and each
 * box is drawn by AsyncSplitChartContent. The box takes its state from channelStates by channel
 * index. splitScrollable picks between two layouts: fixed 320dp charts in a scroll view with a
 * scrollbar, or a column that splits the remaining height equally by weight. No shared cursor host
 * or zoom-all button is used, so each chart keeps its own zoom and cursor.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.ChartState
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar

// Live split card that lays out the channel charts, either in a scrollable column or in a fixed
// weighted column, with a hint when no channels are visible.
@Suppress("LongParameterList")
@Composable
fun LiveEclerkSplitCardAsync(
    channelStates: Map<Int, ChartState?>,
    visibleChannelIndices: List<Int>,
    recordIntervalSec: Int,
    pollIntervalSec: Int,
    splitScrollable: Boolean,
    isDark: Boolean,
    modifier: Modifier,
) {
    // Background and border use the card shape before the 8dp padding, so all content sits inset
    // from the border.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(DS.surface(isDark), Radius.cardShape)
                .border(1.dp, DS.border(isDark), Radius.cardShape)
                .padding(8.dp),
    ) {
        // The hint sits outside the scroll area, so it stays visible while the charts scroll.
        OnlineChartPollRateHint(
            recordIntervalSec = recordIntervalSec,
            pollIntervalSec = pollIntervalSec,
            isDark = isDark,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // Both branches draw the same hint and chart boxes, and only the sizing differs: fixed
        // heights when scrollable, weights otherwise.
        if (splitScrollable) {
            // The scroll state is remembered only inside this branch, so leaving scrollable mode
            // and coming back starts again at the top.
            val scrollState = rememberScrollState()
            // Charts inside verticalScroll get unbounded height, so weight cannot be used there
            // and each chart takes a fixed 320dp. Three channels need 3·320 + 2·6 = 972dp, and the
            // column scrolls once this exceeds the space left.
            val chartHeight = 320.dp
            // The weighted Box bounds the scroll viewport to the height left below the hint, and
            // lets the scrollbar overlay the column.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The 12dp end padding comes after verticalScroll, so it is part of the scrolled
                // content and keeps a strip free for the overlaid scrollbar.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(end = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The hint box has one chart's height, so the empty state occupies a
                    // chart-sized slot.
                    if (visibleChannelIndices.isEmpty()) {
                        // This box is shown only when no channel is listed, so the hint and the
                        // charts never appear together.
                        Box(
                            Modifier.fillMaxWidth().height(chartHeight),
                            contentAlignment = Alignment.Center,
                        ) {
                            // This is the same start hint as in the weighted branch, so only its
                            // size differs between the two layouts.
                            Text(
                                t(TrKey.ONLINE_PRESS_START_HINT),
                                color = DS.textMuted(isDark),
                            )
                        }
                    }
                    // Boxes follow the order of visibleChannelIndices, and a repeated index would
                    // draw that channel's state twice.
                    for (chIdx in visibleChannelIndices) {
                        // This is null when channelStates has no entry for the index, and is
                        // passed on as null.
                        val st = channelStates[chIdx]
                        // Each box has its own background, border and 6dp padding inside the card,
                        // so every channel reads as a separate panel.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(chartHeight)
                                .background(DS.surface(isDark), Radius.cardShape)
                                .border(1.dp, DS.border(isDark), Radius.cardShape)
                                .padding(6.dp),
                        ) {
                            // A missing or null state reaches the child as null and shows its
                            // placeholder in this slot.
                            AsyncSplitChartContent(st, chIdx, isDark)
                        }
                    }
                }
                // The scrollbar shares scrollState with the column, so dragging either one moves
                // the other, and it is aligned to the end inside the weighted Box.
                PlatformVerticalScrollbar(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight(),
                    scrollState,
                )
            }
        } else {
            // Every chart gets weight 1f, so the remaining height is split equally. Four channels
            // in height H each get (H − 3·6dp) / 4, shrinking as channels are added.
            Column(
                Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With no visible channels the loop below adds nothing, so the weighted hint is
                // the column's only child.
                if (visibleChannelIndices.isEmpty()) {
                    // Here the hint takes all remaining height via weight.
                    Box(
                        Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The hint text is muted, in the same way as the chart placeholder.
                        Text(
                            t(TrKey.ONLINE_PRESS_START_HINT),
                            color = DS.textMuted(isDark),
                        )
                    }
                }
                // In this branch every listed channel gets a weighted box, with no scrolling and
                // no minimum height.
                for (chIdx in visibleChannelIndices) {
                    // The lookup is the same as in the scrollable branch: an index with no entry
                    // gives null.
                    val st = channelStates[chIdx]
                    // With 600dp left and three channels, each box gets (600 − 2·6) / 3 = 196dp
                    // before its 6dp padding.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(DS.surface(isDark), Radius.cardShape)
                            .border(1.dp, DS.border(isDark), Radius.cardShape)
                            .padding(6.dp),
                    ) {
                        // The child's own column then splits this box between the auto button row
                        // and the weighted chart.
                        AsyncSplitChartContent(st, chIdx, isDark)
                    }
                }
            }
        }
    }
}
