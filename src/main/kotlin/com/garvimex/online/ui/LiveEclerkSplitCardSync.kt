/*
 * Draws the synchronous split card: a single ChartState is shared by every channel chart, and each
 * bordered box limits drawing to one channel. The header row puts the poll rate hint beside one
 * auto-zoom button that acts on all charts. The cursor host wraps the whole chart container and
 * each chart sets sharedCursor, so one cursor moves across all channels. splitScrollable chooses
 * fixed 320dp boxes in a scroll view, or weighted boxes that share the remaining height.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvimex.ChartState
import com.garvimex.EclerkLineChart
import com.garvimex.TrKey
import com.garvimex.chartSplitSharedCursorHost
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.ui.PlatformVerticalScrollbar

// Live split card: the bordered card around the poll rate row with its auto-zoom button,
// and the channel charts laid out either in a scrollable column or in a shared weighted column.
@Composable
fun LiveEclerkSplitCardSync(
    state: ChartState,
    visibleChannelIndices: List<Int>,
    recordIntervalSec: Int,
    pollIntervalSec: Int,
    splitScrollable: Boolean,
    isDark: Boolean,
    modifier: Modifier
) {
    // The card's background and border are drawn before the 8dp padding, so the header and charts
    // sit inside the border.
    Column(
        modifier = modifier.fillMaxSize().background(DS.surface(isDark), Radius.cardShape).border(1.dp, DS.border(isDark), Radius.cardShape).padding(8.dp)
    ) {
        // SpaceBetween places the hint at the left edge and the button at the right edge.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The hint is called with positional arguments and the default modifier, so it gets no
            // bottom padding of its own.
            OnlineChartPollRateHint(recordIntervalSec, pollIntervalSec, isDark)
            // All charts share this state, so one auto-zoom applies to every channel.
            SecondaryButton(t(TrKey.ONLINE_AUTO_ALL), { state.autoZoom() }, isDark)
        }
        // This fixed 4dp gap separates the header row from the charts in both layouts.
        Spacer(Modifier.height(4.dp))
        // Both branches wrap their charts in chartSplitSharedCursorHost(state, true); they differ
        // only in sizing and scrolling.
        if (splitScrollable) {
            // Remembered only inside this branch, so switching out of scrollable mode drops the
            // scroll position.
            val scrollState = rememberScrollState()
            // The cursor host wraps the whole container, not each chart, so one shared cursor
            // spans every channel chart. Here it sits outside the scrolled column, so its area
            // stays the viewport size.
            Box(modifier = Modifier.fillMaxWidth().weight(1f).chartSplitSharedCursorHost(state, true)) {
                // The end padding is applied after verticalScroll, so it lies inside the scrolled
                // content and leaves room for the scrollbar overlay.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(end = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // With no visible channels, the hint fills one chart-sized 320dp slot in the
                    // scroll view.
                    if (visibleChannelIndices.isEmpty()) Box(Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) { Text(t(TrKey.ONLINE_PRESS_START_HINT), color = DS.textMuted(isDark)) }
                    // Boxes follow the order of visibleChannelIndices, and all of them draw from
                    // the one shared state.
                    for (ch in visibleChannelIndices) {
                        // Each chart needs a fixed 320.dp height because verticalScroll gives
                        // unbounded height, where weight cannot size children.
                        Box(modifier = Modifier.fillMaxWidth().height(320.dp).background(DS.surface(isDark), Radius.cardShape).border(1.dp, DS.border(isDark), Radius.cardShape).padding(6.dp)) {
                            // Every chart reads the same state and gets a one-element set, so each
                            // box draws one channel while zoom stays shared.
                            EclerkLineChart(state = state, modifier = Modifier.fillMaxSize(), sharedCursor = true, visibleChannels = setOf(ch))
                        }
                    }
                }
                // The scrollbar sits outside the scrolled column. The column's 12.dp end padding
                // keeps charts from drawing under it.
                PlatformVerticalScrollbar(Modifier.align(Alignment.CenterEnd).fillMaxHeight(), scrollState)
            }
        } else {
            // Here the cursor host is placed on the weighted column itself, because there is no
            // scroll container around the charts.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).chartSplitSharedCursorHost(state, true),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The weighted hint takes all the height, because the loop below adds nothing when
                // the list is empty.
                if (visibleChannelIndices.isEmpty()) Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { Text(t(TrKey.ONLINE_PRESS_START_HINT), color = DS.textMuted(isDark)) }
                // For example, with 600dp available and three channels, each box is (600 − 2·6) /
                // 3 = 196dp tall.
                for (ch in visibleChannelIndices) {
                    // weight(1f) splits the height equally, so each chart shrinks as channels are
                    // added.
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f).background(DS.surface(isDark), Radius.cardShape).border(1.dp, DS.border(isDark), Radius.cardShape).padding(6.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // This call is identical to the one in the scrollable branch, so only the
                        // box sizing differs between the two modes.
                        EclerkLineChart(state = state, modifier = Modifier.fillMaxSize(), sharedCursor = true, visibleChannels = setOf(ch))
                    }
                }
            }
        }
    }
}
