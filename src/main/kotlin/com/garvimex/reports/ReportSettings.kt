/*
 * Bundles the inputs for building a report: header texts, an optional time window kept as strings,
 * per-channel filters, section toggles, channel and session selections, derived dew point and
 * absolute humidity options, device and language.
 */
package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device

/**
 * Every field has a default, so ReportSettings() is valid on its own and copy() can change single
 * options.
 */
data class ReportSettings(
    val docName: String = "Документ 1",
    val objectName: String = "Объект 1",
    val organization: String = "Организация 1",
    val executor: String = "Исполнитель 1",
    val timeFilterEnabled: Boolean = false,
    val timeFrom: String = "",
    val timeTo: String = "",
    val channelFilters: List<ChannelFilter> = emptyList(),
    val includeSummary: Boolean = true,
    val includeChart: Boolean = true,
    val includeTable: Boolean = true,
    val includeViolations: Boolean = true,
    val selectedChannelIndexes: Set<Int>? = null,
    val includeDerivedDewPoint: Boolean = false,
    val includeDerivedAbsoluteHumidity: Boolean = false,
    val selectedSessionIndexes: Set<Int>? = null,
    val device: Device? = null,
    val appLanguage: AppLanguage = AppLanguage.RU,
)
