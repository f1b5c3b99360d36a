/*
 * Renders one card per entry in catalogSessions, in list order and numbered from 1, inside a
 * single vertical column. Each card has a header with the session number, start date, time range
 * and duration, plus a badge with the measure count and period. A wrapping row of chips follows
 * with start, end, count and interval. When data.data has measurements for the session, each UI
 * channel adds a min–max chip. Otherwise a not-loaded hint appears below the chips.
 */
package com.garvimex.ui.data

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garvimex.TrKey
import com.garvimex.common.dateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.LocalAppLanguage
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_clock
import norvonix.common.generated.resources.ic_measurements
import norvonix.common.generated.resources.ic_timer

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The only state is the two remembered formatters. Everything else is recomputed from the
 * parameters and the app language on each recomposition.
 */
@Composable
fun SessionAnalysisPanel(
    data: DeviceData,
    catalogSessions: List<SessionInfo>,
    isDark: Boolean,
) {
    val appLang = LocalAppLanguage.current
    // Pairs of channel index and channel entry, destructured in the chip loop below. They are used
    // only for sessions whose measurements are present.
    val uiEntries = data.deviceType.uiChannelEntries()
    // remember has no keys, so each formatter is built once per composition. The system zone is
    // read at that point, and a later zone change is not seen while the panel stays composed.
    val dateFmt = remember {
        DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())
    }
    val timeFmt = remember {
        DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // idx is zero-based, so every visible number is idx + 1.
        catalogSessions.forEachIndexed { idx, session ->
            val measures = data.data[session]
            // The span is truncated to whole minutes, so 3599 s gives 59. An end before the start
            // would give a negative span, which is clamped to 0.
            val durationMin = ((session.endDateTime.epochSecond - session.startDateTime.epochSecond) / 60).coerceAtLeast(0L)
            // Spans under an hour show plain minutes. Longer ones are split into hours and
            // leftover minutes, so 135 becomes 2 and 15 for the format key.
            val durText = if (durationMin < 60) {
                "$durationMin ${t(TrKey.DATA_MIN_SHORT)}"
            } else {
                t(TrKey.DATA_DURATION_HM_FMT, durationMin / 60, durationMin % 60)
            }

            // Clip, border and background all use the same 10dp rounded shape, so the outline, the
            // fill and the clipped content share one corner radius.
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, DS.border(isDark).copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                    .background(DS.surface(isDark), RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                // The outer row pushes the badge to the right edge. The weighted inner row takes
                // whatever width the badge leaves.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 30dp tinted square holding the session number.
                        Box(
                            Modifier.size(30.dp)
                                .background(DS.blue600.copy(alpha = 0.12f), Radius.cardShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "${idx + 1}",
                                color = DS.blue600,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        // The weight lets these two lines shrink and ellipsize after two lines, so
                        // they never push the badge out.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "${t(TrKey.DATA_COL_SESSION)} ${idx + 1} · ${dateFmt.format(session.startDateTime)}",
                                color = DS.textPrimary(isDark),
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Only the start gets a date in the header; start and end are shown as
                            // times only here.
                            Text(
                                "${timeFmt.format(session.startDateTime)} — ${timeFmt.format(session.endDateTime)} · $durText",
                                color = DS.textMuted(isDark),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    // The badge's layout comes from the format key. It receives the count, the
                    // short measure label, the period and the short seconds label, in that order.
                    Box(
                        Modifier.background(DS.container(isDark), Radius.microShape)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text(
                            t(
                                TrKey.DATA_SESSION_MEASURES_BADGE_FMT,
                                session.measuresCount,
                                t(TrKey.DATA_MEAS_SHORT),
                                session.period,
                                t(TrKey.DATA_SEC_SHORT),
                            ),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Chips wrap onto further lines when the card is too narrow. The spacing is 8dp
                // between chips and 6dp between lines.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The start and end chips use dateTimeString for the full timestamp, unlike
                    // the header's separate date and time formatters.
                    DataMetaChip(Res.drawable.ic_clock, t(TrKey.DATA_META_START), dateTimeString(session.startDateTime), isDark)
                    DataMetaChip(Res.drawable.ic_clock, t(TrKey.DATA_META_END), dateTimeString(session.endDateTime), isDark)
                    DataMetaChip(Res.drawable.ic_measurements, t(TrKey.DATA_META_COUNT), "${session.measuresCount}", isDark)
                    DataMetaChip(
                        Res.drawable.ic_timer,
                        t(TrKey.DATA_META_INTERVAL),
                        "${session.period} ${t(TrKey.DATA_SEC_SHORT)}",
                        isDark,
                    )
                    // A null lookup means the session's measurements are not in data.data. In that
                    // case no channel chips are drawn, and the hint below is shown instead.
                    if (measures != null) {
                        for ((ci, ch) in uiEntries) {
                            // getOrNull skips any channel index beyond the session's measurement
                            // lists instead of throwing.
                            val vals = (measures.getOrNull(ci) ?: continue).filterNot { isChannelNA(it, data.deviceType, ci) }
                            // n/a readings are left out. min() and max() throw on an empty
                            // collection, so a channel with no values gets no chip.
                            if (vals.isNotEmpty()) {
                                // The chip shows the channel name, then the formatted minimum and
                                // maximum, then the unit in the current app language.
                                DataMonoInfoChip(
                                    "${ch.chName}: ${formatChannelValue(vals.min(), data.deviceType, ci)} — " +
                                        "${formatChannelValue(vals.max(), data.deviceType, ci)} " +
                                        displayChannelUnit(data.deviceType, ci, appLang),
                                    isDark,
                                )
                            }
                        }
                    }
                }
                // This check mirrors the one inside the FlowRow, so a session shows either channel
                // chips or this hint, never both.
                if (measures == null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        t(TrKey.DATA_NOT_LOADED_HINT),
                        color = DS.textMuted(isDark).copy(alpha = 0.9f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
