/*
 * Holds one spreadsheet report's inputs: device data, settings, two row lists, channels with an
 * index map and per-channel hazard thresholds, statistics, derived columns and the period in
 * seconds.
 */
package com.garvimex.reports

import com.garvimex.device.DeviceChannel
import com.garvimex.device.data.DeviceData

data class ReportSpreadsheetPrepared(
    val data: DeviceData,
    val settings: ReportSettings,
    val allRows: List<DataRow>,
    val rows: List<DataRow>,
    val channels: List<DeviceChannel>,
    val channelIndexMap: List<Int>,
    val hazardThresholds: List<HazardThreshold?>,
    val stats: ReportStatistics,
    val derivedColumns: List<ReportSpreadsheetDerivedColumn>,
    val periodSec: Int,
)
