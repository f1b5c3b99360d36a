/*
 * Builds one summary for a table from all its sessions, and provides a comparator for sorting that
 * keeps nulls last. aggregateStatsForTableSessions adds up the measure counts and takes the
 * earliest start and the latest end. For each UI channel it finds the min and max across all
 * sessions, ignoring NA readings, and formats them with the channel unit.
 */
package com.garvimex.data

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

/**
 * Returns null for an empty list. Only the SessionInfo of each pair is read; the Int is ignored.
 */
fun aggregateStatsForTableSessions(
    data: DeviceData,
    sessionsForTable: List<Pair<Int, SessionInfo>>,
    lang: AppLanguage,
): TableSessionsAggregateStats? {
    if (sessionsForTable.isEmpty()) return null
    val sessions = sessionsForTable.map { it.second }
    val total = sessions.sumOf { it.measuresCount }
    val periodsSet = sessions.map { it.period }.toSet()
    // Example: periods {10, 10} give "10" plus the short-seconds label, while {10, 60} give the
    // "various" label.
    val periodLabel = if (periodsSet.size == 1) {
        "${periodsSet.first()} ${I18n.string(lang, TrKey.DATA_SEC_SHORT)}"
    } else {
        I18n.string(lang, TrKey.DATA_PERIOD_VARIOUS)
    }
    val start = sessions.minOf { it.startDateTime }
    val end = sessions.maxOf { it.endDateTime }
    val uiEntries = data.deviceType.uiChannelEntries()
    // A channel with no non-NA value in any session is dropped, so the infinite start bounds never
    // reach the text.
    val channelRanges = uiEntries.mapNotNull { (rawIdx, ch) ->
        var mn = Double.POSITIVE_INFINITY
        var mx = Double.NEGATIVE_INFINITY
        var any = false
        for (sess in sessions) {
            // A session missing from data, or one without this raw index, is skipped.
            val vals = (data.data[sess]?.getOrNull(rawIdx) ?: continue).filterNot { isChannelNA(it, data.deviceType, rawIdx) }
            if (vals.isNotEmpty()) {
                any = true
                mn = minOf(mn, vals.min())
                mx = maxOf(mx, vals.max())
            }
        }
        if (!any) return@mapNotNull null
        // The name must contain T in either case but not uppercase "RH". For example, "T1" counts
        // as temperature and "RHT" does not.
        val isT = ch.chName.contains("T", ignoreCase = true) && !ch.chName.contains("RH")
        val mnS = formatChannelValue(mn, data.deviceType, rawIdx)
        val mxS = formatChannelValue(mx, data.deviceType, rawIdx)
        ChannelAggRange(
            chName = ch.chName,
            minMaxText = "$mnS — $mxS ${displayChannelUnit(data.deviceType, rawIdx, lang)}",
            isTemp = isT,
        )
    }
    return TableSessionsAggregateStats(
        totalMeasures = total,
        periodLabel = periodLabel,
        startText = dateTimeString(start),
        endText = dateTimeString(end),
        channelRanges = channelRanges,
    )
}

/** Порядок: пустые значения всегда снизу; числа — по возрастанию или убыванию. */
fun compareNullableDouble(a: Double?, b: Double?, asc: Boolean): Int {
    if (a == null && b == null) return 0
    // Nulls sort after numbers whatever asc is, because only the numeric result is negated.
    if (a == null) return 1
    if (b == null) return -1
    val c = a.compareTo(b)
    return if (asc) c else -c
}
