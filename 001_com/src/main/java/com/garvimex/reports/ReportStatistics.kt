package com.garvimex.reports

/**
 * Report summary. channelStats entries may be null, so readers must handle that.
 */
data class ReportStatistics(
    val channelStats: List<ChannelStats?>,
    val totalRows: Int,
    val periodSec: Int,
    val deviceTypeTitle: String,
    val serialNumber: String,
    val deviceName: String,
    val hasHazard: Boolean
)
