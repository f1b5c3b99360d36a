/*
 * Adds computed absolute-humidity (Ah) and dew-point (Td) series to chart data and builds the
 * matching per-series chart settings. buildChartsDeviceDataWithDerived computes these series point
 * by point from the configured raw temperature and RH rows. It appends one DoubleArray per enabled
 * quantity to each session's channel rows, Ah before Td. The two settings builders list the device
 * channels and then add Ah and Td entries in the same order, with dataSeriesIndex values past the
 * device channels. All three functions take the same derivedCfg, showAh and showDew inputs, so
 * callers pass matching values to keep data and settings aligned.
 */
package com.garvimex

import com.garvimex.device.data.DeviceData
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.isChannelNA
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.calcDewPointC
import com.garvimex.theme.ChartChannelColors
import kotlin.math.abs

/*
 * Derived каналы (Ah/Td): если derived включён и есть сырые каналы T/RH, DeviceData для графиков
 * дополняется добавочными рядами.
 */

/**
 * Возвращает DeviceData с добавленными derived рядами Ah / Td, если они включены
 * и индексы сырых каналов T/RH корректны; иначе возвращает [base] без изменений.
 */
fun buildChartsDeviceDataWithDerived(
    base: DeviceData,
    derivedCfg: DerivedHygroConfig?,
    showAh: Boolean,
    showDew: Boolean
): DeviceData {
    if (derivedCfg == null || (!showAh && !showDew)) return base
    val devType = base.deviceType
    // The channel count is raised to at least 1, so index 0 still passes the range check below
    // when a device reports zero channels.
    val chNum = devType.channelsNumber.coerceAtLeast(1)
    val tIdx = derivedCfg.tempRawIdx
    val rhIdx = derivedCfg.rhRawIdx
    if (tIdx !in 0 until chNum || rhIdx !in 0 until chNum) return base

    // Every session in base.sessions gets an entry, and a session with no rows maps to an empty
    // list. Each row list holds one DoubleArray per channel, indexed by raw channel index.
    val newData = base.sessions.associateWith { session ->
        val rows = base.data[session].orEmpty()
        // A session too short to hold both source rows keeps its rows unchanged, so it carries no
        // Ah/Td series even when other sessions do.
        if (rows.isEmpty() || rows.size <= maxOf(tIdx, rhIdx)) return@associateWith rows
        // The sample count is the first row's length capped by measuresCount. A 120-sample row
        // with measuresCount 100 gives n = 100, and rows longer than n are left as they are.
        val n = rows.firstOrNull()?.size?.coerceAtMost(session.measuresCount.toInt())
            ?: session.measuresCount.toInt()
        if (n <= 0) return@associateWith rows
        val tArr = rows[tIdx]
        val rhArr = rows[rhIdx]
        // Only the list is copied, and the channel arrays stay shared with base. New series go
        // after the existing rows with Ah first, so with four rows Ah is index 4 and Td index 5,
        // or Td is 4 when Ah is off.
        val out = rows.toMutableList()
        if (showAh) {
            out.add(
                DoubleArray(n) { i ->
                    val t = tArr.getOrElse(i) { Double.NaN }
                    val rh = rhArr.getOrElse(i) { Double.NaN }
                    // abs(x).isFinite() rejects NaN and both infinities. getOrElse yields NaN past
                    // the end of a shorter source row, so those positions and device N/A markers
                    // become NaN points.
                    if (abs(t).isFinite() && abs(rh).isFinite() && !isChannelNA(t, devType) && !isChannelNA(rh, devType)) {
                        calcAbsoluteHumidityGm3(t, rh)
                    } else {
                        Double.NaN
                    }
                }
            )
        }
        if (showDew) {
            out.add(
                DoubleArray(n) { i ->
                    val t = tArr.getOrElse(i) { Double.NaN }
                    val rh = rhArr.getOrElse(i) { Double.NaN }
                    if (abs(t).isFinite() && abs(rh).isFinite() && !isChannelNA(t, devType) && !isChannelNA(rh, devType)) {
                        calcDewPointC(t, rh)
                    } else {
                        Double.NaN
                    }
                }
            )
        }
        out
    }
    return base.withDataMap(newData)
}

/**
 * Настройки каналов для графиков: каналы устройства и, если включены, derived каналы Ah / Td,
 * которые получают индексы серий после каналов устройства.
 */
fun buildChartsChannelSettingsForCharts(
    deviceType: com.garvimex.device.DeviceType,
    derivedCfg: DerivedHygroConfig?,
    showAh: Boolean,
    showDew: Boolean,
    appLang: com.garvimex.common.AppLanguage,
    ahLabel: String,
    tdLabel: String
): List<ChannelChartSettings> {
    // Here dataSeriesIndex is the raw channel index, which matches the row order in the data map,
    // unlike the online builder, which uses list position.
    val base = deviceType.uiChannelEntries()
        .mapIndexed { idx, (raw, ch) ->
            ChannelChartSettings(
                color = ChartChannelColors.resolveForChannel(raw, ch.chType, idx, ch.chName),
                name = ch.chName,
                unit = displayChannelUnit(deviceType, raw, appLang),
                deviceRawChannelIndex = raw,
                dataSeriesIndex = raw,
                chartShortName = ch.chName
            )
        }
        .toMutableList()
    // Derived series start at channelsNumber, which is at least 1. A 4-channel device gives Ah 4
    // and Td 5, or Td 4 alone, which lines up with the data rows when a session holds exactly
    // channelsNumber rows.
    val chNum = deviceType.channelsNumber.coerceAtLeast(1)
    var nextIdx = chNum
    // Only a null config and the flag are checked here, not the raw T/RH indices that the data
    // builder validates.
    if (derivedCfg != null && showAh) {
        base.add(
            ChannelChartSettings(
                color = ChartChannelColors.resolve("derived:ah", alias = "ah"),
                name = ahLabel,
                unit = if (appLang == com.garvimex.common.AppLanguage.EN) "g/m³" else "г/м³",
                deviceRawChannelIndex = -1,
                dataSeriesIndex = nextIdx++,
                chartShortName = "AH"
            )
        )
    }
    if (derivedCfg != null && showDew) {
        base.add(
            ChannelChartSettings(
                color = ChartChannelColors.resolve("derived:td", alias = "td"),
                name = tdLabel,
                unit = "°C",
                deviceRawChannelIndex = -1,
                dataSeriesIndex = nextIdx++,
                chartShortName = "Td"
            )
        )
    }
    return base
}

/**
 * Настройки каналов для онлайн-графика: каналы T / RH получают отображаемые имена,
 * derived каналы Ah / Td добавляются в конец списка.
 */
fun buildOnlineChannelChartSettings(
    deviceType: com.garvimex.device.DeviceType,
    derivedCfg: DerivedHygroConfig?,
    showAh: Boolean,
    showDew: Boolean,
    appLang: com.garvimex.common.AppLanguage,
    tempDisplayName: String,
    rhDisplayName: String,
    ahLabel: String,
    tdLabel: String
): List<ChannelChartSettings> {
    val base = deviceType.uiChannelEntries()
        .mapIndexed { idx, (raw, ch) ->
            val displayName = when {
                // A temperature channel is renamed only when its trimmed name is T and a wetness
                // channel only when it is RH, both compared case-insensitively. chartShortName
                // keeps the device name.
                ch.chType == com.garvimex.device.DeviceChannel.Type.TEMPERATURE &&
                    ch.chName.trim().equals("T", ignoreCase = true) -> tempDisplayName
                ch.chType == com.garvimex.device.DeviceChannel.Type.WETNESS &&
                    ch.chName.trim().equals("RH", ignoreCase = true) -> rhDisplayName
                else -> ch.chName
            }
            val color = ChartChannelColors.resolveForChannel(raw, ch.chType, idx, ch.chName)
            // Here dataSeriesIndex is the position in the list, not the raw channel index.
            ChannelChartSettings(
                color = color,
                name = displayName,
                unit = displayChannelUnit(deviceType, raw, appLang),
                deviceRawChannelIndex = raw,
                dataSeriesIndex = idx,
                chartShortName = ch.chName
            ).also { it.color = color }
        }
        .toMutableList()

    if (derivedCfg != null && showAh) {
        val color = ChartChannelColors.resolve("derived:ah", alias = "ah", label = "AH")
        // dataSeriesIndex reads base.size before the add, which is the next list position. With 3
        // entries, Ah gets 3 and Td gets 4.
        base.add(
            ChannelChartSettings(
                color = color,
                name = ahLabel,
                unit = if (appLang == com.garvimex.common.AppLanguage.EN) "g/m³" else "г/м³",
                deviceRawChannelIndex = -1,
                dataSeriesIndex = base.size,
                chartShortName = "AH"
            ).also { it.color = color }
        )
    }
    if (derivedCfg != null && showDew) {
        val color = ChartChannelColors.resolve("derived:td", alias = "td", label = "Td")
        base.add(
            ChannelChartSettings(
                color = color,
                name = tdLabel,
                unit = "°C",
                deviceRawChannelIndex = -1,
                dataSeriesIndex = base.size,
                chartShortName = "Td"
            ).also { it.color = color }
        )
    }
    return base
}
