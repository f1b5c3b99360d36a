/*
 * Renders a device's recorded sessions as a Compose table: a header row, then one row per chosen
 * session. The chosen session indexes are worked out once for each change of the session list or
 * selection, and each row then reads its session by that index. Header labels and row cells use
 * matching column weights, so the columns line up. Rows alternate in background and are split by
 * dividers.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.TrKey
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

@Composable
fun ReportSessionsTable(
    data: DeviceData,
    isDark: Boolean,
    scrollable: Boolean = false,
    includedSessionIndexes: Set<Int>? = null,
) {
    // The order here must match the order of the cells built for each row below, or labels will
    // sit over the wrong values.
    val headers = listOf(
        t(TrKey.DATA_COL_NO),
        t(TrKey.DATA_META_START),
        t(TrKey.DATA_META_END),
        t(TrKey.DATA_MEAS_SHORT),
        t(TrKey.DATA_META_INTERVAL),
    )

    // When not scrollable, the column only takes its content height and adds no scrolling of its
    // own.
    val sessionsScrollModifier = if (scrollable) {
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    } else {
        Modifier.fillMaxWidth()
    }
    // Valid selected indexes in ascending order; falls back to all sessions when nothing usable is selected
    val rowIndices = remember(data.sessions, includedSessionIndexes) {
        val total = data.sessions
        // Example with 3 sessions: a selection of {5, 2, 0} sorts to [0, 2, 5] and filters to [0,
        // 2]. A selection of {7} filters to an empty list and falls back to [0, 1, 2].
        if (includedSessionIndexes == null) total.indices.toList()
        else if (includedSessionIndexes.isEmpty()) total.indices.toList()
        else
            includedSessionIndexes.sorted().filter { it in total.indices }.ifEmpty { total.indices.toList() }
    }
    Column(
        modifier = sessionsScrollModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(DS.container(isDark), Radius.chipShape)
                .padding(horizontal = 10.dp, vertical = 7.dp)
        ) {
            // Index 0 is the number column, so it gets half the width of the others, the same 0.5
            // weight its row cells use.
            headers.forEachIndexed { i, h ->
                Text(
                    h,
                    modifier = Modifier.weight(if (i == 0) 0.5f else 1f),
                    color = DS.textMuted(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        Spacer(Modifier.height(2.dp))
        // Striping and the divider test use the display position, not the session index, so
        // stripes still alternate when selected indexes skip values.
        rowIndices.forEachIndexed { displayIdx, sessionIdx ->
            val s = data.sessions[sessionIdx]
            val bg = if (displayIdx % 2 == 0) Color.Transparent
            else DS.container(isDark).copy(alpha = 0.4f)
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(bg, Radius.microShape)
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                // Each cell pairs its text with its column weight. The number shown comes from
                // catalogSessionNumber rather than the position in this list.
                listOf(
                    data.catalogSessionNumber(s).toString() to 0.5f,
                    fullDateTimeString(s.startDateTime) to 1f,
                    fullDateTimeString(s.endDateTime) to 1f,
                    s.measuresCount.toString() to 1f,
                    "${s.period} ${t(TrKey.DATA_SEC_SHORT)}" to 1f
                ).forEach { (v, w) ->
                    Text(
                        v, modifier = Modifier.weight(w),
                        color = if (isDark) Color.White else DS.textPrimaryLight,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // A divider is drawn between rows only, so none follows the last row.
            if (displayIdx < rowIndices.lastIndex) HorizontalDivider(
                color = DS.border(isDark).copy(alpha = 0.4f)
            )
        }
    }
}
