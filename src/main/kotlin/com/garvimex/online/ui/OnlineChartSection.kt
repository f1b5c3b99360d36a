/*
 * Draws the fallback card that stands in for the online chart and the caption that states the
 * sampling intervals. The placeholder chooses one of three translated messages from the noDataYet
 * flag and the chart mode, then stacks the interval caption below it. The caption formats the
 * record and poll intervals in the current app language. It shows only the record interval inline
 * and puts both intervals into a hover tooltip. Both composables take isDark and get their colors
 * from DS, so they follow the active theme.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.formatRecordIntervalSec
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.Radius
import kotlin.ranges.coerceAtLeast

// Card shown in place of the chart, with a hint message and the poll-rate caption below it.
@Composable
fun OnlineChartPlaceholder(
    chartMode: OnlineChartMode,
    isDark: Boolean,
    noDataYet: Boolean,
    recordIntervalSec: Int,
    pollIntervalSec: Int,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When noDataYet is true, COMBINED mode gets its own message and every other mode gets the
        // split message. When it is false, the press-start hint is shown whatever the mode.
        val msg = if (noDataYet) {
            if (chartMode == OnlineChartMode.COMBINED) {
                t(TrKey.ONLINE_CHART_NEED_COMBINED)
            } else {
                t(TrKey.ONLINE_CHART_NEED_SPLIT)
            }
        } else {
            t(TrKey.ONLINE_PRESS_START_HINT)
        }
        // The muted color is faded further to 75% alpha, so this hint reads lighter than the
        // caption below, which uses full textMuted.
        Text(
            msg,
            color = DS.textMuted(isDark).copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        OnlineChartPollRateHint(
            recordIntervalSec = recordIntervalSec,
            pollIntervalSec = pollIntervalSec,
            isDark = isDark,
        )
    }
}

// Single-line caption with the record interval and a tooltip explaining record vs. poll interval.
@Composable
fun OnlineChartPollRateHint(
    recordIntervalSec: Int,
    pollIntervalSec: Int,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    val lang = LocalAppLanguage.current
    // coerceAtLeast(1) turns zero or negative seconds into 1, so an interval of 0 is formatted as
    // one second.
    val recordLbl = formatRecordIntervalSec(recordIntervalSec.coerceAtLeast(1), lang)
    val pollLbl = formatRecordIntervalSec(pollIntervalSec.coerceAtLeast(1), lang)
    // The caption takes only the record label; the poll label appears only in the tooltip.
    val caption = I18n.string(lang, TrKey.ONLINE_POLL_RATE_CAPTION, recordLbl)
    val tooltip = I18n.string(lang, TrKey.ONLINE_POLL_RATE_TOOLTIP, recordLbl, pollLbl)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A single line with ellipsis keeps the row one line high, so a long translation is cut
        // off before the info icon.
        Text(
            caption,
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        HoverInfoIcon(tooltip, isDark)
    }
}
