/*
 * Decides whether a report gets a violations section, builds that section's per-channel summary
 * rows, picks the measurement rows that break thresholds, and looks up the section's localized
 * texts. The inclusion check combines the statistics' hazard flag with whether any bound is set.
 * The summary rows reuse counts already held in ReportStatistics, while row filtering works on raw
 * rows and thresholds.
 */
package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage

/**
 * True if any non-null threshold has a lower or upper bound; an empty or all-null list gives
 * false.
 */
internal fun violationThresholdsConfigured(hazardThresholds: List<HazardThreshold?>): Boolean =
    hazardThresholds.any { it?.lo != null || it?.hi != null }

/** Раздел «нарушения» имеет смысл, если в данных есть нарушения или заданы пороги. */
fun shouldIncludeViolationSummaryRows(
    stats: ReportStatistics,
    hazardThresholds: List<HazardThreshold?>,
): Boolean = stats.hasHazard || violationThresholdsConfigured(hazardThresholds)

/** Сводные строки нарушений по каналам; пусто, если ни в одном канале нет измерений. */
fun buildViolationSummaryRows(stats: ReportStatistics): List<Pair<String, List<String>>> {
    // When every channel has a zero count, or there are no channels, no rows are returned.
    if (!stats.channelStats.any { it.count > 0 }) return emptyList()
    return listOf(
        "Нарушений (ниж.)" to stats.channelStats.map { it.violationsLo.toString() },
        "Нарушений (верх.)" to stats.channelStats.map { it.violationsHi.toString() },
        "Время нарушений" to stats.channelStats.map { it.formatDuration(it.totalViolationsSec) },
        "% нарушений" to stats.channelStats.map { "%.1f%%".format(it.violationPercent) },
    )
}

/** Строки измерений, где есть нарушение порогов. */
fun filterReportViolationRows(
    rows: List<DataRow>,
    hazardThresholds: List<HazardThreshold?>,
    channelGlobalIndexes: List<Int>? = null,
): List<DataRow> = rows.filter { row ->
    if (channelGlobalIndexes != null) {
        // Threshold i is checked against vals[channelGlobalIndexes[i]]; e.g. [3, 5] pairs
        // thresholds 0 and 1 with vals[3] and vals[5], and a missing value becomes NaN.
        channelGlobalIndexes.indices.any { localIdx ->
            val globalIdx = channelGlobalIndexes[localIdx]
            violatesHazard(hazardThresholds.getOrNull(localIdx), row.vals.getOrElse(globalIdx) { Double.NaN })
        }
    } else {
        // Without a mapping, each threshold is checked against the value at the same index.
        row.vals.indices.any { channelIdx ->
            violatesHazard(hazardThresholds.getOrNull(channelIdx), row.vals.getOrElse(channelIdx) { Double.NaN })
        }
    }
}

fun reportViolationsSectionTitle(lang: AppLanguage): String =
    I18n.string(lang, TrKey.REPORT_SECTION_VIOLATIONS)

fun reportViolationsNoThresholdsMessage(lang: AppLanguage): String =
    I18n.string(lang, TrKey.REPORT_VIOLATIONS_NO_THRESHOLDS)

fun reportViolationsNoneMessage(lang: AppLanguage): String =
    I18n.string(lang, TrKey.REPORT_VIOLATIONS_NONE)

fun reportViolationsCountLabel(count: Int, lang: AppLanguage): String =
    I18n.string(lang, TrKey.REPORT_VIOLATIONS_COUNT_FMT, count)
