package com.garvimex.online.ui.export

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportSettings
import com.garvimex.ui.report.buildReportSettings
import com.garvimex.ui.report.selectedRawChannelIndexes

/**
 * Report settings from the export dialog's state. The channel flags and thresholds come in the
 * order of the device's UI channels and go on under the device channel indexes the exporter reads.
 */
internal fun buildSettings(
    channelSelected: List<Boolean>,
    channelFilters: List<ChannelFilter>,
    canShowDerivedHygro: Boolean,
    device: Device?,
    appLang: AppLanguage,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
): ReportSettings {
    val raw = device?.type?.uiChannelEntries().orEmpty().map { it.first }
    return buildReportSettings(
        docName = docName.value,
        objName = objName.value,
        orgName = orgName.value,
        executor = executor.value,
        appliedChannelFilters = List(device?.type?.channels?.size ?: 0) { gi -> channelFilters.getOrNull(raw.indexOf(gi)) ?: ChannelFilter() },
        appliedTimeFilterEnabled = timeFilterEnabled.value,
        appliedTimeFrom = timeFrom.value,
        appliedTimeTo = timeTo.value,
        includeSummary = includeSummary.value,
        includeChart = includeChart.value,
        includeTable = includeTable.value,
        includeViolations = includeViolations.value,
        includeDerivedDewPoint = canShowDerivedHygro && includeDerivedDewPoint.value,
        includeDerivedAbsoluteHumidity = canShowDerivedHygro && includeDerivedAbsoluteHumidity.value,
        selectedChannelIndexes = selectedRawChannelIndexes(channelSelected, raw),
        selectedSessionIndexes = null,
        device = device,
        appLang = appLang,
    )
}
