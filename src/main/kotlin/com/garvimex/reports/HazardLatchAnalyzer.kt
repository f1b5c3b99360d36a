/*
 * Checks whether a device's recorded hazard latch (the low and high trigger flags in its config)
 * is backed by threshold violations in the last archived session, and turns the result into
 * localized text. analyzeLastSession passes the last session through report settings and channel
 * filters, then recomputes per-channel statistics with raw hazard thresholds. It sums the
 * violation points and seconds into a HazardLatchAnalysis. formatDialogBrief and formatSummary
 * read that analysis and pick a message by the same order: no sessions, a latch with no archive
 * violations, or counted violations.
 */
package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

object HazardLatchAnalyzer {
    fun analyzeLastSession(
        config: DeviceConfig,
        deviceType: DeviceType,
        data: DeviceData?,
        device: Device?,
    ): HazardLatchAnalysis? {
        // Latch support comes from either the legacy device capability or the config flag; a null
        // device counts as unsupported because of the == true comparison.
        val hasLatch = device?.supportsLegacyHazardExid() == true || config.hasHazard
        if (!hasLatch) return null
        // A non-null result therefore always has at least one latch flag set, which
        // thresholdLimitPhrase relies on for its final branch.
        if (!config.hazardTriggeredLo && !config.hazardTriggeredHi) return null
        val sessions = data?.sessions.orEmpty()
        // A lastSessionIndex of -1 is the marker both formatters check first to choose the text
        // asking the user to load sessions.
        if (sessions.isEmpty()) {
            return HazardLatchAnalysis(
                latchLo = config.hazardTriggeredLo,
                latchHi = config.hazardTriggeredHi,
                lastSessionIndex = -1,
                lastSessionCatalogNumber = 0,
                totalViolationPoints = 0,
                totalViolationSec = 0,
                archiveShowsViolations = false,
                latchWithoutArchiveViolations = true,
            )
        }

        val lastIndex = sessions.lastIndex
        // Each pair holds a source value index first and a channel second; the T_bmp channel is
        // dropped whatever its letter case.
        val uiChannels =
            deviceType.uiChannelEntries().filter { !it.second.chName.equals("T_bmp", ignoreCase = true) }
        val channelFilters = DeviceHazardCodec.toChannelFilters(config, deviceType, uiChannels)
        val settings = ReportSettings(
            channelFilters = channelFilters,
            selectedSessionIndexes = setOf(lastIndex),
            device = device,
        )
        // data cannot be null here, because sessions came from it and was not empty.
        val sessionRows = collectRows(data!!, settings)
        val channels = uiChannels.map { it.second }
        // Thresholds line up by position with uiChannels and channelFilters; a missing filter at
        // that position reaches toRawHazardThreshold as null.
        val hazThr = uiChannels.mapIndexed { i, _ ->
            toRawHazardThreshold(channelFilters.getOrNull(i), deviceType, uiChannels[i].first)
        }
        val period = sessions[lastIndex].period
        // Row values are reordered from source indexes into UI channel order, and NaN fills any
        // source index the row does not have.
        val dataRows = sessionRows.map { row ->
            DataRow(
                sessionNo = row.sessionNo,
                time = row.time,
                vals = uiChannels.map { (srcIdx, _) ->
                    if (srcIdx in row.vals.indices) row.vals[srcIdx] else Double.NaN
                },
            )
        }
        val stats = StatisticsCalculator.compute(
            rows = dataRows,
            channels = channels,
            periodSec = period,
            hazardThresholds = hazThr,
            hasHazard = true,
            device = device,
        )
        // Low and high violations are added across all channels; for example, one channel with 3
        // low and 2 high plus another with 1 high gives 6.
        val totalPts = stats.channelStats.sumOf { it.violationsLo + it.violationsHi }
        val totalSec = stats.channelStats.sumOf { it.totalViolationsSec }
        // Any single violation point marks the archive as confirming the latch, so the two flags
        // below are always opposites.
        val archiveHas = totalPts > 0
        return HazardLatchAnalysis(
            latchLo = config.hazardTriggeredLo,
            latchHi = config.hazardTriggeredHi,
            lastSessionIndex = lastIndex,
            lastSessionCatalogNumber = data.catalogSessionNumber(sessions[lastIndex]),
            totalViolationPoints = totalPts,
            totalViolationSec = totalSec,
            archiveShowsViolations = archiveHas,
            latchWithoutArchiveViolations = !archiveHas,
        )
    }

    /** Фраза о выходе за границы (нижняя/верхняя/обе) */
    private fun thresholdLimitPhrase(a: HazardLatchAnalysis, ru: Boolean): String =
        when {
            // The else branch means high-only, because analyzeLastSession never builds an analysis
            // with both latch flags false.
            a.latchLo && a.latchHi ->
                if (ru) {
                    "значения выходили за нижнюю и верхнюю границы, заданные в настройках"
                } else {
                    "values went below the lower limit and above the upper limit set in configuration"
                }
            a.latchLo ->
                if (ru) {
                    "значение опускалось ниже нижней границы, заданной в настройках"
                } else {
                    "values fell below the lower limit set in configuration"
                }
            else ->
                if (ru) {
                    "значение превышало верхнюю границу, заданную в настройках"
                } else {
                    "values exceeded the upper limit set in configuration"
                }
        }

    /**
     * The short dialog text points a session with no violations toward the device's limit
     * settings.
     */
    fun formatDialogBrief(a: HazardLatchAnalysis, lang: AppLanguage): String {
        val ru = lang == AppLanguage.RU
        val limitPhrase = thresholdLimitPhrase(a, ru)
        if (a.lastSessionIndex < 0) {
            return if (ru) {
                "При записи $limitPhrase. Загрузите сессии и откройте отчёт для просмотра точек нарушения."
            } else {
                "During recording, $limitPhrase. Load sessions and open the report to review violation points."
            }
        }
        val sn = a.lastSessionCatalogNumber
        if (a.latchWithoutArchiveViolations) {
            return if (ru) {
                "При записи $limitPhrase. В сессии $sn по архиву точек нарушения не найдено — проверьте настройки границ в конфигурации прибора."
            } else {
                "During recording, $limitPhrase. Session $sn has no violation points in the archive — check limit settings in the device configuration."
            }
        }
        val dur = formatViolationDuration(a.totalViolationSec, ru)
        return if (ru) {
            "При записи $limitPhrase. Сессия $sn: ${a.totalViolationPoints} точек с нарушением, $dur."
        } else {
            "During recording, $limitPhrase. Session $sn: ${a.totalViolationPoints} violation points, $dur."
        }
    }

    /**
     * The longer summary names the last session and suggests changed settings or an incomplete
     * download as causes when no violations are found.
     */
    fun formatSummary(a: HazardLatchAnalysis, lang: AppLanguage): String {
        val ru = lang == AppLanguage.RU
        val limitPhrase = thresholdLimitPhrase(a, ru)
        if (a.lastSessionIndex < 0) {
            return if (ru) {
                "При записи $limitPhrase. Загрузите данные сессий для проверки по архиву."
            } else {
                "During recording, $limitPhrase. Load session data to verify against the archive."
            }
        }
        val sn = a.lastSessionCatalogNumber
        if (a.latchWithoutArchiveViolations) {
            return if (ru) {
                "При записи $limitPhrase. В последней сессии №$sn по текущим границам точек нарушения в архиве нет — возможна смена настроек или неполная выгрузка."
            } else {
                "During recording, $limitPhrase. Last session #$sn has no violation points at current limits — settings may have changed or data is incomplete."
            }
        }
        val dur = formatViolationDuration(a.totalViolationSec, ru)
        return if (ru) {
            "При записи $limitPhrase. Последняя сессия №$sn: ${a.totalViolationPoints} точек с нарушением, суммарно $dur."
        } else {
            "During recording, $limitPhrase. Last session #$sn: ${a.totalViolationPoints} violation points, total $dur."
        }
    }

    /**
     * The seconds are split into days, hours, minutes and seconds; for example, 93784 gives d=1,
     * h=2 (7384/3600), m=3 (184/60) and s=4, which prints "1d 02:03:04".
     */
    private fun formatViolationDuration(totalSec: Long, ru: Boolean): String {
        val d = totalSec / 86400
        val h = (totalSec % 86400) / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return when {
            // The day prefix appears only from 86400 seconds up, and the Russian text uses "д"
            // instead of "d". Shorter totals print as hours, minutes and seconds, so 3725 prints
            // as "01:02:05".
            d > 0 ->
                if (ru) {
                    "%d д %02d:%02d:%02d".format(d, h, m, s)
                } else {
                    "%dd %02d:%02d:%02d".format(d, h, m, s)
                }
            else -> "%02d:%02d:%02d".format(h, m, s)
        }
    }
}
